/*
 * Media service fixed to its own provider content URI; all its behaviour is inherited from
 * AllScreenMediaService.
 */
package com.belbefen.apps.chrome.activities.providers;

import android.net.Uri;

public class GooglePhotosService extends AllScreenMediaService {

    public GooglePhotosService() {
        super(Uri.parse("content://com.belbefen.apps.chrome.providers.googlephotos"));
    }
}
