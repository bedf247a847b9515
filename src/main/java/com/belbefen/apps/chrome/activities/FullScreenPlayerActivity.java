/*
 * Shows a full-screen player that mirrors and drives the media session the base activity connects.
 * initContent binds the views and sends their taps to onClick, which issues transport commands,
 * while onMediaControllerReady, onPlaybackStateChanged and onMediaMetadataChanged redraw the
 * buttons, title, artwork, duration and subtitle button. Progress runs on a single-thread
 * scheduler that ticks every second once started; updateProgress extrapolates the position from
 * the stored playbackState. The timer starts on PLAYING and is cancelled on pause, stop, buffering
 * and onDestroy. A subtitle dialog offers local files, and a VTT file picked elsewhere is sent to
 * MusicService.
 */
package com.belbefen.apps.chrome.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.LinearLayoutManager;

import b.h.a.a.a.AddSubtitleClickListener;
import b.h.a.a.a.DownloadClickListener;
import b.h.a.a.a.ProgressTickTask;
import b.h.a.a.a.ProgressUpdater;
import b.h.a.a.a.QueueFragment;
import b.h.a.a.a.SeekBarChangeListener;
import b.h.a.a.a.SubtitleSelectionListener;
import b.h.a.a.b.SubtitleAdapter;
import b.h.a.a.p.SubtitleFileFilter;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.services.MusicService;
import com.belbefen.apps.chrome.utils.MediaFileUtils;
import com.belbefen.apps.chrome.utils.SuperRecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FullScreenPlayerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Delay before the first progress tick and the gap between ticks, in milliseconds, both passed
     * to scheduleAtFixedRate in startProgressTimer.
     */
    public static final long PROGRESS_DELAY_MS = 100;
    public static final long PROGRESS_PERIOD_MS = 1000;

    /**
     * Runs the progress ticks off the main thread; onDestroy shuts it down, after which
     * startProgressTimer schedules nothing.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * activity, normally the main thread.
     */
    public final Handler handler = new Handler();
    public SeekBar seekBar;
    public TextView startText;
    public TextView endText;
    public ImageView previousButton;
    public ImageView nextButton;
    public ImageView playPauseButton;
    public ProgressBar progressBar;
    public Drawable playDrawable;
    public Drawable pauseDrawable;
    public ImageView shuffleButton;
    public ImageView repeatButton;
    public ImageView subtitleButton;
    public ImageView backgroundImage;
    public View controllers;
    /**
     * Icon URI last handed to Glide; loadArtwork compares against it to skip reloading the same
     * image.
     */
    public String lastIconUrl;
    /**
     * Null until the first start; cancelling leaves it set, and cancelling an already cancelled
     * future does nothing.
     */
    public ScheduledFuture<?> progressFuture;
    /**
     * Last state seen by updatePlaybackControls; updateProgress extrapolates the seek position
     * from it.
     */
    public PlaybackStateCompat playbackState;
    public final Runnable progressUpdater = new ProgressUpdater(this);

    /**
     * These static methods let code outside the class reach private members, for example
     * updateProgress through refreshProgress and onSubtitleFileChosen through chooseSubtitleFile.
     */
    public static void refreshProgress(FullScreenPlayerActivity activity) {
        activity.updateProgress();
    }

    public static TextView getStartText(FullScreenPlayerActivity activity) {
        return activity.startText;
    }

    public static void cancelProgressTimer(FullScreenPlayerActivity activity) {
        activity.stopProgressTimer();
    }

    public static void scheduleProgressUpdates(FullScreenPlayerActivity activity) {
        activity.startProgressTimer();
    }

    public static Runnable getProgressUpdater(FullScreenPlayerActivity activity) {
        return activity.progressUpdater;
    }

    public static Handler getHandler(FullScreenPlayerActivity activity) {
        return activity.handler;
    }

    public static void chooseSubtitleFile(FullScreenPlayerActivity activity, File file) {
        activity.onSubtitleFileChosen(file);
    }

    /**
     * Every id that onClick handles must get this activity as its listener here, or taps on that
     * view reach nothing.
     */
    @Override
    public void initContent() {
        backgroundImage = findViewById(R.id.background_image);
        // MULTIPLY scales each colour channel by 180/255, so a white pixel becomes grey 180 and
        // the artwork is darkened.
        backgroundImage.setColorFilter(Color.rgb(180, 180, 180), PorterDuff.Mode.MULTIPLY);

        pauseDrawable = ContextCompat.getDrawable(this, R.drawable.pause_big);
        playDrawable = ContextCompat.getDrawable(this, R.drawable.play_big);

        playPauseButton = findViewById(R.id.playPause);
        nextButton = findViewById(R.id.next);
        previousButton = findViewById(R.id.previous);
        startText = findViewById(R.id.startText);
        endText = findViewById(R.id.endText);
        seekBar = findViewById(R.id.seekBar1);
        progressBar = findViewById(R.id.progressBar1);
        shuffleButton = findViewById(R.id.shuffle);
        repeatButton = findViewById(R.id.repeat);
        subtitleButton = findViewById(R.id.subTitle);
        controllers = findViewById(R.id.controllers);

        findViewById(R.id.stop).setOnClickListener(this);
        findViewById(R.id.rewind).setOnClickListener(this);
        findViewById(R.id.fastForward).setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        subtitleButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);

        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
    }

    /**
     * The controller may already be mid-playback, so the buttons are drawn from its current state
     * first, then the subtitle button, title and duration from its metadata when there is any.
     */
    @Override
    public void onMediaControllerReady() {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        PlaybackStateCompat state = mediaController.getPlaybackState();

        updatePlaybackControls(state);

        MediaMetadataCompat metadata = mediaController.getMetadata();
        if (metadata != null) {
            updateSubtitleVisibility(metadata);
            updateTitle(metadata.getDescription());
            updateDuration(metadata);
        }

        // If the playback is already active, kick off the progress updates
        if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // updatePlaybackControls already started the timer for PLAYING; starting again only
            // replaces the schedule, because startProgressTimer cancels the old one first.
            startProgressTimer();
        }
    }

    // Subtitle files other than VTT are not handled
    private void onSubtitleFileChosen(final File chosenFile) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request 100 is handled, and its intent must carry a File
        // under DEFAULT_DATA.
        if (resultCode == RESULT_OK && requestCode == 100) {
            final File file = (File) data.getSerializableExtra("DEFAULT_DATA");
            // The suffix check is case-sensitive: a.vtt is sent to MusicService as a
            // subtitle-track intent carrying the path and SUBTITLE_AVAILABLE 0, while a.VTT goes
            // to onSubtitleFileChosen.
            if (file.getPath().endsWith("vtt")) {
                Intent serviceIntent = new Intent(this, MusicService.class);
                serviceIntent.setAction("ACTION_SUBTITLE_TRACK");
                serviceIntent.putExtra("SUBTITLE_AVAILABLE", 0);
                serviceIntent.putExtra("DEFAULT_DATA", file.getPath());
                startService(serviceIntent);
            } else {
                onSubtitleFileChosen(file);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until a media controller is attached.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.playPause:
                // PLAYING or BUFFERING pauses and stops the timer; PAUSED or STOPPED plays and
                // restarts it; a null state or any other state ignores the tap.
                PlaybackStateCompat state = controller.getPlaybackState();
                if (state != null) {
                    switch (state.getState()) {
                        case PlaybackStateCompat.STATE_PLAYING: // fall through
                        case PlaybackStateCompat.STATE_BUFFERING:
                            controller.getTransportControls().pause();
                            stopProgressTimer();
                            break;
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_STOPPED:
                            controller.getTransportControls().play();
                            startProgressTimer();
                            break;
                    }
                }
                break;
            case R.id.fastForward:
                controller.getTransportControls().fastForward();
                break;
            case R.id.rewind:
                controller.getTransportControls().rewind();
                break;
            case R.id.next:
                controller.getTransportControls().skipToNext();
                break;
            case R.id.previous:
                controller.getTransportControls().skipToPrevious();
                break;
            case R.id.stop:
                controller.getTransportControls().stop();
                // Stop also closes this screen.
                finish();
                break;
            case R.id.repeat:
                // Cycles NONE to ONE to ALL and back to NONE, changing the icon before sending the
                // new mode; the mode is read again in each branch, so only one step happens per
                // tap.
                if (controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_NONE) {
                    repeatButton.setImageDrawable(MediaFileUtils.loadDrawable(this, R.drawable.repeat_one));
                    controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
                } else if (controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE) {
                    repeatButton.setImageDrawable(MediaFileUtils.loadDrawable(this, R.drawable.repeat));
                    controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
                } else if (controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL) {
                    repeatButton.setImageResource(R.drawable.repeat);
                    controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
                }
                break;
            case R.id.shuffle:
                // Only ALL switches to NONE; any other shuffle mode switches to ALL.
                if (controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                    shuffleButton.setImageResource(R.drawable.shuffle_off);
                    controller.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
                } else {
                    shuffleButton.setImageDrawable(MediaFileUtils.loadDrawable(this, R.drawable.shuffle_off));
                    controller.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
                }
                break;
            case R.id.subTitle:
                showSubtitleDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_player);
        // The title starts blank and is filled from metadata later.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
        // Only a fresh start reads the description from the launching intent; a recreated activity
        // waits for the controller callbacks instead.
        if (savedInstanceState == null) {
            loadIntentMedia(getIntent());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_full_screen_player, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopProgressTimer();
        // Stop the timer before shutting down. Afterwards startProgressTimer schedules nothing
        // because of its isShutdown check.
        scheduler.shutdown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Toggles a QueueFragment in dummyLayout: it is added when the container is empty and
            // whatever is there is removed otherwise. commitAllowingStateLoss lets the toggle
            // commit even after state was saved, so it may not survive a restore.
            case R.id.queue:
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.dummyLayout);
                if (fragment == null) {
                    fragmentTransaction.add(R.id.dummyLayout, new QueueFragment());
                } else {
                    fragmentTransaction.remove(getSupportFragmentManager().findFragmentById(R.id.dummyLayout));
                }
                fragmentTransaction.commitAllowingStateLoss();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true and shows the button only for video media on a non-default route whose provider
     * package is Google Play services or whose route extras set SUBTITLE_AVAILABLE. Any exception
     * during the check hides the button and returns false.
     */
    private boolean updateSubtitleVisibility(MediaMetadataCompat metadata) {
        boolean isSubtitleAvailable = false;
        MediaRouter mediaRouter = MediaRouter.getInstance(this);
        MediaRouter.RouteInfo mediaRouteInfo = mediaRouter.getSelectedRoute();

        try {
            if (MediaFileUtils.getMimeType(metadata).contains("video") && !mediaRouteInfo.isDefault()
                    && (mediaRouteInfo.getProvider().getPackageName().equals("com.google.android.gms")
                        || mediaRouteInfo.getExtras().getBoolean("SUBTITLE_AVAILABLE"))) {
                subtitleButton.setVisibility(View.VISIBLE);
                isSubtitleAvailable = true;
            } else {
                subtitleButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            subtitleButton.setVisibility(View.GONE);
        }
        return isSubtitleAvailable;
    }

    private void updateDuration(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return;
        }
        // The duration in milliseconds becomes the seek bar maximum, so progress in milliseconds
        // maps one to one; for example, 245000 ms gives max 245000 and shows 04:05.
        int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        seekBar.setMax(duration);
        endText.setText(DateUtils.formatElapsedTime(duration / 1000));

        // Zero, which getLong also reports for a missing duration key, disables seeking.
        if (duration == 0) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);
        }
    }

    @Override
    public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
        updatePlaybackControls(state);
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadataCompat metadata) {
        // Null metadata closes the screen. Otherwise only the title, artwork and duration are
        // refreshed here; the subtitle button waits for the next state change.
        if (metadata == null) {
            finish();
        } else {
            updateTitle(metadata.getDescription());
            updateDuration(metadata);
        }
    }

    /**
     * Shows the title and artwork from a description the launcher put in the intent, before any
     * metadata arrives.
     */
    private void loadIntentMedia(Intent intent) {
        if (intent != null) {
            MediaDescriptionCompat description = intent.getParcelableExtra(
                    "com.belbefen.apps.musicplayer.CURRENT_MEDIA_DESCRIPTION");
            if (description != null) {
                updateTitle(description);
            }
        }
    }

    private void loadArtwork(@NonNull MediaDescriptionCompat description) {
        if (description.getIconUri() == null) {
            return;
        }
        String artUrl = description.getIconUri().toString();
        // An unchanged URI is skipped, so repeated metadata updates do not restart the crossfade;
        // a new one shows a placeholder built from the description until the image loads.
        if (!TextUtils.equals(artUrl, lastIconUrl)) {
            Glide.with(this)
                    .load(description.getIconUri())
                    .apply(new RequestOptions()
                            .placeholder(MediaFileUtils.loadPlaceholder(description)))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(backgroundImage);

            lastIconUrl = artUrl;
        }
    }

    private void updateTitle(MediaDescriptionCompat description) {
        // Does nothing for a null description or once finish has been called, for example after a
        // null metadata update.
        if (description != null && !isFinishing()) {
            getSupportActionBar().setTitle(description.getTitle());
            loadArtwork(description);
        }
    }

    private void updatePlaybackControls(PlaybackStateCompat state) {
        if (state == null) {
            return;
        }
        // Stored before the switch, so ticks that are already scheduled extrapolate from the
        // newest state.
        playbackState = state;

        switch (state.getState()) {
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_NONE:
                progressBar.setVisibility(View.INVISIBLE);
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseButton.setImageDrawable(playDrawable);
                stopProgressTimer();
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                // Buffering swaps the play/pause button for the spinner and freezes progress.
                playPauseButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                stopProgressTimer();
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                progressBar.setVisibility(View.INVISIBLE);
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseButton.setImageDrawable(pauseDrawable);
                controllers.setVisibility(View.VISIBLE);
                startProgressTimer();
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                controllers.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseButton.setImageDrawable(playDrawable);
                stopProgressTimer();
                break;
            default:
        }

        // The action bits the session advertises decide these buttons; the seek controller follows
        // ACTION_FAST_FORWARD too. The play/pause line comes last and overrides the switch, so a
        // BUFFERING state that advertises ACTION_PLAY_PAUSE shows the button again.
        findViewById(R.id.fastForward)
                .setVisibility((state.getActions() & PlaybackStateCompat.ACTION_FAST_FORWARD) == 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.rewind)
                .setVisibility((state.getActions() & PlaybackStateCompat.ACTION_REWIND) == 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.seekController)
                .setVisibility((state.getActions() & PlaybackStateCompat.ACTION_FAST_FORWARD) == 0 ? View.GONE : View.VISIBLE);
        playPauseButton.setVisibility((state.getActions() & PlaybackStateCompat.ACTION_PLAY_PAUSE) == 0
                ? View.GONE : View.VISIBLE);

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller == null) {
            return;
        }
        // Shuffle and repeat icons are redrawn from the controller on every state change, keeping
        // them in step with changes made elsewhere.
        if (controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
            shuffleButton.setImageDrawable(MediaFileUtils.loadDrawable(this, R.drawable.shuffle_off));
        } else {
            shuffleButton.setImageResource(R.drawable.shuffle_off);
        }
        if (controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_NONE) {
            repeatButton.setImageResource(R.drawable.repeat);
        } else if (controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE) {
            repeatButton.setImageDrawable(MediaFileUtils.loadDrawable(this, R.drawable.repeat_one));
        }
        if (controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL) {
            repeatButton.setImageDrawable(MediaFileUtils.loadDrawable(this, R.drawable.repeat));
        }

        MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata != null) {
            // Only when the subtitle button is visible: a track number above -1 gets the drawable
            // through loadDrawable, otherwise the plain resource is used.
            if (updateSubtitleVisibility(metadata)) {
                if (metadata.getLong(
                        MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) > -1L) {
                    subtitleButton.setImageDrawable(MediaFileUtils.loadDrawable(this, R.drawable.ic_subtitle));
                } else {
                    subtitleButton.setImageResource(R.drawable.ic_subtitle);
                }
            }
        }
    }

    /**
     * Ticks start only when the session supports play/pause, and any earlier schedule is cancelled
     * first so at most one runs. With the constants, ticks fire at 100, 1100, 2100 ms and so on.
     */
    private void startProgressTimer() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        PlaybackStateCompat pbState = controller.getPlaybackState();
        if (pbState != null) {
            boolean supportsPlayPause = (pbState.getActions() & PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0;
            if (supportsPlayPause) {
                stopProgressTimer();
                if (!scheduler.isShutdown()) {
                    progressFuture = scheduler.scheduleAtFixedRate(
                            new ProgressTickTask(this),
                            PROGRESS_DELAY_MS, PROGRESS_PERIOD_MS, TimeUnit.MILLISECONDS
                    );
                }
            }
        }
    }

    private void updateProgress() {
        if (playbackState == null) {
            return;
        }
        // Unless paused, the time elapsed since the session last reported a position is added. For
        // example, position 30000 reported 2500 ms ago gives 32500.
        long currentPosition = playbackState.getPosition();
        if (playbackState.getState() != PlaybackStateCompat.STATE_PAUSED) {
            long timeDelta = (int) (SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime());
            currentPosition += timeDelta;
        }

        seekBar.setProgress((int) currentPosition);
    }

    private void stopProgressTimer() {
        if (progressFuture != null) {
            // false lets a tick that is already running finish instead of interrupting it.
            progressFuture.cancel(false);
        }
    }

    private void showSubtitleDialog() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        MediaMetadataCompat metadata = controller.getMetadata();

        if (metadata == null) {
            return;
        }

        // The subtitle path is stored in the metadata's compilation field and the selected track
        // in its track number field.
        final String subtitlePath = metadata.getString(MediaMetadataCompat.METADATA_KEY_COMPILATION);
        long trackNumber = metadata.getLong(
                MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_subtitle);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_subtitle, null);

        SuperRecyclerView superRecyclerView = dialogView.findViewById(R.id.recyclerView);
        superRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        final ArrayList<File> subtitleOptions = new ArrayList<>();
        // Entry 0 is a File named after the "none" string, so the rest of the list starts at index
        // 1.
        subtitleOptions.add(0, new File(getString(R.string.none)));

        if (!TextUtils.isEmpty(subtitlePath)) {
            subtitleOptions.add(new File(subtitlePath));
        } else {
            // Without a stored path, -1 is passed to the adapter and the listener as the track
            // number.
            trackNumber = -1L;
        }

        String mediaUriString = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        // Only a local path has a parent directory to scan; web URLs are skipped.
        if (!TextUtils.isEmpty(mediaUriString) && !Patterns.WEB_URL.matcher(mediaUriString).matches()) {
            File currentDirectory = new File(mediaUriString).getParentFile();
            if (currentDirectory != null && currentDirectory.exists()) {
                File[] children = currentDirectory
                        .listFiles(new SubtitleFileFilter(subtitlePath));
                // listFiles returns null on an I/O error, so both null and empty results add
                // nothing.
                if (children != null && children.length > 0) {
                    subtitleOptions.addAll(Arrays.asList(children));
                }
            }
        }

        builder.setView(dialogView);
        builder.setPositiveButton(R.string.download, new DownloadClickListener(this, metadata));
        builder.setNeutralButton(R.string.subtitle_add, new AddSubtitleClickListener(this));

        // The dialog is created before the adapter because the selection listener is given it.
        AlertDialog alertDialog = builder.create();

        SubtitleAdapter subtitleAdapter = new SubtitleAdapter(
                this,
                trackNumber, subtitleOptions,
                new SubtitleSelectionListener(this, subtitleOptions, trackNumber, alertDialog));
        superRecyclerView.setAdapter(subtitleAdapter);

        alertDialog.show();
    }
}
