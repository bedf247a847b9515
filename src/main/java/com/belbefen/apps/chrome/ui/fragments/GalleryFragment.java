package com.belbefen.apps.chrome.ui.fragments;

import com.belbefen.apps.chrome.R;

/**
 * The device's images and videos, all of them or by album.
 */
public class GalleryFragment extends ProviderFragment {
    @Override
    public String[][] getRoots() {
        // Two roots, so tabs show; all media opens first.
        return new String[][]{
                {getString(R.string.all_media), "content://com.belbefen.apps.chrome.providers.local.imageVideo"},
                {getString(R.string.albums), "content://com.belbefen.apps.chrome.providers.local.imageVideoAlbum"}};
    }
}
