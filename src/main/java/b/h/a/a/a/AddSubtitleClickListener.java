package b.h.a.a.a;

import android.content.DialogInterface;
import android.content.Intent;

import com.belbefen.apps.chrome.activities.FullScreenPlayerActivity;
import com.belbefen.apps.chrome.activities.SubtitleExplorer;

/**
 * The subtitle dialog's "add" button: picks a subtitle file in SubtitleExplorer, whose answer
 * comes back to the player's onActivityResult (request code 100).
 */
public class AddSubtitleClickListener implements DialogInterface.OnClickListener {
    private final FullScreenPlayerActivity activity;

    public AddSubtitleClickListener(FullScreenPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The extras list the offered extensions, WebVTT and SubRip. Changing 100 here means
        // changing the check in the player's onActivityResult.
        activity.startActivityForResult(new Intent(activity, SubtitleExplorer.class)
                .putExtra("DEFAULT_DATA", new String[]{"vtt", "srt"}), 100);
    }
}
