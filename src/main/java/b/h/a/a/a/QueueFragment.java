/*
 * The adapter reads only the local queue copy, which show() fills from the controller in onStart
 * and from onQueueChanged after that. The callback is registered in onStart and removed in onStop,
 * so a stopped fragment stops following the session. The playing mark is worked out at bind time
 * by comparing each item's queue id with the active id in the playback state.
 */
package b.h.a.a.a;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.utils.MediaFileUtils;

import core.lib.common.app.adapters.MediaRowHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The full-screen player's queue: the media session's queue with the playing item marked;
 * tapping an item plays it.
 */
public class QueueFragment extends Fragment {
    /**
     * show() clears and refills it as a whole and never edits single items, so a full
     * notifyDataSetChanged fits each change.
     */
    public final List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
    public RecyclerView list;

    public final MediaControllerCompat.Callback callback = new MediaControllerCompat.Callback() {
        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> items) {
            show(items);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // A new state can move the active item, so every row is rebound to redraw the play
            // icon; list already exists because onCreateView runs before onStart registers this
            // callback.
            list.getAdapter().notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new RecyclerView(inflater.getContext());
        list.setBackgroundColor(Color.WHITE);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(new QueueAdapter());
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The controller is looked up from the host activity each time; with none attached,
        // nothing is registered and the list keeps what it last showed.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null) {
            controller.registerCallback(callback);
            show(controller.getQueue());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null) {
            controller.unregisterCallback(callback);
        }
    }

    private void show(List<MediaSessionCompat.QueueItem> items) {
        queue.clear();
        // A null queue from the session leaves the list empty.
        if (items != null) {
            queue.addAll(items);
        }
        list.getAdapter().notifyDataSetChanged();
    }

    private long activeQueueId() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        PlaybackStateCompat state = controller == null ? null : controller.getPlaybackState();
        // With no controller or no state, UNKNOWN_ID is returned, so no row is marked unless an
        // item carries that id.
        return state == null ? MediaSessionCompat.QueueItem.UNKNOWN_ID : state.getActiveQueueItemId();
    }

    public class QueueAdapter extends RecyclerView.Adapter<MediaRowHolder> {
        @NonNull
        @Override
        public MediaRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MediaRowHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull MediaRowHolder holder, int position) {
            MediaSessionCompat.QueueItem item = queue.get(position);
            // The listener captures this row's item and is replaced at each rebind; the skip goes
            // by queue id, not by position.
            holder.itemView.setOnClickListener(v -> {
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
                if (controller != null) {
                    controller.getTransportControls().skipToQueueItem(item.getQueueId());
                }
            });
            holder.title.setText(item.getDescription().getTitle());
            holder.subtitle.setText(item.getDescription().getSubtitle());
            if (item.getQueueId() == activeQueueId()) {
                holder.icon.setImageResource(R.drawable.play);
            } else {
                holder.icon.setImageDrawable(MediaFileUtils.loadPlaceholder(item.getDescription()));
            }
        }

        @Override
        public int getItemCount() {
            return queue.size();
        }
    }
}
