package b.h.a.a.a;

import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.widget.Toast;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.activities.CastApplication;
import com.belbefen.apps.chrome.activities.FullScreenPlayerActivity;
import com.google.android.exoplayer2.offline.DownloadAction;

import java.nio.charset.StandardCharsets;

/**
 * The subtitle dialog's "download" button: hands the current media, with its title, to the
 * app's download manager, which fetches it into the storage folder; its tracker keeps it.
 */
public class DownloadClickListener implements DialogInterface.OnClickListener {
    private final FullScreenPlayerActivity activity;
    private final MediaMetadataCompat metadata;

    public DownloadClickListener(FullScreenPlayerActivity activity, MediaMetadataCompat metadata) {
        this.activity = activity;
        this.metadata = metadata;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The metadata must carry a media URI.
        Uri uri = Uri.parse(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        // A missing title becomes the text "null". It is sent as UTF-8 bytes, so titles in any
        // script survive.
        String title = String.valueOf(metadata.getDescription().getTitle());
        ((CastApplication) activity.getApplication()).getDownloadManager().handleAction(
                new DownloadAction(uri, false, title.getBytes(StandardCharsets.UTF_8)));
        // The toast shows as soon as the action is handed over, not when the download ends.
        Toast.makeText(activity, R.string.downloading, Toast.LENGTH_SHORT).show();
    }
}
