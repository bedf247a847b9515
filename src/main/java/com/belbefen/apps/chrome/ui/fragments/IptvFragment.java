/*
 * Lists the saved IPTV playlists through the shared provider list and adds one menu entry. Picking
 * that entry opens a dialog, and its text, trimmed, is saved as a new playlist row in the IPTV
 * provider. The list then reloads from its first page, so the new row shows.
 */
package com.belbefen.apps.chrome.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.providers.IptvProvider;

import lib.app.base.core.data.ChannelUri;

/**
 * The saved IPTV playlists; the menu adds one from a link or a file path.
 */
public class IptvFragment extends ProviderFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the add entry would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.add_playlist, Menu.NONE, R.string.add_playlist);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Other menu items get the default handling; the true returned below marks the add entry
        // as handled.
        if (item.getItemId() != R.id.add_playlist) {
            return super.onOptionsItemSelected(item);
        }
        EditText source = new EditText(requireActivity());
        source.setHint(R.string.playlist_source_hint);
        // The text is read only when OK is pressed; cancel closes the dialog with nothing saved.
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.add_playlist)
                .setView(source)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> addPlaylist(source.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    /** Saves the playlist at a link or file path under its name; an empty source is ignored. */
    public void addPlaylist(String source) {
        if (TextUtils.isEmpty(source)) {
            return;
        }
        // The id is the provider's content URI with the source appended as a path segment, and it
        // serves as both the media id and the media URI.
        String id = ChannelUri.parse(IptvProvider.contentUri).newBuilder().appendPath(source).build();
        Bundle playlist = new Bundle();
        playlist.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, Uri.parse(source).getLastPathSegment());
        playlist.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id);
        playlist.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, id);
        IptvProvider.insertBundle(requireActivity(), playlist);
        // Drops the cached pages before refetching, so the new row is listed.
        reload();
    }
}
