/*
 * Robolectric tests for the Audio174712 screen, run against the player service and feed server
 * that the Screens rule provides. The screen's six rows, the last two from a podcast feed, must be
 * listed, saved as JSON in the app's files directory, loaded again on the next start, and played.
 * Each test starts the screen through start, acts through Screens helpers for clicks, menu items,
 * rows and dialogs, then checks the service's state and the screen's views. Status comes from the
 * manager's static readStatus, and each check of the saved file first waits for SAVED, because
 * saving ends after the rows appear.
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
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Audio174712's jobs; its playlist ends in a podcast feed, so it comes through its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio174712Test {
    /**
     * Expected titles in list order. Their count, six, is also the row count that start waits for,
     * so both the order and the size must match the screen's playlist.
     */
    private static final List<String> TITLES = Arrays.asList("Morning Bell", "River Road", "Valley Radio",
            "Garden Air", "Episode 1", "Episode 2");
    /**
     * The rule is built with the screen's number and supplies the service field plus stopServer
     * and restartServer. JUnit builds a new test instance, and so a new rule, for each test.
     */
    @Rule
    public final Screens screens = new Screens("174712");

    /** Starts the screen and waits until its playlist is listed. */
    private static Audio174712 start(Bundle extras) throws InterruptedException {
        // Null extras start the screen with no auto-play track. The result is the controller's
        // activity once all six rows are there.
        return Screens.listed(Screens.start(Audio174712.class, extras).get(), TITLES.size());
    }

    /**
     * Where the manager's JSON is expected. Tests check or delete this file to see whether a save
     * took place.
     */
    private static File saved(Context c) {
        return new File(c.getFilesDir(), "Audio174712_playlist.json");
    }

    @Test
    public void opensWithItsExpandedPlaylistAndSavesIt() throws Exception {
        Audio174712 a = start(null);
        assertEquals(TITLES, Screens.titles(a));
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
        // The file is written after the list shows, so it is checked only after SAVED and not
        // right after start.
        Screens.idleUntil(() -> Audio174712_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        assertTrue(saved(a).isFile());
    }

    @Test
    public void nextStartLoadsItRefreshExpandsAgain() throws Exception {
        Audio174712 a = start(null);
        Screens.idleUntil(() -> Audio174712_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        // Without the feed server the next start can only have its episodes from the saved file.
        screens.stopServer();
        Audio174712 b = start(null);
        assertEquals(TITLES, Screens.titles(b));

        // The test waits for b's own SAVED before deleting the file. Otherwise that save could
        // write the file back and pass the refresh check by itself.
        screens.restartServer();
        Screens.idleUntil(() -> Audio174712_PlaylistManager.readStatus(b) == PlaylistStatus.SAVED);
        assertTrue(saved(b).delete());
        menu(b, R.id.refresh);
        // This is read right after the menu click, so refresh must turn on the spinner before its
        // work ends.
        assertTrue(Screens.refreshing(b));
        // The deleted file coming back shows that refresh expanded and saved again, and the
        // spinner must be off as well.
        Screens.idleUntil(() -> saved(b).isFile() && !Screens.refreshing(b));
        assertEquals(TITLES, Screens.titles(b));
    }

    @Test
    public void failedExpansionStopsTheSpinnerAndListsNothing() throws Exception {
        screens.stopServer();
        // start is not used here because it would wait for six rows that never come.
        Audio174712 a = Screens.start(Audio174712.class, null).get();
        Screens.idleUntil(() -> Audio174712_PlaylistManager.readStatus(a) == PlaylistStatus.ERROR_EXPANDING
                && !Screens.refreshing(a));
        // A null adapter means that after the failed expansion not even the fixed rows were
        // listed.
        assertNull(((RecyclerView) a.findViewById(R.id.recycler)).getAdapter());
    }

    @Test
    public void playPausePlay() throws Exception {
        Audio174712 a = start(null);
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        assertEquals("Morning Bell", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.pause));
        // Idling 2500 ms moves the player on. After pause and play, the position must lie within
        // 1000 ms of 2500 (1500 to 3500), so play resumes rather than restarts.
        Screens.idleFor(2500);
        click(a, R.id.pause);
        assertTrue(screens.service.isPaused());
        assertTrue(shown(a, R.id.play));
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        assertEquals(2500, screens.service.getCurrentPosition(), 1000);
    }

    @Test
    public void nextAndPrevious() throws Exception {
        Audio174712 a = start(null);
        // With nothing playing, the first Next starts row 0, Morning Bell, and only the second
        // moves on to River Road.
        click(a, R.id.next);
        assertEquals("Morning Bell", text(a, R.id.track_title));
        click(a, R.id.next);
        assertEquals("River Road", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertTrue(screens.service.isPlaying());
        assertEquals("Morning Bell", text(a, R.id.track_title));
    }

    @Test
    public void autoPlayTrackAndTapARow() throws Exception {
        Bundle extras = new Bundle();
        // The extra is a row index counted from zero, so 3 picks Garden Air, the fourth title.
        extras.putInt("AutoPlayTrack", 3);
        Audio174712 a = start(extras);
        assertTrue(screens.service.isPlaying());
        assertEquals("Garden Air", text(a, R.id.track_title));
        // Both the service's current item and the title view must follow the tapped row.
        Screens.clickRow(a, 1);
        assertEquals("River Road", screens.service.getCurrentItem().title);
        assertEquals("River Road", text(a, R.id.track_title));
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        Audio174712 a = start(null);
        Screens.clickRow(a, 0);
        Screens.idleFor(2000);
        menu(a, R.id.stop);
        assertTrue(screens.service.isStopped());
        assertTrue(shown(a, R.id.play));
        assertEquals("0:00", text(a, R.id.time_current));
        // Stopping resets the clock to 0:00 and leaves the title empty, not the no_track text
        // shown at open.
        assertEquals("", text(a, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsMenuAndPreferences() throws Exception {
        Audio174712 a = start(null);
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), Screens.toast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), Screens.toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screens.service.getRepeatMode());

        // A second start in the same test must show the repeat-one icon and keep shuffle, so both
        // modes outlive the activity. The setting stores the enum's name.
        a = start(null);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, Screens.icon(a, R.id.indicator_repeat));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
        menu(a, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screens.service.getRepeatMode());
        menu(a, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, screens.service.getPlaylistMode());
        assertEquals("SEQUENTIAL", Screens.setting(a, "PLAYLIST_MODE"));
    }

    @Test
    public void shareFromMenuAndContextMenu() throws Exception {
        Audio174712 a = start(null);
        menu(a, R.id.share);
        // With no track chosen, the share text names no track. After tapping row 3 it adds the
        // remote URL, while River Road's context-menu share carries none.
        assertEquals("Listening to Audio", Screens.sharedText(a));
        Screens.clickRow(a, 3);
        menu(a, R.id.share);
        assertEquals("Listening to Garden Air http://localhost:8000/remote.mp3", Screens.sharedText(a));
        Screens.contextMenu(a, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to River Road", Screens.sharedText(a));
    }

    @Test
    public void trackInfoOfBundledRemoteAndLiveTracks() throws Exception {
        Audio174712 a = start(null);
        Dialog d = Screens.trackInfo(a, 0);
        assertEquals("Morning Bell", info(d, R.id.title_text));
        // Rows that are not streams leave the stream-status field null.
        assertEquals("A bundled track", info(d, R.id.description_text));
        assertNull(info(d, R.id.shoutcast_text));

        d = Screens.trackInfo(a, 3);
        assertEquals("Garden Air", info(d, R.id.title_text));
        assertEquals("A remote audio file", info(d, R.id.description_text));

        d = Screens.trackInfo(a, 2);
        // A live stream's title joins its title and the stream's file name with a blank line, and
        // its status starts with the online text.
        assertEquals("Valley Radio\n\nstream.mp3", info(d, R.id.title_text));
        assertTrue(info(d, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
    }

    @Test
    public void rotationKeepsStatusAndTrackInfo() throws Exception {
        ActivityController<Audio174712> screen = Screens.start(Audio174712.class, null);
        // Row 1 is chosen and row 0's info is opened before recreate; both the title and the open
        // dialog must survive it.
        Screens.clickRow(Screens.listed(screen.get(), TITLES.size()), 1);
        Screens.trackInfo(screen.get(), 0);
        screen.recreate();
        Audio174712 a = Screens.listed(screen.get(), TITLES.size());
        assertEquals("River Road", text(a, R.id.track_title));
        Dialog info = Screens.shownDialog(a);
        assertEquals("Morning Bell", info(info, R.id.title_text));
        assertEquals("A bundled track", info(info, R.id.description_text));
    }
}
