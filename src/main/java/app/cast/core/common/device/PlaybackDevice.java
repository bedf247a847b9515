package app.cast.core.common.device;

import androidx.mediarouter.media.MediaRouter;

import app.cast.core.common.playback.Playback;

/** A Playback that plays on another device, reached through its media route. */
public interface PlaybackDevice extends Playback {
    /**
     * The route this playback sends its control requests to.
     */
    MediaRouter.RouteInfo getRoute();
}
