/*
 * Keeps one process-wide list of listeners waiting for runtime permission results. dispatch hands
 * each permission's grant state to every waiting listener and then forgets them all, so a listener
 * must register again before each request it wants to hear about.
 */
package permissions;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/** Hands the results of runtime permission requests to whoever waits for them. */
public final class PermissionDispatcher {
    private static final PermissionDispatcher INSTANCE = new PermissionDispatcher();
    private final List<Listener> listeners = new ArrayList<>();

    /** Told once of the result of each permission. */
    public interface Listener {
        void onResult(@NonNull String permission, boolean granted);
    }

    public static PermissionDispatcher getInstance() {
        return INSTANCE;
    }

    public synchronized void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    public synchronized void dispatch(@NonNull String[] permissions, @NonNull int[] grantResults) {
        // Copies and clears the list before calling out, so a listener that registers again from
        // onResult waits for the next dispatch instead of joining this one.
        List<Listener> waiting = new ArrayList<>(listeners);
        listeners.clear();
        for (Listener listener : waiting) {
            // Pairs the arrays by index and stops at the shorter one: 3 permissions with 2 results
            // tell each listener only the first 2.
            for (int n = 0; n < permissions.length && n < grantResults.length; n++) {
                listener.onResult(permissions[n], grantResults[n] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }
}
