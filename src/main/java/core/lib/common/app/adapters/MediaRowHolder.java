/*
 * Inflates one list row and keeps its three views for binding.
 */
package core.lib.common.app.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belbefen.apps.chrome.R;

/**
 * A row of the app's lists (item_media): an icon, a title and a subtitle.
 */
public class MediaRowHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView title;
    public final TextView subtitle;

    public MediaRowHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row gets matching layout params.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false));
        icon = itemView.findViewById(R.id.icon);
        title = itemView.findViewById(R.id.title);
        subtitle = itemView.findViewById(R.id.subtitle);
    }
}
