/*
 * Robolectric tests for the Audio174868 screen, run against the player service and feed server of
 * the Screens rule. The six rows, the last two being feed episodes, must be listed, saved as JSON
 * and loaded again, even when an ended process left LOADING as the stored status. A failed refresh
 * must stop its spinner but keep the rows. Playback tests also read the clock and duration labels.
 * Track-info tests plant artist, year and album in Robolectric's shadow retriever, for a bundled
 * asset and a remote file. Each test uses start, then Screens helpers, then asserts on the service
 * and the views.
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
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Audio174868's jobs. Its playlist holds a podcast feed, so it comes through its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio174868Test {
    /**
     * Expected row titles in order. Six is the row count that start waits for.
     */
    private static final List<String> TITLES = Arrays.asList("Harbour Lights", "Slow Rain", "Night Radio",
            "Hill Song", "Episode 1", "Episode 2");

    /**
     * Built with the screen's number. A new rule for each test gives the service handle and the
     * server controls.
     */
    @Rule
    public final Screens screens = new Screens("174868");

    /** Starts the screen and waits until it lists its expanded (or loaded) playlist. */
    private static Audio174868 start(Bundle extras) throws InterruptedException {
        // Null extras start the screen with no auto-play track. It returns once all six rows are
        // listed.
        return Screens.listed(Screens.start(Audio174868.class, extras).get(), TITLES.size());
    }

    /**
     * Path of the manager's saved JSON in the files directory.
     */
    private static File saved(Context c) {
        return new File(c.getFilesDir(), "Audio174868_playlist.json");
    }

    @Test
    public void opensWithItsExpandedPlaylistAndSavesIt() throws Exception {
        Audio174868 a = start(null);
        assertEquals(TITLES, Screens.titles(a));
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
        // The save ends after the rows appear, so the file is checked only after SAVED.
        Screens.idleUntil(() -> Audio174868_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        assertTrue(saved(a).isFile());
    }

    @Test
    public void nextStartLoadsItRefreshExpandsAgain() throws Exception {
        Audio174868 a = start(null);
        Screens.idleUntil(() -> Audio174868_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        // Without the feed server the next start's episodes can only come from the saved file.
        screens.stopServer();
        Audio174868 b = start(null);
        assertEquals(TITLES, Screens.titles(b));

        // Waiting for b's own SAVED before deleting keeps that save from writing the file back and
        // passing the refresh check alone.
        screens.restartServer();
        Screens.idleUntil(() -> Audio174868_PlaylistManager.readStatus(b) == PlaylistStatus.SAVED);
        assertTrue(saved(b).delete());
        menu(b, R.id.refresh);
        // Read at once after the menu click, so refresh must turn the spinner on before it ends.
        assertTrue(Screens.refreshing(b));
        // The file reappearing shows that the refresh expanded and saved again.
        Screens.idleUntil(() -> saved(b).isFile() && !Screens.refreshing(b));
        assertEquals(TITLES, Screens.titles(b));
    }

    @Test
    public void freshStartLoadsTheSavedFileWhateverStatusAnEndedProcessLeft() throws Exception {
        Audio174868 a = start(null);
        // The save must finish first, so the file exists when the status is overwritten.
        Screens.idleUntil(() -> Audio174868_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        // A process that ends while its manager loads leaves LOADING for the next launch.
        a.getSharedPreferences("com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString(Audio174868_PlaylistManager.PREFS_KEY_STATUS, "LOADING").commit();
        // commit writes the status before returning, so the next start reads LOADING. It must
        // still list all six rows from the saved file.
        assertEquals(TITLES, Screens.titles(start(null)));
    }

    @Test
    public void refreshWithoutTheFeedStopsTheSpinnerAndKeepsTheList() throws Exception {
        Audio174868 a = start(null);
        // The server is stopped only after the rows are listed, so only the refresh's expansion
        // fails.
        screens.stopServer();
        menu(a, R.id.refresh);
        Screens.idleUntil(() -> Audio174868_PlaylistManager.readStatus(a) == PlaylistStatus.ERROR_EXPANDING
                && !Screens.refreshing(a));
        // The six rows shown before the failure stay listed after ERROR_EXPANDING.
        assertEquals(TITLES, Screens.titles(a));
    }

    @Test
    public void playPausePlay() throws Exception {
        Audio174868 a = start(null);
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        assertEquals("Harbour Lights", text(a, R.id.track_title));
        // Once the first track plays, the total label shows its length as 1:30.
        assertEquals("1:30", text(a, R.id.time_total));
        assertTrue(shown(a, R.id.pause));
        Screens.idleFor(2500);
        // After 2500 ms the clock label reads 0:02.
        assertEquals("0:02", text(a, R.id.time_current));

        click(a, R.id.pause);
        assertTrue(screens.service.isPaused());
        assertTrue(shown(a, R.id.play));
        // Pausing swaps the buttons: play is shown and pause is hidden.
        assertFalse(shown(a, R.id.pause));

        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        // Play resumes near 2500 ms, within 1000, instead of starting over.
        assertEquals(2500, screens.service.getCurrentPosition(), 1000);
    }

    @Test
    public void nextAndPrevious() throws Exception {
        Audio174868 a = start(null);
        // With nothing playing, the first Next starts row 0 and the second moves to row 1.
        click(a, R.id.next);
        assertEquals("Harbour Lights", text(a, R.id.track_title));
        click(a, R.id.next);
        assertEquals("Slow Rain", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertTrue(screens.service.isPlaying());
        assertEquals("Harbour Lights", text(a, R.id.track_title));
    }

    @Test
    public void tapARowAndAutoPlayTrack() throws Exception {
        // The track index counts in the expanded list: 5 is the feed's second episode.
        Bundle extras = new Bundle();
        // Index 5 is the last row, so the service's item is that episode's URL on the local feed
        // server.
        extras.putInt("AutoPlayTrack", 5);
        Audio174868 a = start(extras);
        assertTrue(screens.service.isPlaying());
        assertEquals("http://localhost:8000/episode2.mp3", screens.service.getCurrentItem().uri);
        assertEquals("Episode 2", text(a, R.id.track_title));

        // Tapping a row plays it and sets the title.
        Screens.clickRow(a, 1);
        assertEquals("Slow Rain", text(a, R.id.track_title));
        // Auto-play never cuts into this list's own playback.
        a = start(extras);
        // The same extras, still holding 5, must leave Slow Rain current and playing.
        assertEquals("Slow Rain", screens.service.getCurrentItem().title);
        assertTrue(screens.service.isPlaying());
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        Audio174868 a = start(null);
        // Row 3 is Hill Song, a remote file. Two seconds in, Stop must still reset the clock to
        // 0:00 and empty the title.
        Screens.clickRow(a, 3);
        Screens.idleFor(2000);
        menu(a, R.id.stop);
        assertTrue(screens.service.isStopped());
        assertTrue(shown(a, R.id.play));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals("", text(a, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuStay() throws Exception {
        Audio174868 a = start(null);
        // The shuffle button turns shuffle on with a toast. One press of the repeat button gives
        // ONE_TRACK.
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), Screens.toast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), Screens.toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screens.service.getRepeatMode());

        // A new start shows the repeat-one icon and keeps shuffle, so both modes outlive the
        // activity. The stored REPEAT_MODE holds the enum's name.
        a = start(null);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, Screens.icon(a, R.id.indicator_repeat));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
        menu(a, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screens.service.getRepeatMode());
        menu(a, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, screens.service.getPlaylistMode());
        assertEquals("ALL_TRACKS", Screens.setting(a, "REPEAT_MODE"));
        // From ALL_TRACKS, one press of the repeat button turns repeat off.
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeat_is_off), Screens.toast());
    }

    @Test
    public void shareFromMenuAndContextMenu() throws Exception {
        Audio174868 a = start(null);
        menu(a, R.id.share);
        // With no chosen track the share text is generic.
        assertEquals("Listening to Audio", Screens.sharedText(a));
        Screens.clickRow(a, 3);
        menu(a, R.id.share);
        assertEquals("Listening to Hill Song http://localhost:8000/remote.mp3", Screens.sharedText(a));
        // The context menu shares feed episode row 4 with its URL, and row 1 by title alone.
        Screens.contextMenu(a, 4, R.string.audio_context_menu_share);
        assertEquals("Listening to Episode 1 http://localhost:8000/episode1.mp3", Screens.sharedText(a));
        Screens.contextMenu(a, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Slow Rain", Screens.sharedText(a));
    }

    @Test
    public void trackInfoOfABundledTrackARemoteFileAndTheLiveStream() throws Exception {
        // The shadow retriever keys metadata by data source: artist and year for the bundled
        // track1.mp3 asset, album for the remote URL. Row 0 therefore has no album and row 3 no
        // artist.
        DataSource asset = Screens.asset("174868", "track1.mp3");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8000/remote.mp3",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hills");
        Audio174868 a = start(null);

        Dialog d = Screens.trackInfo(a, 0);
        assertEquals("Harbour Lights", info(d, R.id.title_text));
        assertEquals("Tone Band", info(d, R.id.artist_text));
        assertEquals("2024", info(d, R.id.year_text));
        assertNull(info(d, R.id.album_text));
        assertEquals("A bundled track", info(d, R.id.description_text));

        d = Screens.trackInfo(a, 3);
        assertEquals("Hills", info(d, R.id.album_text));
        assertNull(info(d, R.id.artist_text));

        d = Screens.trackInfo(a, 2);
        // The stream status starts with the online text and ends with the bitrate. It is passed as
        // the failure message so its full text shows.
        String status = info(d, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online"));
        assertTrue(status, status.endsWith("Bitrate: 16 kbps"));
        // The stream row keeps its own description alongside the live status.
        assertEquals("A live stream", info(d, R.id.description_text));
    }

    @Test
    public void rotationKeepsStatusAndTrackInfo() throws Exception {
        ActivityController<Audio174868> screen = Screens.start(Audio174868.class, null);
        Screens.clickRow(Screens.listed(screen.get(), TITLES.size()), 1);
        // Row 1 plays and row 4's info, a feed episode, is open at the recreate.
        Screens.trackInfo(screen.get(), 4);
        screen.recreate();
        Audio174868 a = Screens.listed(screen.get(), TITLES.size());
        assertEquals("Slow Rain", text(a, R.id.track_title));
        Dialog info = Screens.shownDialog(a);
        assertEquals("Episode 1", info(info, R.id.title_text));
        // The episode's description must come back with the restored dialog.
        assertEquals("A one-second 523 Hz tone.", info(info, R.id.description_text));
    }
}
