/*
 * Robolectric tests for the Audio174870 screen and its playlist manager, run against the player
 * service and feed server held by the Screens rule. Besides listing, saving, loading and playing
 * the six rows, they check that refresh starts the manager's EXPAND service action and replaces
 * its static loaded playlist. They also check that a failing stream status page is fetched once,
 * and that a recreate during a track-info request ends in an error toast. A saved file naming a
 * missing bundled track must still give track info; that file is written by Playlist's builder and
 * loader, then edited, before the screen starts. Status is read through the application context,
 * so it needs no activity.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio174870, the screen with an expandable playlist (a podcast feed), through its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio174870Test {
    /**
     * Expected titles in order. Six is the row count that start waits for.
     */
    private static final List<String> TITLES = Arrays.asList("Harbour Dawn", "Harbour Dusk", "Coast Radio",
            "Far Shore", "Episode 1", "Episode 2");
    /**
     * Built with the screen's number. A new rule for each test gives the service handle and the
     * server controls.
     */
    @Rule
    public final Screens screens = new Screens("174870");
    /**
     * Robolectric's application, used for file paths, started-service checks and building a
     * playlist without an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static PlaylistStatus status() {
        // Reads the manager's status through the application context, so waits can run without
        // holding an activity.
        return Audio174870_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    /** Starts the screen and waits until it lists its expanded (or loaded) playlist. */
    private static Audio174870 start(Bundle extras) throws InterruptedException {
        // Null extras start the screen with no auto-play track.
        return Screens.listed(Screens.start(Audio174870.class, extras).get(), TITLES.size());
    }

    @Test
    public void opensWithItsExpandedPlaylistAndSavesIt() throws Exception {
        Audio174870 a = start(null);
        assertEquals(TITLES, Screens.titles(a));
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play));
        // Saving ends after the rows appear, so the file is checked after SAVED.
        Screens.idleUntil(() -> status() == PlaylistStatus.SAVED);
        // getFileStreamPath resolves the name in the app's files directory.
        assertTrue(app.getFileStreamPath("Audio174870_playlist.json").isFile());
    }

    @Test
    public void nextStartLoadsItRefreshExpandsAgain() throws Exception {
        start(null);
        Screens.idleUntil(() -> status() == PlaylistStatus.SAVED);
        screens.stopServer();
        Audio174870 a = start(null);
        assertEquals("the feed is down: the list comes from the saved file", TITLES, Screens.titles(a));

        screens.restartServer();
        // Kept for an identity check: the wait below ends only once refresh has swapped in a new
        // list object.
        Playlist loaded = Audio174870_PlaylistManager.getLoadedPlaylist();
        shadowOf(a).clickMenuItem(R.id.refresh);
        // The click must start the manager's service with the EXPAND action. Peeking leaves the
        // intent in the queue.
        assertEquals("com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        // A new list, six rows and SAVED together show that the refresh expanded the feed and
        // saved the result.
        Screens.idleUntil(() -> Audio174870_PlaylistManager.getLoadedPlaylist() != loaded
                && Audio174870_PlaylistManager.getLoadedPlaylist().size() == 6 && status() == PlaylistStatus.SAVED);
        assertEquals(TITLES, Screens.titles(a));
    }

    @Test
    public void playPausePlay() throws Exception {
        Audio174870 a = start(null);
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        assertEquals("Harbour Dawn", text(a, R.id.track_title));
        // After 3000 ms of play, pause and then play must resume at 3000 ms or later, and the
        // pause button shows again.
        Screens.idleFor(3000);
        click(a, R.id.pause);
        assertTrue(screens.service.isPaused());
        assertTrue(shown(a, R.id.play));
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        assertTrue("resumed", screens.service.getCurrentPosition() >= 3000);
        assertTrue(shown(a, R.id.pause));
    }

    @Test
    public void nextAndPrevious() throws Exception {
        Audio174870 a = start(null);
        // With nothing playing, Next starts row 0 and the second Next moves to row 1. Previous
        // returns to row 0 in both the service and the title view.
        click(a, R.id.next);
        assertTrue(screens.service.isPlaying());
        assertEquals("Harbour Dawn", text(a, R.id.track_title));
        click(a, R.id.next);
        assertEquals("Harbour Dusk", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals("Harbour Dawn", screens.service.getCurrentItem().title);
        assertEquals("Harbour Dawn", text(a, R.id.track_title));
    }

    @Test
    public void tapARowAndAutoPlayTrack() throws Exception {
        Audio174870 a = start(null);
        // Row 4 is the first feed episode, so the service plays its URL on the local feed server.
        Screens.clickRow(a, 4);
        assertTrue(screens.service.isPlaying());
        assertEquals("http://localhost:8000/episode1.mp3", screens.service.getCurrentItem().uri);
        // Stopping leaves the service stopped before the second start, the state in which its
        // extra is checked.
        menu(a, R.id.stop);

        Bundle extras = new Bundle();
        // Index 5, the second episode, must start playing as the screen opens.
        extras.putInt("AutoPlayTrack", 5);
        a = start(extras);
        assertTrue(screens.service.isPlaying());
        assertEquals("Episode 2", text(a, R.id.track_title));
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        Audio174870 a = start(null);
        // After play then Stop, the service is stopped, the play button shows and the clock is
        // back at 0:00.
        click(a, R.id.play);
        menu(a, R.id.stop);
        assertTrue(screens.service.isStopped());
        assertTrue(shown(a, R.id.play));
        assertEquals("0:00", text(a, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenu() throws Exception {
        Audio174870 a = start(null);
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), Screens.toast());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), Screens.toast());
        // Play follows both presses, and the service then holds shuffle and repeat-one.
        click(a, R.id.play);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screens.service.getRepeatMode());

        // After a new start, the menu sets repeat-all and sequential. One press of the repeat
        // button from repeat-all turns repeat off.
        a = start(null);
        menu(a, R.id.repeat_mode_all);
        menu(a, R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screens.service.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, screens.service.getPlaylistMode());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeat_is_off), Screens.toast());
    }

    @Test
    public void shareFromMenuAndContextMenu() throws Exception {
        Audio174870 a = start(null);
        // Row 3 is a remote file, so its URL follows the title. The context-menu share of row 5
        // names the second episode and its URL.
        Screens.clickRow(a, 3);
        menu(a, R.id.share);
        assertEquals("Listening to Far Shore http://localhost:8000/remote.mp3", Screens.sharedText(a));
        Screens.contextMenu(a, 5, R.string.audio_context_menu_share);
        assertEquals("Listening to Episode 2 http://localhost:8000/episode2.mp3", Screens.sharedText(a));
    }

    /** The stream through Audio174870ShoutcastListener, a bundled track and a remote file through Audio174870TrackInfoCallback. */
    @Test
    public void trackInfoOfTheStreamABundledTrackAndARemoteFile() throws Exception {
        // The shadow retriever keys metadata by data source: artist for the bundled track1.mp3
        // asset, album for the remote URL. Row 3 therefore has no artist.
        ShadowMediaMetadataRetriever.addMetadata(Screens.asset("174870", "track1.mp3"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8000/remote.mp3",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shore Songs");
        Audio174870 a = start(null);
        // The expected stream title uses the platform line separator on both sides of the blank
        // line.
        String sep = System.getProperty("line.separator");
        Dialog d = Screens.trackInfo(a, 2);
        assertEquals("Coast Radio" + sep + sep + "stream.mp3", info(d, R.id.title_text));
        assertTrue(info(d, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
        d = Screens.trackInfo(a, 0);
        assertEquals("Harbour Band", info(d, R.id.artist_text));
        // The bundled row has no stream-status text.
        assertNull(info(d, R.id.shoutcast_text));
        d = Screens.trackInfo(a, 3);
        assertEquals("Shore Songs", info(d, R.id.album_text));
        assertNull(info(d, R.id.artist_text));
    }

    /** A status page that fails (Audio174870ShoutcastListener's error), then a request the screen is recreated during (Audio174870TrackInfoErrorRunnable's toast). */
    @Test
    public void aStreamWhoseStatusPageFailsThenARestartWhileItOpens() throws Exception {
        ActivityController<Audio174870> controller = Screens.start(Audio174870.class, null);
        Audio174870 a = Screens.listed(controller.get(), TITLES.size());
        screens.stopServer();
        AtomicInteger fetches = new AtomicInteger();
        // Screens.notFound starts a server that answers the stream's status page and counts each
        // request in fetches.
        HttpServer failingPage = Screens.notFound(fetches);
        try {
            Dialog d = Screens.trackInfo(a, 2);
            assertEquals("the dialog still opens", "Coast Radio", info(d, R.id.title_text));
            // The screen records the stream URL whose status page failed.
            assertEquals("http://localhost:8000/stream", a.lastBadHtml);
            // button1 is the dialog's positive button. Pressing it closes the info before the row
            // is opened again.
            d.findViewById(android.R.id.button1).performClick();
            d = Screens.trackInfo(a, 2);
            assertEquals("A live stream", info(d, R.id.description_text));
            // The second open shows the stream's description from what the screen already holds,
            // and the counter still reads 1.
            assertEquals("the page is not fetched again", 1, fetches.get());
            d.findViewById(android.R.id.button1).performClick();
        } finally {
            // The counting server is stopped even when an assertion fails, so it does not outlive
            // the test.
            failingPage.stop(0);
        }

        // Track info once more, and the screen is recreated before the known result is shown: the
        // progress dialog the system restores has nothing left to fetch.
        Screens.row(a, 2).performLongClick();
        // Idling lets the long press show the row's context menu as the newest dialog, and item 0
        // of that menu opens track info.
        Screens.idle();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(menu).performItemClick(0);
        // Recreating here leaves a restored progress dialog with no request behind it.
        controller.recreate();
        Screens.idle();
        // The new activity shows unable_to_get_track_info and no track-info dialog.
        assertEquals(a.getString(R.string.unable_to_get_track_info), Screens.toast());
        assertFalse(controller.get().showingTrackInfo);
    }

    /** A saved list whose bundled track is gone from the package: Audio174870NoTrackInfoRunnable shows the row's own title. */
    @Test
    public void trackInfoOfASavedTrackThatIsNoLongerBundled() throws Exception {
        // The list is built straight from the screen's resource arrays with its path and owner
        // set, then saved under the screen's file name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio174870/playlist_613904_57219_174870";
        builder.ownerClassName = Audio174870.class.getName();
        new Playlist.PlaylistLoader(builder.addTracks(app, R.array.Audio174870_track_files, R.array.Audio174870_track_titles,
                R.array.Audio174870_track_descriptions, R.array.Audio174870_track_types).build())
                .save(app, "Audio174870_playlist.json");
        File saved = app.getFileStreamPath("Audio174870_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Renaming track2.mp3 in the saved JSON makes row 1 point at an asset the package lacks.
        Files.write(saved.toPath(), json.replace("track2.mp3", "gone.mp3").getBytes(StandardCharsets.UTF_8));
        // The saved list is the one built from the arrays: five rows, the feed not expanded.
        Dialog d = Screens.trackInfo(Screens.listed(Screens.start(Audio174870.class, null).get(), 5), 1);
        // Row 1 still shows its saved title and description.
        assertEquals("Harbour Dusk", info(d, R.id.title_text));
        assertEquals("Another bundled track", info(d, R.id.description_text));
    }

    @Test
    public void rotationKeepsStatusAndTrackInfo() throws Exception {
        ActivityController<Audio174870> controller = Screens.start(Audio174870.class, null);
        // Row 4 plays and row 1's info is open at the recreate, and both must come back
        // afterwards.
        Screens.clickRow(Screens.listed(controller.get(), TITLES.size()), 4);
        Screens.trackInfo(controller.get(), 1);
        controller.recreate();
        Audio174870 a = Screens.listed(controller.get(), TITLES.size());
        assertEquals("Episode 1", text(a, R.id.track_title));
        assertEquals("Harbour Dusk", info(Screens.shownDialog(a), R.id.title_text));
    }
}
