/*
 * Binds each FileEntry to a MediaRowHolder: the icon comes from iconRes, the title from name and
 * the subtitle from type. Each row's tap and long press go to the ItemListener with the row's
 * position. The adapter keeps the given list itself, not a copy, so whoever changes that list must
 * call the adapter's notify methods.
 */
package core.lib.common.app.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.lib.common.app.models.FileEntry;
import core.lib.common.app.utils.ItemListener;


import java.util.List;

/**
 * Shows file entries as rows (icon, name, type) and hands taps on them to the listener.
 */
public class FileListAdapter extends RecyclerView.Adapter<MediaRowHolder> {
    private final List<FileEntry> entries;
    private final ItemListener listener;

    /**
     * The context is not kept.
     */
    public FileListAdapter(Context context, List<FileEntry> entries, ItemListener listener) {
        this.entries = entries;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MediaRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MediaRowHolder holder = new MediaRowHolder(parent);
        // The position is read when the click happens, not when the row is bound, so it follows
        // moves; while a row is being removed it can be NO_POSITION (-1), and that value goes to
        // the listener as is.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onItemLongClick(v, holder.getAdapterPosition());
            // Returning true consumes the long press, so no tap is reported after it.
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MediaRowHolder holder, int position) {
        FileEntry entry = entries.get(position);
        holder.icon.setImageResource(entry.iconRes);
        holder.title.setText(entry.name);
        holder.subtitle.setText(entry.type);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
}
