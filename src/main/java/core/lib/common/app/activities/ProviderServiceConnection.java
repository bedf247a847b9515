/*
 * Serves one binding. Once the service connects, it reads the source uri from the binder and opens
 * it on the screen, titled with the drawer item for itemId, then unbinds itself.
 */
package core.lib.common.app.activities;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.MenuItem;

import com.belbefen.apps.chrome.activities.MediaBrowserActivity;
import com.belbefen.apps.chrome.activities.providers.MediaServiceStub;

/**
 * Opens the source of a bound source service, titled as its drawer item, then lets it go.
 */
public class ProviderServiceConnection implements ServiceConnection {
    private final MediaBrowserActivity activity;
    private final int itemId;

    public ProviderServiceConnection(MediaBrowserActivity activity, int itemId) {
        this.activity = activity;
        this.itemId = itemId;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // When the menu has no item with this id, the source opens with an empty title.
        MenuItem item = activity.navigationView.getMenu().findItem(itemId);
        activity.openProvider(item == null ? "" : String.valueOf(item.getTitle()),
                ((MediaServiceStub) service).getUri().toString());
        // Nothing more is needed from the service after the uri is read, so the binding is
        // released right away.
        activity.unbindService(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
