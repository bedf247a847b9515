package b.h.a.a.b;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.lib.common.app.adapters.MediaRowHolder;
import core.lib.common.app.utils.ItemListener;

import com.belbefen.apps.chrome.R;

import java.io.File;
import java.util.List;

/**
 * The subtitle dialog's rows: "none", the current subtitle and the files beside the media. The
 * row in use (track number + 1, so "none" when it is -1) carries the subtitle icon.
 */
public class SubtitleAdapter extends RecyclerView.Adapter<MediaRowHolder> {
    private final long trackNumber;
    private final List<File> options;
    private final ItemListener listener;

    public SubtitleAdapter(Context context, long trackNumber, List<File> options, ItemListener listener) {
        this.trackNumber = trackNumber;
        this.options = options;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MediaRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MediaRowHolder holder = new MediaRowHolder(parent);
        // The position is read at click time, not bind time, so a row that has moved reports its
        // current place. An unbound row reports -1, which the listener ignores.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MediaRowHolder holder, int position) {
        holder.title.setText(options.get(position).getName());
        // Resource 0 leaves the row without an icon, so a recycled holder does not keep the icon
        // from an earlier bind.
        holder.icon.setImageResource(position == trackNumber + 1 ? R.drawable.ic_subtitle : 0);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }
}
