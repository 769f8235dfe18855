/*
 * Robolectric tests for the Audio174703 player screen, each starting the activity through Screens
 * and checking both the views and the playback service held by the rule. They cover play/pause
 * timing, next and previous (including when the service holds another screen's playlist),
 * auto-play from a launch extra, and stop. They also cover shuffle and repeat carried over to a
 * new instance, sharing, track info for three kinds of rows, and state kept across recreation.
 * Each test builds its own activity; state that crosses instances lives in the service and the
 * saved settings.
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
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio174703Test {
    /**
     * The rule with this screen's id supplies the service every test inspects.
     */
    @Rule
    public final Screens screens = new Screens("174703");

    private static Audio174703 start() {
        return Screens.start(Audio174703.class, null).get();
    }

    /**
     * Casts the row's title view so a test can read its typeface, which is bold for the screen's
     * current row.
     */
    private static TextView row(Audio174703 a, int position) {
        return (TextView) Screens.row(a, position).findViewById(R.id.row_title);
    }

    @Test
    public void opensWithItsPlaylist() {
        Audio174703 a = start();
        // The list must show the titles resource in the same order.
        assertEquals(Arrays.asList(a.getResources().getStringArray(R.array.Audio174703_track_titles)),
                Screens.titles(a));
        // Before anything plays, the title area shows the no_track string.
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
    }

    @Test
    public void playPausePlay() {
        Audio174703 a = start();
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        assertEquals("First Light", text(a, R.id.track_title));
        assertEquals("1:30", text(a, R.id.time_total));
        assertTrue(shown(a, R.id.pause));
        // Advances the clock 2.5 seconds; the paused time then reads "0:02", so the half second is
        // not rounded up.
        Screens.idleFor(2500);
        click(a, R.id.pause);
        assertTrue(screens.service.isPaused());
        assertTrue(shown(a, R.id.play));
        assertEquals("0:02", text(a, R.id.time_current));
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        // The resumed position may differ from 2500 ms by up to 1000, so anything from 1500 to
        // 3500 ms passes.
        assertEquals(2500, screens.service.getCurrentPosition(), 1000);
        assertTrue(shown(a, R.id.pause));
    }

    @Test
    public void nextAndPrevious() {
        Audio174703 a = start();
        // From no current track, two nexts land on row 1, "Last Light", and previous returns to
        // row 0.
        click(a, R.id.next);
        click(a, R.id.next);
        assertTrue(screens.service.isPlaying());
        assertEquals("Last Light", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals("First Light", screens.service.getCurrentItem().title);
        assertEquals("First Light", text(a, R.id.track_title));
    }

    /** While the service holds another list, next and previous only move this list's current row. */
    @Test
    public void nextAndPreviousWhileTheServiceHoldsAnotherList() {
        // Gives the service a playlist owned by "other" built from the same arrays, so it is not
        // this screen's list even though its tracks match.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        other.ownerClassName = "other";
        screens.service.setPlaylist(other.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio174703_track_files,
                R.array.Audio174703_track_titles, R.array.Audio174703_track_descriptions,
                R.array.Audio174703_track_types).build());
        Audio174703 a = start();
        click(a, R.id.next);
        click(a, R.id.next);
        // With the foreign list in the service, next does not start playback; only the screen's
        // bold row moves, to row 1 after two nexts.
        assertTrue(screens.service.isStopped());
        assertEquals(Typeface.BOLD, row(a, 1).getTypeface().getStyle());
        click(a, R.id.prev);
        assertEquals(Typeface.BOLD, row(a, 0).getTypeface().getStyle());
        // The title area keeps no_track because nothing from this list is playing.
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
    }

    @Test
    public void tapARowAndAutoPlayTrack() {
        Audio174703 a = start();
        Screens.clickRow(a, 1);
        assertTrue(screens.service.isPlaying());
        assertEquals("Last Light", text(a, R.id.track_title));
        click(a, R.id.pause);
        Bundle extras = new Bundle();
        // Relaunching with "AutoPlayTrack" set to 3 makes the new activity play row 3 without a
        // click.
        extras.putInt("AutoPlayTrack", 3);
        a = Screens.start(Audio174703.class, extras).get();
        assertTrue(screens.service.isPlaying());
        assertEquals("Downloaded Tune", text(a, R.id.track_title));
    }

    @Test
    public void stopFromTheMenu() {
        Audio174703 a = start();
        click(a, R.id.play);
        Screens.idleFor(2000);
        menu(a, R.id.stop);
        assertTrue(screens.service.isStopped());
        assertTrue(shown(a, R.id.play));
        assertEquals("0:00", text(a, R.id.time_current));
        // After stop the title is the empty string, not the no_track text shown at start.
        assertEquals("", text(a, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKept() {
        Audio174703 a = start();
        // One shuffle click and two repeat clicks; the second repeat click is the one whose toast
        // reads repeating_all_songs.
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), Screens.toast());
        click(a, R.id.indicator_repeat);
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_all_songs), Screens.toast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screens.service.getRepeatMode());
        // A new instance reads the shuffle choice back from the saved "PLAYLIST_MODE" setting.
        a = start();
        assertEquals("SHUFFLE", Screens.setting(a, "PLAYLIST_MODE"));
        menu(a, R.id.repeat_mode_off);
        menu(a, R.id.shuffle_mode_off);
        // Play pushes the menu choices into the service, which then reports repeat OFF and
        // sequential order.
        click(a, R.id.play);
        assertEquals(Playlist.RepeatMode.OFF, screens.service.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, screens.service.getPlaylistMode());
        // From OFF, one repeat click goes to repeating the current song.
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), Screens.toast());
    }

    @Test
    public void shareFromMenuAndContextMenu() {
        Audio174703 a = start();
        Screens.clickRow(a, 3);
        menu(a, R.id.share);
        // Sharing the playing remote row gives "Listening to", its title and its URL, separated by
        // spaces.
        assertEquals("Listening to Downloaded Tune http://localhost:8000/remote.mp3", Screens.sharedText(a));
        Screens.contextMenu(a, 2, R.string.audio_context_menu_share);
        // The context menu shares row 2 without playing it.
        assertEquals("Listening to City Radio http://localhost:8000/stream", Screens.sharedText(a));
    }

    @Test
    public void trackInfoOfABundledTrackARemoteFileAndTheStream() throws Exception {
        DataSource asset = Screens.asset("174703", "track2.mp3");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dusk");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tones");
        Audio174703 a = start();
        Dialog d = Screens.trackInfo(a, 1);
        assertEquals("Dusk", info(d, R.id.title_text));
        assertEquals("Tones", info(d, R.id.artist_text));
        assertEquals("Another bundled track", info(d, R.id.description_text));
        // The remote file has no tags: the row's own title and description, the bundled track's artist gone.
        d = Screens.trackInfo(a, 3);
        // Title and description come from the row itself; artist_text must be null, not left over
        // from row 1's "Tones".
        assertEquals("Downloaded Tune", info(d, R.id.title_text));
        assertNull(info(d, R.id.artist_text));
        assertEquals("A remote audio file", info(d, R.id.description_text));
        d = Screens.trackInfo(a, 2);
        String nl = System.getProperty("line.separator");
        assertEquals("City Radio" + nl + nl + "stream.mp3", info(d, R.id.title_text));
        // Only the start of the stream status is checked, against the metadata_status_online
        // string.
        assertTrue(info(d, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
    }

    @Test
    public void rotationKeepsStatusTextAndTrackInfo() throws Exception {
        // The controller is kept so the same screen can be recreated as on rotation.
        ActivityController<Audio174703> controller = Screens.start(Audio174703.class, null);
        Screens.clickRow(controller.get(), 1);
        // Leaves row 0's track-info dialog open while row 1 plays, so both must survive
        // recreate().
        Screens.trackInfo(controller.get(), 0);
        controller.recreate();
        Screens.idle();
        Audio174703 a = controller.get();
        assertEquals("Last Light", text(a, R.id.track_title));
        // The recreated screen must show a dialog with row 0's description again.
        assertEquals("A bundled track", info(Screens.shownDialog(a), R.id.description_text));
    }
}
