package mbanje.kurt.fabbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Small replacement for the fabbutton library's FabButton (not served): a button showing its
 * icon; ScrollBehavior moves it with the list.
 */
public class FabButton extends ImageButton {
    public FabButton(Context context) {
        super(context);
    }

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
