package core.lib.common.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.lib.common.app.models.FileEntry;
import core.lib.common.app.utils.ItemListener;

import com.belbefen.apps.chrome.R;

import java.util.List;

/**
 * Shows file entries as rows (icon, name, type) and hands taps on them to the listener.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.Holder> {
    private final Context context;
    private final List<FileEntry> entries;
    private final ItemListener listener;

    public FileListAdapter(Context context, List<FileEntry> entries, ItemListener listener) {
        this.context = context;
        this.entries = entries;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_media, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FileEntry entry = entries.get(position);
        holder.icon.setImageResource(entry.iconRes);
        holder.title.setText(entry.name);
        holder.subtitle.setText(entry.type);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;
        public final TextView subtitle;

        public Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            itemView.setOnClickListener(v -> listener.onItemClick(v, getAdapterPosition()));
            itemView.setOnLongClickListener(v -> {
                listener.onItemLongClick(v, getAdapterPosition());
                return true;
            });
        }
    }
}
