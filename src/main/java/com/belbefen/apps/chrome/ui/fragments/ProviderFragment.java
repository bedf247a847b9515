/*
 * Shows a source's media items as a paged list. The view opens the first root, each loadPage asks
 * MediaItemModel for one page of PAGE_SIZE items and appends it, and scrolling near the end asks
 * for the next page. open resets the list and moves the content observer to the new media id.
 * reload also drops the model's cached pages, so a change notice, a deletion or an added row all
 * refetch from page zero. A click opens a folder through the activity or plays an item through the
 * session with its cached metadata row.
 */
package com.belbefen.apps.chrome.ui.fragments;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.activities.BaseActivity;
import com.belbefen.apps.chrome.paging.MediaItemModel;
import com.belbefen.apps.chrome.providers.ProviderUri;
import com.belbefen.apps.chrome.utils.MediaFileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;

import core.lib.common.app.adapters.MediaRowHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A source's items, a page at a time through MediaItemModel: a folder opens in place, a media item
 * plays through the screen's media controller. A source with several lists shows them as tabs.
 * Its arguments are the provider bundle: URI, TITLE and the provider's own keys.
 */
public class ProviderFragment extends Fragment {
    /**
     * A page shorter than this marks the end of the list.
     */
    public static final int PAGE_SIZE = 30;

    public MediaItemModel model;
    public final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
    public String mediaId;
    /**
     * The last page asked for; the scroll listener asks for page + 1.
     */
    public int page;
    /**
     * Set once a page comes back short or null, which stops further loads until open clears it.
     */
    public boolean lastPage;
    public RecyclerView recyclerView;
    public TextView emptyView;
    /** Reloads the list when its provider tells that it, or what lies under it, changed. */
    public final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            reload();
        }
    };

    /** The lists this source shows, as {title, media id} pairs; by default the URI argument alone. */
    public String[][] getRoots() {
        // With no arguments this gives a single root whose title and id are both null.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        return new String[][]{{args.getString("TITLE"), args.getString("URI")}};
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_provider, container, false);
        // A new model is made with each view, so its page cache lasts only as long as that view.
        model = new MediaItemModel(requireActivity().getApplication());
        emptyView = view.findViewById(R.id.textView);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new ItemAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                LinearLayoutManager layout = (LinearLayoutManager) view.getLayoutManager();
                // Loads the next page once the last visible row is within five of the end; for
                // example, with 30 items loaded, reaching position 25 asks for page 1.
                if (!lastPage && layout.findLastVisibleItemPosition() >= items.size() - 5) {
                    loadPage(page + 1);
                }
            }
        });
        String[][] roots = getRoots();
        TabLayout tabs = view.findViewById(R.id.tabs);
        // A single root needs no tabs, so the bar is hidden.
        if (roots.length > 1) {
            for (String[] root : roots) {
                // Each tab keeps its media id as its tag, which is read back when the tab is
                // selected.
                tabs.addTab(tabs.newTab().setText(root[0]).setTag(root[1]));
            }
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    open((String) tab.getTag());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        } else {
            tabs.setVisibility(View.GONE);
        }
        // The first root is opened directly, whether or not tabs are shown.
        open(roots[0][1]);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops change notices once the views are gone, since reload would touch them.
        requireContext().getContentResolver().unregisterContentObserver(observer);
    }

    /** Shows the list of a media id from its first page, and follows its change notices. */
    public void open(String mediaId) {
        this.mediaId = mediaId;
        ContentResolver resolver = requireContext().getContentResolver();
        // Unregistering first keeps the observer on one media id at a time; true makes it also
        // hear changes to URIs beneath that id.
        resolver.unregisterContentObserver(observer);
        resolver.registerContentObserver(ProviderUri.parse(mediaId), true, observer);
        // The items and the end flag are cleared before page zero loads, so the old list's rows
        // don't stay.
        items.clear();
        lastPage = false;
        loadPage(0);
    }

    public void reload() {
        // Without dropping the cached pages, the model could hand back the old list for this id.
        model.pageCache.remove(mediaId);
        open(mediaId);
    }

    public void loadPage(int page) {
        this.page = page;
        // Copies the arguments so the page keys added here leave the fragment's own arguments
        // unchanged; the provider's keys go along with every request.
        Bundle params = getArguments() == null ? new Bundle() : new Bundle(getArguments());
        params.putInt(MediaBrowserCompat.EXTRA_PAGE, page);
        params.putInt(MediaBrowserCompat.EXTRA_PAGE_SIZE, PAGE_SIZE);
        // The value is read at once, so browse must have set it before returning; a null value
        // counts as an empty last page.
        List<MediaBrowserCompat.MediaItem> result = model.browse(mediaId, params).getValue();
        // With PAGE_SIZE 30, a page of 12 ends the list, while a page of exactly 30 leaves it
        // open, so the next scroll asks once more and may get nothing.
        if (result == null || result.size() < PAGE_SIZE) {
            lastPage = true;
        }
        if (result != null) {
            items.addAll(result);
        }
        // The whole list is rebound after each page; the empty text shows only while no page has
        // given an item.
        recyclerView.getAdapter().notifyDataSetChanged();
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void onItemClicked(MediaBrowserCompat.MediaItem item) {
        // A browsable item opens a new provider screen, titled with the item's title and keyed by
        // its media id.
        if (item.isBrowsable()) {
            ((BaseActivity) requireActivity()).openProvider(String.valueOf(item.getDescription().getTitle()), item.getMediaId());
            return;
        }
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(requireActivity());
        // With no controller attached yet, the click does nothing.
        if (controller != null) {
            controller.getTransportControls().playFromMediaId(item.getMediaId(), metadataOf(item).getBundle());
        }
    }

    /** The item's whole row as the provider gave it. */
    public MediaMetadataCompat metadataOf(MediaBrowserCompat.MediaItem item) {
        // Looks through the model's cached rows for the current list, matching on media id; with
        // no match, the fallback holds only the media URI as a string, which is "null" when the
        // item has no URI.
        for (MediaMetadataCompat metadata : model.pageCache.get(mediaId)) {
            if (item.getMediaId().equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
                return metadata;
            }
        }
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, String.valueOf(item.getDescription().getMediaUri()))
                .build();
    }

    /** Sources that allow it (CONTEXT_MENU_SHOW) let an item be deleted by a long press. */
    public boolean onItemLongClicked(View view, MediaBrowserCompat.MediaItem item) {
        // Without the flag the long press is not consumed.
        if (getArguments() == null || !getArguments().getBoolean("CONTEXT_MENU_SHOW")) {
            return false;
        }
        PopupMenu menu = new PopupMenu(requireActivity(), view);
        menu.getMenu().add(R.string.delete);
        menu.setOnMenuItemClickListener(menuItem -> {
            // Deletes by the provider's MEDIA_ID column under the current list's URI, then reloads
            // so the row disappears.
            requireActivity().getContentResolver().delete(Uri.parse(mediaId), "MEDIA_ID=?", new String[]{item.getMediaId()});
            reload();
            return true;
        });
        menu.show();
        return true;
    }

    public class ItemAdapter extends RecyclerView.Adapter<MediaRowHolder> {
        @NonNull
        @Override
        public MediaRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MediaRowHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull MediaRowHolder holder, int position) {
            MediaBrowserCompat.MediaItem item = items.get(position);
            holder.title.setText(item.getDescription().getTitle());
            holder.subtitle.setText(item.getDescription().getSubtitle());
            // The placeholder, a note for audio and an album for anything else, shows until Glide
            // loads the icon into this row's view.
            Glide.with(holder.icon).load(item.getDescription().getIconUri())
                    .apply(new RequestOptions().placeholder(MediaFileUtils.loadPlaceholder(item.getDescription())))
                    .into(holder.icon);
            holder.itemView.setOnClickListener(v -> onItemClicked(item));
            holder.itemView.setOnLongClickListener(v -> onItemLongClicked(v, item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
