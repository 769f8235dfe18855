/*
 * Robolectric tests for the Audio174710 player screen, which opens with a four-row playlist mixing
 * bundled tracks, a live stream and a remote file. Each test starts the activity through Screens
 * and checks the views together with the playback service held by the rule. The tests walk next
 * and previous through the list, cycle repeat through all its states, and check that the modes
 * carry over to a new instance and the saved settings. They also check the share text with and
 * without a URL, track info for each row type, and the playing title plus open dialog across
 * recreation.
 */
package com.E.L.I.lab.dev3939.andapps066;

import static com.E.L.I.lab.dev3939.andapps066.Screens.click;
import static com.E.L.I.lab.dev3939.andapps066.Screens.contextMenu;
import static com.E.L.I.lab.dev3939.andapps066.Screens.info;
import static com.E.L.I.lab.dev3939.andapps066.Screens.menu;
import static com.E.L.I.lab.dev3939.andapps066.Screens.shown;
import static com.E.L.I.lab.dev3939.andapps066.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio174710Test {
    /**
     * The rule built with this screen's id supplies the service checked throughout.
     */
    @Rule
    public final Screens screens = new Screens("174710");

    /**
     * Extras may be null; a Bundle with "AutoPlayTrack" selects a row to play at launch.
     */
    private static Audio174710 start(Bundle extras) {
        return Screens.start(Audio174710.class, extras).get();
    }

    @Test
    public void opensWithItsPlaylist() {
        Audio174710 a = start(null);
        assertEquals(Arrays.asList(a.getResources().getStringArray(R.array.Audio174710_track_titles)),
                Screens.titles(a));
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
    }

    @Test
    public void playPausePlay() {
        Audio174710 a = start(null);
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        assertEquals("First Light", text(a, R.id.track_title));
        assertEquals("1:30", text(a, R.id.time_total));
        assertTrue(shown(a, R.id.pause));
        Screens.idleFor(2500);
        click(a, R.id.pause);
        assertTrue(screens.service.isPaused());
        assertTrue(shown(a, R.id.play));
        // Pausing must hide the pause button as well as show play.
        assertFalse(shown(a, R.id.pause));
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        assertEquals(2500, screens.service.getCurrentPosition(), 1000);
        assertEquals("First Light", text(a, R.id.track_title));
    }

    @Test
    public void nextAndPrevious() {
        Audio174710 a = start(null);
        click(a, R.id.next);
        // From no current track the first next selects row 0; two more reach row 2, the stream
        // "City Radio".
        assertEquals("First Light", text(a, R.id.track_title));
        click(a, R.id.next);
        click(a, R.id.next);
        assertTrue(screens.service.isPlaying());
        assertEquals("City Radio", text(a, R.id.track_title));
        click(a, R.id.prev);
        // Previous from row 2 goes to row 1, and the service's playlist index agrees at 1.
        assertEquals("Last Call", text(a, R.id.track_title));
        assertEquals(1, screens.service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void tapARowAndAutoPlayTrack() {
        Audio174710 a = start(null);
        Screens.clickRow(a, 1);
        assertTrue(screens.service.isPlaying());
        assertEquals("Last Call", text(a, R.id.track_title));

        click(a, R.id.pause);
        Bundle extras = new Bundle();
        extras.putInt("AutoPlayTrack", 3);
        a = start(extras);
        assertTrue(screens.service.isPlaying());
        // Row 3 is the remote file; its URI is checked on the service, its title on the screen.
        assertEquals("http://localhost:8000/remote.mp3", screens.service.getCurrentItem().uri);
        assertEquals("Far Away Song", text(a, R.id.track_title));
    }

    @Test
    public void stopFromTheMenu() {
        Audio174710 a = start(null);
        // Tapping row 2 plays the stream; after stop the elapsed time resets to "0:00" and the
        // title empties.
        Screens.clickRow(a, 2);
        Screens.idleFor(2000);
        menu(a, R.id.stop);
        assertTrue(screens.service.isStopped());
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals("", text(a, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKept() {
        Audio174710 a = start(null);
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), Screens.toast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
        // Repeat starts OFF, so four clicks run current song, all songs, off, then current song
        // again, ending in ONE_TRACK.
        String[] repeats = {"repeating_current_song", "repeating_all_songs", "repeat_is_off", "repeating_current_song"};
        for (String toast : repeats) {
            click(a, R.id.indicator_repeat);
            // Each toast name is turned into its string resource id in the app package before
            // comparing.
            assertEquals(a.getString(a.getResources().getIdentifier(toast, "string", a.getPackageName())), Screens.toast());
        }
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screens.service.getRepeatMode());

        // A new instance must find shuffle and repeat-one still set on the service.
        a = start(null);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screens.service.getRepeatMode());
        menu(a, R.id.shuffle_mode_off);
        menu(a, R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, screens.service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screens.service.getRepeatMode());
        // The setting is stored under "REPEAT_MODE" as the enum constant's name.
        assertEquals("ALL_TRACKS", Screens.setting(a, "REPEAT_MODE"));
    }

    @Test
    public void shareFromMenuAndContextMenu() {
        Audio174710 a = start(null);
        menu(a, R.id.share);
        // With nothing playing, the share text falls back to "Listening to Audio".
        assertEquals("Listening to Audio", Screens.sharedText(a));
        Screens.clickRow(a, 3);
        menu(a, R.id.share);
        assertEquals("Listening to Far Away Song http://localhost:8000/remote.mp3", Screens.sharedText(a));
        contextMenu(a, 0, R.string.audio_context_menu_share);
        // Row 0 is bundled, so its share text ends at the title; rows 2 and 3 append their http
        // URL.
        assertEquals("Listening to First Light", Screens.sharedText(a));
        contextMenu(a, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to City Radio http://localhost:8000/stream", Screens.sharedText(a));
    }

    @Test
    public void trackInfoOfBundledRemoteAndLiveTracks() throws Exception {
        Audio174710 a = start(null);
        Dialog info = Screens.trackInfo(a, 1);
        assertEquals("Last Call", info(info, R.id.title_text));
        assertEquals("Another bundled track", info(info, R.id.description_text));
        assertNull(info(info, R.id.shoutcast_text));
        // The first dialog is closed with its positive button and the second by cancel, so both
        // ways of closing are followed by a new request.
        info.findViewById(android.R.id.button1).performClick();

        info = Screens.trackInfo(a, 3);
        assertEquals("Far Away Song", info(info, R.id.title_text));
        assertEquals("A remote audio file", info(info, R.id.description_text));
        info.cancel();

        info = Screens.trackInfo(a, 2);
        // The stream's title field holds the station name, a blank line and the stream file name.
        assertEquals("City Radio\n\nstream.mp3", info(info, R.id.title_text));
        assertTrue(info(info, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
        assertEquals("A live stream", info(info, R.id.description_text));
    }

    @Test
    public void rotationKeepsStatusAndTrackInfo() throws Exception {
        // The controller is kept so recreate() can rebuild the same screen.
        ActivityController<Audio174710> screen = Screens.start(Audio174710.class, null);
        Screens.clickRow(screen.get(), 1);
        // Row 0's info is left open while row 1 plays; after recreation the title and the dialog
        // must still show those two rows.
        Screens.trackInfo(screen.get(), 0);
        screen.recreate();
        Screens.idle();
        Audio174710 a = screen.get();
        assertEquals("Last Call", text(a, R.id.track_title));
        Dialog info = Screens.shownDialog(a);
        assertEquals("First Light", info(info, R.id.title_text));
        assertEquals("A bundled track", info(info, R.id.description_text));
    }
}
