/*
 * Keeps a local copy of the remote item's state and position, so the Playback calls can answer
 * without waiting on the route. Every request goes through send, which stamps it with the session
 * and item ids the route handed back and passes any item status in the answer to onStatus.
 * onStatus maps that status to a PlaybackStateCompat state, and setState reports it and keeps at
 * most one status poll queued while playing or buffering. A finished item reaches the callback as
 * onCompletion; a refused request or a failed item reaches it as onError.
 */
package app.cast.core.common.device.route;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;

import app.cast.core.common.device.PlaybackDevice;

import com.belbefen.apps.chrome.utils.MediaFileUtils;

/**
 * Plays on a selected media route through the media router's remote playback requests
 * (MediaControlIntent play, pause, resume, seek, stop, status), reading the state and position
 * back from the item status the route answers; while an item plays, its status is asked for
 * every second.
 */
public class RoutePlayback implements PlaybackDevice {
    /**
     * Delay in ms before the next status poll. The next poll is queued only by setState, so a
     * route that stops answering stops being polled.
     */
    public static final long STATUS_INTERVAL = 1000;

    public final MediaRouter.RouteInfo route;
    /**
     * Runs the status polls on the main thread; every path that cancels a pending poll does so
     * through removeCallbacks on this handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Builds its request when it runs, not when it is created, so each poll carries the session
     * and item ids held at that moment.
     */
    public final Runnable statusRequest = () -> send(request(MediaControlIntent.ACTION_GET_STATUS));
    public Callback callback;
    public int state = PlaybackStateCompat.STATE_NONE;
    /**
     * Both ids come from the route's answers (see send) and go out with every request; each stays
     * null until the route names it.
     */
    public String sessionId;
    /**
     * Set to null after stop and after the item finishes, so a later stop sends no STOP request.
     */
    public String itemId;
    /**
     * The item last played, kept so onSubtitleUnavailable can play it again.
     */
    public MediaMetadataCompat item;
    /** The last position the route told and when (elapsed realtime). */
    public long position;
    public long positionTime;

    public RoutePlayback(MediaRouter.RouteInfo route) {
        this.route = route;
    }

    @Override
    public MediaRouter.RouteInfo getRoute() {
        return route;
    }

    @Override
    public void stop(boolean notifyListeners) {
        // The poll is cancelled first, so no status request goes out after the stop.
        handler.removeCallbacks(statusRequest);
        if (itemId != null) {
            // The request is built while itemId still holds the item, so STOP names it; itemId is
            // cleared only afterwards.
            send(request(MediaControlIntent.ACTION_STOP));
        }
        itemId = null;
        state = PlaybackStateCompat.STATE_STOPPED;
        if (notifyListeners && callback != null) {
            callback.onPlaybackStatusChanged(state);
        }
    }

    @Override
    public void play(MediaMetadataCompat item, long position) {
        this.item = item;
        String uri = item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        Intent intent = request(MediaControlIntent.ACTION_PLAY)
                .setDataAndType(uri == null ? null : Uri.parse(uri), MediaFileUtils.getMimeType(item))
                .putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, item.getBundle())
                .putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, position);
        // A play request starts a new item, so the old item id is dropped while the session id is
        // kept.
        intent.removeExtra(MediaControlIntent.EXTRA_ITEM_ID);
        // Position and state are set before the route answers, so getCurrentStreamPosition gives
        // the start position at once. always makes the listeners hear BUFFERING even when the
        // state already was BUFFERING, and setState queues the first poll.
        setPosition(position);
        setState(PlaybackStateCompat.STATE_BUFFERING, true);
        send(intent);
    }

    @Override
    public void pause() {
        // No state is set here; the new state arrives only if the route's answer carries an item
        // status, which send passes on with always set.
        send(request(MediaControlIntent.ACTION_PAUSE));
    }

    @Override
    public void resume() {
        send(request(MediaControlIntent.ACTION_RESUME));
    }

    @Override
    public void seekTo(long position) {
        // The position changes locally only when the answer brings a status with the new content
        // position.
        send(request(MediaControlIntent.ACTION_SEEK).putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, position));
    }

    @Override
    public long getCurrentStreamPosition() {
        // While playing, the last told position runs on with the clock: told 30000 ms at elapsed
        // 100000 and asked at 102500, it gives 32500. In any other state the told position is
        // returned as it stands.
        return state == PlaybackStateCompat.STATE_PLAYING
                ? position + SystemClock.elapsedRealtime() - positionTime : position;
    }

    @Override
    public int getState() {
        return state;
    }

    /** Connected while its route stays selected. */
    @Override
    public boolean isConnected() {
        return route.isSelected();
    }

    /** Plays the item on from where it is, without its subtitle. */
    @Override
    public void onSubtitleUnavailable() {
        if (item != null) {
            // Sends a fresh play request for the same item with COMPILATION removed, starting at
            // the position worked out now.
            play(new MediaMetadataCompat.Builder(item)
                    .putString(MediaMetadataCompat.METADATA_KEY_COMPILATION, null).build(), getCurrentStreamPosition());
        }
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private Intent request(String action) {
        return new Intent(action).addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .putExtra(MediaControlIntent.EXTRA_SESSION_ID, sessionId)
                .putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);
    }

    private void send(final Intent intent) {
        route.sendControlRequest(intent, new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                if (data == null) {
                    return;
                }
                // getString with a default keeps the id already held when an answer leaves that id
                // out.
                sessionId = data.getString(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
                itemId = data.getString(MediaControlIntent.EXTRA_ITEM_ID, itemId);
                Bundle status = data.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS);
                if (status != null) {
                    // A status asked for by the timer is told on only when the state changes.
                    onStatus(MediaItemStatus.fromBundle(status),
                            !MediaControlIntent.ACTION_GET_STATUS.equals(intent.getAction()));
                }
            }

            @Override
            public void onError(String error, Bundle data) {
                // When the route gives no message, the action it refused is named instead.
                fail(error == null ? "The route refused " + intent.getAction() : error);
            }
        });
    }

    private void onStatus(MediaItemStatus status, boolean always) {
        // The position is stored before the state, so listeners told of the state read the new
        // position.
        setPosition(status.getContentPosition());
        switch (status.getPlaybackState()) {
            case MediaItemStatus.PLAYBACK_STATE_PLAYING:
                setState(PlaybackStateCompat.STATE_PLAYING, always);
                break;
            case MediaItemStatus.PLAYBACK_STATE_PAUSED:
                setState(PlaybackStateCompat.STATE_PAUSED, always);
                break;
            case MediaItemStatus.PLAYBACK_STATE_PENDING:
            case MediaItemStatus.PLAYBACK_STATE_BUFFERING:
                setState(PlaybackStateCompat.STATE_BUFFERING, always);
                break;
            case MediaItemStatus.PLAYBACK_STATE_FINISHED:
                // A finished item stops the poll and clears itemId, and it is reported as a
                // completion rather than a state change; the listener decides what plays next.
                handler.removeCallbacks(statusRequest);
                itemId = null;
                state = PlaybackStateCompat.STATE_STOPPED;
                if (callback != null) {
                    callback.onCompletion();
                }
                break;
            case MediaItemStatus.PLAYBACK_STATE_ERROR:
                fail("The route failed to play the item");
                break;
            default:
                // Any other playback state, canceled or invalidated included, counts as stopped.
                setState(PlaybackStateCompat.STATE_STOPPED, always);
        }
    }

    private void fail(String error) {
        // itemId is kept, so a later stop still asks the route to stop the item.
        handler.removeCallbacks(statusRequest);
        state = PlaybackStateCompat.STATE_ERROR;
        if (callback != null) {
            callback.onError(error);
        }
    }

    private void setPosition(long position) {
        // A negative position from the route is taken as 0; the time stamp is what
        // getCurrentStreamPosition counts on from.
        this.position = Math.max(0, position);
        positionTime = SystemClock.elapsedRealtime();
    }

    private void setState(int newState, boolean always) {
        boolean changed = newState != state;
        state = newState;
        // The pending poll is removed before any new one is queued, so at most one is ever
        // waiting; in PAUSED, STOPPED and every other state none is queued.
        handler.removeCallbacks(statusRequest);
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
            handler.postDelayed(statusRequest, STATUS_INTERVAL);
        }
        // A repeated state is told only when always is set: a poll answering PLAYING twice stays
        // quiet, while the answer to a pause request is told even when the state is unchanged.
        if ((changed || always) && callback != null) {
            callback.onPlaybackStatusChanged(state);
        }
    }
}
