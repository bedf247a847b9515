package com.belbefen.apps.chrome.ui.fragments;

import com.belbefen.apps.chrome.R;

/**
 * The device's music by song, album, artist and playlist, and the app's saved playlists.
 */
public class AudioFragment extends ProviderFragment {
    @Override
    public String[][] getRoots() {
        // Each list is a path under this local provider prefix.
        String local = "content://com.belbefen.apps.chrome.providers.local.";
        // The order here is the tab order, and the first entry opens at start.
        return new String[][]{
                {getString(R.string.songs), local + "allAudio"},
                {getString(R.string.albums), local + "audioAlbum"},
                {getString(R.string.artists), local + "audioArtist"},
                {getString(R.string.playlists), local + "audioPlaylist"},
                {getString(R.string.saved_playlists), local + "playlist"}};
    }
}
