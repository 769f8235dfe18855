/*
 * Starts the audio service with the intents a screen sends, then checks two things: the local
 * broadcasts it emits and the state read back through its binder. setUp builds the Audio174697
 * playlist and gives ShadowMediaPlayer a length for every track so each one can be prepared. It
 * then records every matching broadcast in a list, creates the service, and hands it the playlist.
 * Each command is followed by idling the main looper, so posted callbacks and broadcasts have run
 * before any assertion. idleFor moves the fake clock forward so playback position advances or a
 * track reaches its end.
 */
package com.E.L.I.lab.dev3939.andapps066;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven through its intents and binder, with the screen Audio174697's playlist. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PKG = "com.E.L.I.lab.dev3939.andapps066.";
    /**
     * Duration in milliseconds given to every track's media info. Idling this long plays a track
     * to its end, which the repeat-mode test relies on.
     */
    private static final int LENGTH = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received since setUp, in order. It is never cleared, so sequences such as
     * states() cover the whole test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        playlist = build();
        // An asset is keyed by its offset in the package, the same for the test's and the service's descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // Assets and other URIs are registered under different data-source keys. Assets go
            // through Screens.asset so the key matches the offset transform above; other tracks
            // use the raw uri.
            ShadowMediaPlayer.addMediaInfo(item.isAsset() ? Screens.asset("174697", item.uri)
                    : DataSource.toDataSource(item.uri), new MediaInfo(LENGTH, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR")) {
            filter.addAction(PKG + "broadcast." + name);
        }
        // An intent's categories must all appear in the filter for it to match, so broadcasts
        // tagged with the default category get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Intent start = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
        // create() runs only onCreate. Each command is delivered later through send.
        controller = Robolectric.buildService(AudioService.class, start).create();
        AudioBinder<?> binder = (AudioBinder<?>) controller.get().onBind(start);
        // The service is reached the way a bound client would reach it: through the binder's
        // serviceRef.
        service = (AudioService) binder.serviceRef.get();
        service.setPlaylist(playlist);
    }

    private Playlist build() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio174697/playlist_613904_57219_174697";
        builder.ownerClassName = PKG + "Audio174697";
        return builder.addTracks(app, R.array.Audio174697_track_files, R.array.Audio174697_track_titles,
                R.array.Audio174697_track_descriptions, R.array.Audio174697_track_types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index adds no track extras. Pause, stop, next and previous use this, and they
        // act on the current item.
        if (index >= 0) {
            intent.putExtra(PKG + "extra.TRACK_INDEX", index).putExtra(PKG + "extra.PLAYER_TYPE", 0);
        }
        // Every command goes in with start id 1 and no flags.
        controller.withIntent(intent).startCommand(0, 1);
        // idle runs whatever is already posted to the main looper without moving the clock.
        shadowOf(getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
    }

    private void idleFor(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * For each recorded broadcast with the given action, adds the named extra as a string. It adds
     * "null" when the extra or the whole bundle is missing, so the list length still counts the
     * broadcasts.
     */
    private List<String> extras(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((PKG + "broadcast." + broadcast).equals(intent.getAction())) {
                values.add(String.valueOf(intent.getExtras() == null ? null : intent.getExtras().get(PKG + "extra." + extra)));
            }
        }
        return values;
    }

    private List<String> states() {
        return extras("STATE_CHANGED", "STATE");
    }

    @Test
    public void playSendsPreparingThenPlayingAndTheTitle() {
        play(0);
        // The zero preparation delay in MediaInfo lets preparation finish inside play's single
        // idle, so both states are already present.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(Arrays.asList(playlist.getItem(0).title), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        assertEquals(playlist.getItem(0).title, service.getNowPlayingText());
        assertEquals(LENGTH, service.getDuration());
    }

    @Test
    public void pauseThenPlayResumesWhereItPausedAndStopStops() {
        play(1);
        idleFor(3000);
        send(service.getPauseAction(), -1);
        idleFor(2000);
        assertTrue(service.isPaused());
        play(1);
        assertTrue(service.isPlaying());
        // The 2000 ms idled while paused do not move the position. Resuming continues from the
        // 3000 ms played before the pause, and this second play does not go through Preparing
        // again.
        assertEquals(3000, service.getCurrentPosition());
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void nextAndPreviousFollowThePlaylistOrderShuffledOrNot() {
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        play(0);
        // The shuffle happens after track 0 has started. Next follows the shuffled order, and
        // previous comes back to the same row object.
        playlist.shuffle();
        send(service.getNextAction(), -1);
        AudioItem next = service.getCurrentItem();
        assertNotSame(playlist.getItem(0), next);
        assertEquals(next.title, service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // One TRACK_CHANGED each for the first play, next and previous. The extra name "none"
        // serves only to count them.
        assertEquals(3, extras("TRACK_CHANGED", "none").size());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
    }

    @Test
    public void seekMovesThePositionAndBroadcastsIt() {
        play(0);
        // Called directly rather than by intent. The idle then delivers the POSITION_CHANGED
        // broadcast carrying the new position.
        service.seekTo(5000);
        shadowOf(getMainLooper()).idle();
        assertEquals(5000, service.getCurrentPosition());
        assertEquals(Arrays.asList("5000"), extras("POSITION_CHANGED", "SEEK_POSITION"));
    }

    @Test
    public void aTrackThatCannotBeOpenedSendsAnErrorAndStops() {
        // Opening track 3's data source throws, so the service goes from Preparing straight to
        // Stopped and never reaches Playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(3)), new IOException("refused"));
        play(3);
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertTrue(extras("ERROR", "ERROR_MESSAGE").get(0).contains(playlist.getItem(3).title));
        assertTrue(service.isStopped());
    }

    @Test
    public void theNotificationOpensTheOwningScreen() {
        play(2);
        // Takes the PendingIntent of the last foreground notification and recovers the intent it
        // would fire.
        Intent intent = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        // The playlist id names the owning screen's class, so the notification leads back to that
        // screen.
        assertEquals(playlist.id, intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        send(service.getStopAction(), -1);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        play(3);
        // With repeat off, finishing the last track stops the service and leaves the index on that
        // track, 3.
        idleFor(LENGTH);
        assertTrue("repeat off stops after the last track", service.isStopped());
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // With ONE_TRACK the same row restarts after its end instead of moving on.
        idleFor(LENGTH);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(3);
        // With ALL_TRACKS, finishing the last track wraps to row 0 and keeps playing.
        idleFor(LENGTH);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anErrorWhilePlayingSendsAnErrorAndStops() {
        // The error fires 1000 ms into playback, and idleFor(1000) reaches it. That gives exactly
        // one ERROR, then Stopped, and the current item is cleared.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(playlist.getUri(2)))
                .scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        play(2);
        idleFor(1000);
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
        assertEquals(1, extras("ERROR", "ERROR_MESSAGE").size());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void managersHooksSwapOrDropTheListOnlyWhileStopped() {
        Playlist loaded = build();
        play(0);
        // While a track plays, the loaded list is not taken. After stop, the same call swaps it
        // in, and the expand hook then leaves the service with no list. Each hook is followed by
        // an idle so posted work has run.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        send(service.getStopAction(), -1);
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        AudioService.onPlaylistExpanded(playlist);
        shadowOf(getMainLooper()).idle();
        assertNull(service.getPlaylist());
    }
}
