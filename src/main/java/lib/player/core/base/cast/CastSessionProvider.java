package lib.player.core.base.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.SessionProvider;

/**
 * The app's session provider beside the Cast one: its sessions are the All Screen routes, which
 * the route provider services publish and MusicService plays on through the media router.
 */
public class CastSessionProvider extends SessionProvider {

    public CastSessionProvider(Context context) {
        // The framework matches this provider to routes by this category, so it must equal the
        // category the routes publish.
        super(context, "com.belbefen.cast.category.ALLSCREEN");
    }
}
