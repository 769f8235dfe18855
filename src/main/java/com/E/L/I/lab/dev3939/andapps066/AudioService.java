/*
 * A screen binds through AudioBinder, hands over a Playlist with setPlaylist, then sends PLAY with
 * a track index; PAUSE, STOP, PREVIOUS and NEXT arrive the same way through onStartCommand.
 * playTrack releases the old MediaPlayer, creates a new one and prepares it asynchronously;
 * onPrepared seeks to startPosition and starts, and onCompletion asks the playlist to advance or
 * stops. Every state change goes through setState, which broadcasts STATE_CHANGED and moves the
 * service into or out of the foreground. The static runningService lets playlist managers reach
 * the live instance; their changes are posted to the main-thread handler so they apply on the same
 * thread as the service callbacks.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of the Playlist a screen hands it, with MediaPlayer: a bundled asset under
 * the playlist's folder, or a remote file or live stream by URL. It takes the control actions the
 * screens send, reports through local broadcasts and runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PKG = "com.E.L.I.lab.dev3939.andapps066.";
    private static final String ACTION_PLAY = PKG + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PKG + "audio.action.PAUSE";
    private static final String ACTION_STOP = PKG + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PKG + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PKG + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PKG + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PKG + "extra.PLAYER_TYPE";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist managers' static hooks. */
    private static volatile AudioService runningService;

    /** ms offset for the next PLAY; reset once used. */
    public int startPosition;
    /**
     * Reset to true after every PLAY, so setResumePlayback(false) affects one PLAY only.
     */
    private boolean resumePlayback = true;
    /**
     * Only a PLAY command changes it, and every STATE_CHANGED echoes it.
     */
    private int playerType;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Calls that need a prepared player are guarded by this; it is false from creation until
     * onPrepared and again after release.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set at the end of onCreate, so the static hooks only reach an instance that has been set
        // up.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced it, and it must not be cleared.
        if (runningService == this) {
            runningService = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) {
        // The binder holds the service weakly, so a client keeping the binder does not keep a
        // destroyed service in memory.
        return new AudioBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored unless playing, so a pause during Preparing does nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When advance reports false there is no next track, and playback carries on.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // NOT_STICKY: after the process is killed the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /** Resumes the paused track when it is the one asked for, else plays the track at index. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index falls back to 0; on an empty list 0 is invalid too, so the else-if
            // fails and nothing plays.
            index = 0;
        }
        // The item check makes sure a different list at the same index is played afresh rather
        // than resumed.
        if (state == PlaybackState.Paused && resumePlayback && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist.isValidIndex(index)) {
            playTrack(index);
        }
        resumePlayback = true;
    }

    private void playTrack(int index) {
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        // The index is set before the broadcasts, so receivers that read the playlist see the new
        // track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = currentItem.title;
        broadcast(new Intent(PKG + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PKG + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        // Setting Preparing starts the foreground notification, which shows nowPlayingText as set
        // just above.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                // For folder "rock" and uri "a.mp3" the asset opened is "rock/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed as soon as setDataSource returns, and the finally
                    // also closes it when setDataSource throws.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // Covers failures from openFd and setDataSource; fail stops the service and broadcasts
            // ERROR.
            fail("Unable to play " + currentItem.title + ": " + e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // Cleared whether or not it was used, so a later track starts from the beginning.
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the playlist moves on by its repeat mode; past the last track it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play " + nowPlayingText + " (error " + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Seeks made from onPrepared for startPosition are reported too.
        broadcast(new Intent(PKG + "broadcast.POSITION_CHANGED")
                .putExtra(PKG + "extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    /** Stops first, so that the screen shows the message rather than the blanked title. */
    private void fail(String message) {
        stop();
        broadcast(new Intent(PKG + "broadcast.ERROR").putExtra(PKG + "extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        // With no current item, isStreaming is false and the next PLAY cannot resume.
        currentItem = null;
        setState(PlaybackState.Stopped);
        // A bound service keeps running until its clients unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        broadcast(new Intent(PKG + "broadcast.STATE_CHANGED")
                .putExtra(PKG + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Stopped removes the notification; Paused leaves the foreground but keeps the
        // notification; Preparing and Playing post a fresh notification so its text is current.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** Tapping the notification opens the screen that owns the playlist (its id is the class name). */
    private Notification buildNotification() {
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 0, and FLAG_IMMUTABLE stops other apps from changing it.
        Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        // Receivers whose filters list CATEGORY_DEFAULT match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** A list with the same id as the one held keeps the item being played current. */
    public void setPlaylist(Playlist p) {
        // Only a different object with the same id, received while an item is current, is
        // adjusted; if the item is not in the new list, the new list keeps its own index.
        if (p != null && p != playlist && p.isSameAs(playlist) && currentItem != null) {
            int index = p.indexOf(currentItem);
            if (index != -1) {
                p.setCurrentIndex(index);
            }
        }
        playlist = p;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Playing from the remote URL rather than a bundled asset. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public int getDuration() {
        // -1 means not prepared; no MediaPlayer is asked.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // A seek before preparation is dropped; startPosition sets the start offset instead.
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** When false, the next PLAY of the paused track starts it again instead of resuming it. */
    public void setResumePlayback(boolean b) {
        resumePlayback = b;
    }

    /** A manager loaded p: a stopped service holding the list with p's id takes p. */
    public static void onPlaylistLoaded(final Playlist p) {
        replaceStoppedPlaylist(p, p);
    }

    /** The list p was expanded: a stopped service holding it lets it go, to be handed the new one. */
    public static void onPlaylistExpanded(final Playlist p) {
        // With a null list, play returns at once until a screen hands over the expanded one.
        replaceStoppedPlaylist(p, null);
    }

    /** On the main thread: a running, stopped service holding a list with p's id takes replacement instead. */
    private static void replaceStoppedPlaylist(final Playlist p, final Playlist replacement) {
        // The volatile field is read once, so the instance checked is the one posted to.
        final AudioService service = runningService;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The check runs when the task runs, not when it is posted, so a service that
                    // began playing meanwhile keeps its list.
                    if (service.isStopped() && p.isSameAs(service.playlist)) {
                        service.playlist = replacement;
                    }
                }
            });
        }
    }
}
