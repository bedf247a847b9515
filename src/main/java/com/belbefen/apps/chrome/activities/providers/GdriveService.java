/*
 * Media service fixed to its own provider content URI; everything else comes from
 * AllScreenMediaService.
 */
package com.belbefen.apps.chrome.activities.providers;

import android.net.Uri;

public class GdriveService extends AllScreenMediaService {

    public GdriveService() {
        super(Uri.parse("content://com.belbefen.apps.chrome.providers.gdrive"));
    }
}
