package b.h.a.a.a;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import core.lib.common.app.utils.ItemListener;

import com.belbefen.apps.chrome.activities.FullScreenPlayerActivity;
import com.belbefen.apps.chrome.services.MusicService;

import java.io.File;
import java.util.List;

/**
 * A row chosen in the subtitle dialog: "none" (row 0) turns the subtitle off, a VTT file is
 * sent to MusicService as subtitle track 0, any other file goes to the player's own handling.
 * The row already in use (track number + 1) only closes the dialog.
 */
public class SubtitleSelectionListener implements ItemListener {
    /**
     * The dialog is dismissed before any check, so every click closes it, including clicks on the
     * row already in use and on an unbound row.
     */
    private final FullScreenPlayerActivity activity;
    private final List<File> options;
    private final long trackNumber;
    private final AlertDialog dialog;

    public SubtitleSelectionListener(FullScreenPlayerActivity activity, List<File> options, long trackNumber, AlertDialog dialog) {
        this.activity = activity;
        this.options = options;
        this.trackNumber = trackNumber;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(View view, int position) {
        dialog.dismiss();
        // A position below zero comes from a row that is no longer bound. The row in use is
        // trackNumber + 1, so a trackNumber of -1 marks "none" (row 0) as current.
        if (position < 0 || position == trackNumber + 1) {
            return;
        }
        File file = options.get(position);
        // Row 0 turns the subtitle off: SUBTITLE_AVAILABLE is -1 and there is no path. A VTT file
        // sends 0 with its path.
        if (position == 0 || file.getPath().endsWith("vtt")) {
            activity.startService(new Intent(activity, MusicService.class)
                    .setAction(MusicService.ACTION_SUBTITLE_TRACK)
                    .putExtra("SUBTITLE_AVAILABLE", position == 0 ? -1 : 0)
                    .putExtra("DEFAULT_DATA", position == 0 ? null : file.getPath()));
        } else {
            FullScreenPlayerActivity.chooseSubtitleFile(activity, file);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }
}
