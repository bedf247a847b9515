/*
 * Updates the given text view with the name of MediaRouter's selected route each time the drawer
 * opens. Other drawer events keep the listener's empty defaults.
 */
package core.lib.common.app.activities;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.mediarouter.media.MediaRouter;

/**
 * Shows the selected receiver's name in the drawer's header each time the drawer opens.
 */
public class DrawerStateListener extends DrawerLayout.SimpleDrawerListener {
    private final Activity activity;
    private final TextView selectedDeviceName;

    public DrawerStateListener(Activity activity, TextView selectedDeviceName) {
        this.activity = activity;
        this.selectedDeviceName = selectedDeviceName;
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        // When no receiver is selected, this shows the name of the default route, which is
        // playback on this device.
        selectedDeviceName.setText(MediaRouter.getInstance(activity).getSelectedRoute().getName());
    }
}
