/*
 * Robolectric tests that drive the Audio174877 screen through the Screens rule, whose service
 * field exposes the playback service and whose stopServer and restartServer calls control the feed
 * server. Each test starts the screen with start, which returns only once the six TITLES rows are
 * listed. The tests then act through buttons, menu items, row taps and context menus, and check
 * the visible text, the service's state, toasts, shared text or track-info dialogs. Several tests
 * must wait for readStatus to reach SAVED before going on, because the playlist file is written in
 * the background.
 */
package com.E.L.I.lab.dev3939.andapps066;

import static com.E.L.I.lab.dev3939.andapps066.Screens.click;
import static com.E.L.I.lab.dev3939.andapps066.Screens.info;
import static com.E.L.I.lab.dev3939.andapps066.Screens.menu;
import static com.E.L.I.lab.dev3939.andapps066.Screens.shown;
import static com.E.L.I.lab.dev3939.andapps066.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio174877's jobs. Its playlist holds a podcast feed, so it comes through its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio174877Test {
    /**
     * The row order every test expects. Its size is also the row count that start waits for, so a
     * change here must be matched in the row indexes used by the tests below.
     */
    private static final List<String> TITLES = Arrays.asList("First Light", "Night Harbor", "Hill Radio",
            "Open Road", "Episode 1", "Episode 2");
    /**
     * The rule is rebuilt for each test, so every test gets its own playback service and server
     * controls.
     */
    @Rule
    public final Screens screens = new Screens("174877");

    /** Starts the screen and waits until it lists its expanded (or loaded) playlist. */
    private static Audio174877 start(Bundle extras) throws InterruptedException {
        // Waiting in listed keeps assertions off a half-filled list. Null extras start the screen
        // without an AutoPlayTrack request.
        return Screens.listed(Screens.start(Audio174877.class, extras).get(), TITLES.size());
    }

    private static File saved(Context c) {
        // The playlist file that the manager writes to the app's private files folder. Tests check
        // it for existence or delete it.
        return new File(c.getFilesDir(), "Audio174877_playlist.json");
    }

    @Test
    public void opensWithItsExpandedPlaylistAndSavesIt() throws Exception {
        Audio174877 a = start(null);
        assertEquals(TITLES, Screens.titles(a));
        // Before anything plays, the title shows the no_track string and only the play button is
        // visible.
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
        // The save finishes in the background, so the file is checked only after the status
        // reaches SAVED.
        Screens.idleUntil(() -> Audio174877_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        assertTrue(saved(a).isFile());
    }

    @Test
    public void nextStartLoadsItRefreshExpandsAgain() throws Exception {
        Audio174877 a = start(null);
        Screens.idleUntil(() -> Audio174877_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        // With the feed server gone, the episodes of the next start can only come from the file.
        screens.stopServer();
        Audio174877 b = start(null);
        assertEquals(TITLES, Screens.titles(b));

        screens.restartServer();
        Screens.idleUntil(() -> Audio174877_PlaylistManager.readStatus(b) == PlaylistStatus.SAVED);
        // Deleting b's saved file means its reappearance proves that the refresh expanded the feed
        // again and saved it.
        assertTrue(saved(b).delete());
        menu(b, R.id.refresh);
        // Checked straight after the menu tap: the spinner must already be running before the
        // background work ends.
        assertTrue(Screens.refreshing(b));
        Screens.idleUntil(() -> saved(b).isFile() && !Screens.refreshing(b));
        assertEquals(TITLES, Screens.titles(b));
    }

    @Test
    public void refreshWithoutTheFeedStopsTheSpinnerAndKeepsTheList() throws Exception {
        Audio174877 a = start(null);
        screens.stopServer();
        menu(a, R.id.refresh);
        Screens.idleUntil(() -> !Screens.refreshing(a));
        // A failed refresh records ERROR_EXPANDING but leaves the six rows already on screen.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio174877_PlaylistManager.readStatus(a));
        assertEquals(TITLES, Screens.titles(a));
    }

    @Test
    public void playPausePlay() throws Exception {
        Audio174877 a = start(null);
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        assertEquals("First Light", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.pause));
        Screens.idleFor(2500);
        // After 2500 ms the clock shows whole seconds, so it reads 0:02.
        assertEquals("0:02", text(a, R.id.time_current));
        click(a, R.id.pause);
        assertTrue(screens.service.isPaused());
        assertTrue(shown(a, R.id.play));
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        // Resuming must continue near 2500 ms (within 1000 ms) rather than restart from zero.
        assertEquals(2500, screens.service.getCurrentPosition(), 1000);
    }

    @Test
    public void nextAndPrevious() throws Exception {
        Audio174877 a = start(null);
        click(a, R.id.next);
        // With no current track, the first next starts row 0 instead of skipping to row 1.
        assertEquals("First Light", text(a, R.id.track_title));
        click(a, R.id.next);
        assertEquals("Night Harbor", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertTrue(screens.service.isPlaying());
        assertEquals("First Light", text(a, R.id.track_title));
    }

    @Test
    public void autoPlayTrackAndTapARow() throws Exception {
        Bundle extras = new Bundle();
        // AutoPlayTrack is a zero-based row index: 3 picks TITLES.get(3), "Open Road".
        extras.putInt("AutoPlayTrack", 3);
        Audio174877 a = start(extras);
        assertTrue(screens.service.isPlaying());
        assertEquals("Open Road", text(a, R.id.track_title));
        // Row 4 is "Episode 1", so the service's current item must carry that episode's URL.
        Screens.clickRow(a, 4);
        assertEquals("http://localhost:8000/episode1.mp3", screens.service.getCurrentItem().uri);
        assertEquals("Episode 1", text(a, R.id.track_title));
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        Audio174877 a = start(null);
        Screens.clickRow(a, 0);
        Screens.idleFor(2000);
        menu(a, R.id.stop);
        assertTrue(screens.service.isStopped());
        assertTrue(shown(a, R.id.play));
        assertEquals("0:00", text(a, R.id.time_current));
        // After stop, the title is empty rather than the no_track text shown at first start.
        assertEquals("", text(a, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsMenuAndPreferences() throws Exception {
        Audio174877 a = start(null);
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), Screens.toast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), Screens.toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screens.service.getRepeatMode());

        // A fresh screen must restore the repeat icon and the shuffle mode set above.
        a = start(null);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, Screens.icon(a, R.id.indicator_repeat));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
        menu(a, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screens.service.getRepeatMode());
        menu(a, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, screens.service.getPlaylistMode());
        // The playlist mode is stored in the settings under its enum name.
        assertEquals("SEQUENTIAL", Screens.setting(a, "PLAYLIST_MODE"));
    }

    @Test
    public void shareFromMenuAndContextMenu() throws Exception {
        Audio174877 a = start(null);
        menu(a, R.id.share);
        // With nothing playing, the shared text names no track.
        assertEquals("Listening to Audio", Screens.sharedText(a));
        Screens.clickRow(a, 3);
        menu(a, R.id.share);
        // Only some rows add a URL to the shared text: row 3 and row 5 do, row 1 ("Night Harbor")
        // does not.
        assertEquals("Listening to Open Road http://localhost:8000/remote.mp3", Screens.sharedText(a));
        Screens.contextMenu(a, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Night Harbor", Screens.sharedText(a));
        Screens.contextMenu(a, 5, R.string.audio_context_menu_share);
        assertEquals("Listening to Episode 2 http://localhost:8000/episode2.mp3", Screens.sharedText(a));
    }

    @Test
    public void trackInfoOfBundledRemoteAndLiveTracks() throws Exception {
        Audio174877 a = start(null);
        Dialog d = Screens.trackInfo(a, 0);
        assertEquals("First Light", info(d, R.id.title_text));
        assertEquals("A bundled track", info(d, R.id.description_text));
        // The bundled row shows no stream metadata, so that view's text is null.
        assertNull(info(d, R.id.shoutcast_text));

        d = Screens.trackInfo(a, 3);
        assertEquals("Open Road", info(d, R.id.title_text));
        assertEquals("A remote audio file", info(d, R.id.description_text));

        d = Screens.trackInfo(a, 2);
        // The live row's title joins the track title and the stream's file name with a blank line.
        assertEquals("Hill Radio\n\nstream.mp3", info(d, R.id.title_text));
        assertTrue(info(d, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
    }

    @Test
    public void rotationKeepsStatusAndTrackInfo() throws Exception {
        ActivityController<Audio174877> controller = Screens.start(Audio174877.class, null);
        Screens.clickRow(Screens.listed(controller.get(), TITLES.size()), 1);
        Screens.trackInfo(controller.get(), 0);
        // Recreating must keep both the playing title and the open info dialog for row 0.
        controller.recreate();
        Audio174877 a = Screens.listed(controller.get(), TITLES.size());
        assertEquals("Night Harbor", text(a, R.id.track_title));
        assertEquals("First Light", info(Screens.shownDialog(a), R.id.title_text));
    }

    @Test
    public void recreatedWhileABundledTracksInfoIsFetched() throws Exception {
        ActivityController<Audio174877> controller = Screens.start(Audio174877.class, null);
        Screens.listed(controller.get(), TITLES.size());
        List<Runnable> fetches = new ArrayList<>(); // still running when the screen is recreated
        // Sending AsyncTask work to this list holds the info fetch so that it is still pending
        // across the recreate.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        Screens.contextMenu(controller.get(), 0, R.string.audio_context_menu_track_info);
        controller.recreate();
        // The normal executor is restored first; the held fetches then run, and idling delivers
        // their results to the new activity.
        ShadowPausedAsyncTask.overrideExecutor(null);
        fetches.forEach(Runnable::run);
        Screens.idle();
        assertEquals("First Light", info(Screens.shownDialog(controller.get()), R.id.title_text));
    }
}
