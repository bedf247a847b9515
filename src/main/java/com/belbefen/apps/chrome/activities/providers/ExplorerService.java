/*
 * Media service fixed to the local files explorer provider URI; everything else is inherited.
 */
package com.belbefen.apps.chrome.activities.providers;

import android.net.Uri;

public class ExplorerService extends AllScreenMediaService {

    public ExplorerService() {
        super(Uri.parse("content://com.belbefen.apps.chrome.providers.local.filesExplorer"));
    }
}
