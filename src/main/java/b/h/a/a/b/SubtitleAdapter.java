package b.h.a.a.b;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.lib.common.app.utils.ItemListener;

import com.belbefen.apps.chrome.R;

import java.io.File;
import java.util.List;

/**
 * The subtitle dialog's rows: "none", the current subtitle and the files beside the media. The
 * row in use (track number + 1, so "none" when it is -1) carries the subtitle icon.
 */
public class SubtitleAdapter extends RecyclerView.Adapter<SubtitleAdapter.Holder> {
    private final Context context;
    private final long trackNumber;
    private final List<File> options;
    private final ItemListener listener;

    public SubtitleAdapter(Context context, long trackNumber, List<File> options, ItemListener listener) {
        this.context = context;
        this.trackNumber = trackNumber;
        this.options = options;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_media, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.title.setText(options.get(position).getName());
        holder.icon.setImageResource(position == trackNumber + 1 ? R.drawable.ic_subtitle : 0);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;

        public Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            itemView.setOnClickListener(v -> listener.onItemClick(v, getAdapterPosition()));
        }
    }
}
