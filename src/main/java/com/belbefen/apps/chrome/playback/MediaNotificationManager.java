/*
 * Builds the media notification from the service's current item and the playback state.
 * startNotification is called to refresh it: a playing or buffering item puts the service in the
 * foreground with this notification; a paused item leaves the foreground but keeps the
 * notification posted. Any other state, or no current item, removes it through stopNotification.
 * Each button sends a media key broadcast to MediaButtonReceiver, and tapping the notification
 * opens the session's activity.
 */
package com.belbefen.apps.chrome.playback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.services.MusicService;

/**
 * The media notification of MusicService's session: the current item with previous, play/pause
 * and next, opening the session's activity. It keeps the service in the foreground while an item
 * plays and goes away once playback stops.
 */
public class MediaNotificationManager {
    /**
     * The same id is used for startForeground and notify, so each refresh replaces the one
     * notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 412;
    /**
     * The channel is created only on Android O and later. NotificationCompat ignores the channel
     * id on older versions.
     */
    public static final String CHANNEL_ID = "playback";

    public final MusicService service;
    public final MediaControllerCompat controller;
    public final NotificationManagerCompat notificationManager;

    public MediaNotificationManager(MusicService service) throws RemoteException {
        this.service = service;
        // Needs service.mSession to exist already. The constructor propagates RemoteException from
        // MediaControllerCompat.
        controller = new MediaControllerCompat(service, service.mSession.getSessionToken());
        notificationManager = NotificationManagerCompat.from(service);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance posts the notification without sound.
            service.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, service.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** Shows or refreshes the notification for the current item and state. */
    public void startNotification() {
        MediaMetadataCompat metadata = service.playbackManager.musicProvider.getCurrentMusic();
        int state = service.playbackManager.getPlayback().getState();
        // For example, STATE_STOPPED or STATE_NONE, or no current item, removes the notification.
        if (metadata == null || (state != PlaybackStateCompat.STATE_PLAYING && state != PlaybackStateCompat.STATE_PAUSED
                && state != PlaybackStateCompat.STATE_BUFFERING)) {
            stopNotification();
            return;
        }
        // Buffering counts as playing. STATE_BUFFERING therefore shows the pause icon and keeps
        // the service in the foreground.
        boolean playing = state != PlaybackStateCompat.STATE_PAUSED;
        MediaDescriptionCompat description = metadata.getDescription();
        // setOnlyAlertOnce stops repeated refreshes from alerting again. The compact view indices
        // 0, 1 and 2 are the three actions in the order they are added: previous, play/pause,
        // next.
        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(description.getTitle())
                .setContentText(description.getDescription())
                .setContentIntent(controller.getSessionActivity())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_media_previous, service.getString(R.string.notification_previous),
                        buttonIntent(KeyEvent.KEYCODE_MEDIA_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        service.getString(R.string.notification_play_pause), buttonIntent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
                .addAction(android.R.drawable.ic_media_next, service.getString(R.string.notification_next),
                        buttonIntent(KeyEvent.KEYCODE_MEDIA_NEXT))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(service.mSession.getSessionToken()).setShowActionsInCompactView(0, 1, 2))
                .build();
        if (playing) {
            // startForeground both posts the notification and keeps the service in the foreground.
            service.startForeground(NOTIFICATION_ID, notification);
        } else {
            // false keeps the notification up while paused. notify then refreshes it with the play
            // icon.
            service.stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    public void stopNotification() {
        // true removes the foreground notification. cancel also covers the paused case, where the
        // notification was posted with notify.
        service.stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /** A media key for the session, through the MediaButtonReceiver. */
    private PendingIntent buttonIntent(int keyCode) {
        // An explicit component for MediaButtonReceiver, carrying a key-down event; the receiver
        // passes the key on to the media service.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(service, MediaButtonReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The key code doubles as the request code. The three intents differ only in their extras,
        // which PendingIntent matching ignores, so with equal request codes they would collapse
        // into one.
        return PendingIntent.getBroadcast(service, keyCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
