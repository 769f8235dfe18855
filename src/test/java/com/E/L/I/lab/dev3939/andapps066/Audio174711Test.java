/*
 * Robolectric tests for the Audio174711 player screen covering its playlist, play, pause, next,
 * previous, stop and auto-play controls. Other tests cover how shuffle and repeat are shown and
 * saved, sharing, track info, and recreation. Track-info dialogs are turned into one pipe-joined
 * string by infoShown, so a single comparison checks all six fields and which of them are hidden.
 * Tags come from values registered on ShadowMediaMetadataRetriever before the activity starts, and
 * the service held by the Screens rule is inspected alongside the views.
 */
package com.E.L.I.lab.dev3939.andapps066;

import static com.E.L.I.lab.dev3939.andapps066.Screens.click;
import static com.E.L.I.lab.dev3939.andapps066.Screens.contextMenu;
import static com.E.L.I.lab.dev3939.andapps066.Screens.menu;
import static com.E.L.I.lab.dev3939.andapps066.Screens.sharedText;
import static com.E.L.I.lab.dev3939.andapps066.Screens.shown;
import static com.E.L.I.lab.dev3939.andapps066.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
public class Audio174711Test {
    /**
     * URL of the live stream row (row 2), used in share and track-info expectations.
     */
    private static final String STREAM = "http://localhost:8000/stream";
    /**
     * URL of the remote file row (row 3); the service's current item URI must equal it after
     * auto-play.
     */
    private static final String REMOTE = "http://localhost:8000/remote.mp3";
    @Rule
    public final Screens screens = new Screens("174711");

    private static Audio174711 start() {
        return Screens.start(Audio174711.class, null).get();
    }

    /** The texts of the track-info dialog: title, artist, album, year, stream status, description ("-" hidden). */
    private static String infoShown(Dialog info) {
        // Field order fixes the order of the joined string, so expected values list title first
        // and description last.
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // A null text (a hidden field) becomes "-", so "Night Walk|-|-|-|-|Another bundled
            // track" means only title and description are shown.
            texts[i] = Objects.toString(Screens.info(info, ids[i]), "-");
        }
        return String.join("|", texts);
    }

    /**
     * Opens row position's track-info dialog and flattens it through infoShown.
     */
    private static String trackInfo(Audio174711 a, int position) throws Exception {
        return infoShown(Screens.trackInfo(a, position));
    }

    @Test
    public void opensWithItsPlaylist() {
        Audio174711 a = start();
        assertEquals(Arrays.asList(a.getResources().getStringArray(R.array.Audio174711_track_titles)),
                Screens.titles(a));
        // Before playback the title area reads the literal "No track".
        assertEquals("No track", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
    }

    @Test
    public void playPausePlay() {
        Audio174711 a = start();
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        assertEquals("Harbour Song", text(a, R.id.track_title));
        assertEquals("1:30", text(a, R.id.time_total));
        assertTrue(shown(a, R.id.pause));
        Screens.idleFor(2500);
        click(a, R.id.pause);
        assertTrue(screens.service.isPaused());
        assertTrue(shown(a, R.id.play));
        // After 2.5 seconds the paused time reads "0:02", so the half second is not rounded up.
        assertEquals("0:02", text(a, R.id.time_current));
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        // The resumed position may be 1500 to 3500 ms, allowing 1000 ms either side of 2500.
        assertEquals(2500, screens.service.getCurrentPosition(), 1000);
        assertTrue(shown(a, R.id.pause));
    }

    @Test
    public void nextAndPrevious() {
        Audio174711 a = start();
        click(a, R.id.next);
        // From no current track the first next selects row 0 and the second row 1; previous goes
        // back to row 0 and playback continues.
        assertEquals("Harbour Song", text(a, R.id.track_title));
        click(a, R.id.next);
        assertEquals("Night Walk", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals("Harbour Song", text(a, R.id.track_title));
        assertTrue(screens.service.isPlaying());
    }

    @Test
    public void tapARowAndAutoPlayTrack() {
        Audio174711 a = start();
        Screens.clickRow(a, 1);
        assertTrue(screens.service.isPlaying());
        assertEquals("Night Walk", text(a, R.id.track_title));

        click(a, R.id.pause);
        Bundle extras = new Bundle();
        extras.putInt("AutoPlayTrack", 3);
        a = Screens.start(Audio174711.class, extras).get();
        assertTrue(screens.service.isPlaying());
        // Auto-play of row 3 is checked both by the service's URI and by the title shown.
        assertEquals(REMOTE, screens.service.getCurrentItem().uri);
        assertEquals("Hilltop Tune", text(a, R.id.track_title));
    }

    @Test
    public void stopFromTheMenu() {
        Audio174711 a = start();
        click(a, R.id.play);
        Screens.idleFor(1500);
        menu(a, R.id.stop);
        assertTrue(screens.service.isStopped());
        assertTrue(shown(a, R.id.play));
        assertEquals("0:00", text(a, R.id.time_current));
        // After stop the title is the empty string rather than "No track".
        assertEquals("", text(a, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKept() {
        Audio174711 a = start();
        ImageView shuffle = (ImageView) a.findViewById(R.id.indicator_shuffle);
        // The shuffle icon's color filter before any click stands for "shuffle off" and is
        // compared later.
        android.graphics.ColorFilter off = shuffle.getColorFilter();
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), Screens.toast());
        // Turning shuffle on must change the icon's color filter.
        assertFalse(off.equals(shuffle.getColorFilter()));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
        click(a, R.id.indicator_repeat);
        // Repeat starts OFF, so the second click is the one that reaches all songs.
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_all_songs), Screens.toast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screens.service.getRepeatMode());

        a = start();
        // A new instance shows the repeat-all icon and the shuffle-on filter read back from the
        // saved modes.
        assertEquals(R.drawable.ic_repeat_black_24dp, Screens.icon(a, R.id.indicator_repeat));
        assertFalse(off.equals(((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter()));
        menu(a, R.id.repeat_mode_off);
        menu(a, R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, screens.service.getRepeatMode());
        // Turning shuffle off restores exactly the original filter.
        assertEquals(off, ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // Both modes are saved by enum constant name, under "REPEAT_MODE" and "PLAYLIST_MODE".
        assertEquals("OFF", Screens.setting(a, "REPEAT_MODE"));
        assertEquals("SEQUENTIAL", Screens.setting(a, "PLAYLIST_MODE"));
    }

    @Test
    public void shareFromMenuAndContextMenu() {
        Audio174711 a = start();
        menu(a, R.id.share);
        // With nothing playing, sharing falls back to "Listening to Audio".
        assertEquals("Listening to Audio", sharedText(a));
        Screens.clickRow(a, 3);
        menu(a, R.id.share);
        // Playing rows with an http URL append it; row 1 is bundled, so its text ends at the
        // title.
        assertEquals("Listening to Hilltop Tune " + REMOTE, sharedText(a));
        contextMenu(a, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Night Walk", sharedText(a));
        contextMenu(a, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Harbour Radio " + STREAM, sharedText(a));
    }

    /** Tags of a bundled track and a remote file, the live stream's page, and a track without tags. */
    @Test
    public void trackInfoOfBundledRemoteAndLive() throws Exception {
        DataSource bundled = Screens.asset("174711", "track1.mp3");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Band");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // The remote key uses an empty header map; only its album is registered, so its title and
        // description come from the row.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        Audio174711 a = start();
        // For a tagged bundled track the title field joins the row title, a blank line and the tag
        // title; the unregistered album and status show "-".
        assertEquals("Harbour Song\n\nTone A|Sine Band|-|2020|-|A bundled track", trackInfo(a, 0));
        assertEquals("Hilltop Tune|-|Tones|-|-|A remote audio file", trackInfo(a, 3));
        // Listener counts are matched with \d+, while the pipes and parentheses are escaped
        // because they are regex operators.
        assertTrue(trackInfo(a, 2).matches("Harbour Radio\n\nstream.mp3\\|-\\|-\\|-\\|The stream is online\n"
                + "Listeners: \\d+ \\(\\d+ unique\\)\nPeak listeners: \\d+\nMax listeners: 32\nBitrate: 16 kbps\\|A live stream"));
        // Row 1 has no registered tags, so only the row's title and description appear.
        assertEquals("Night Walk|-|-|-|-|Another bundled track", trackInfo(a, 1));
    }

    @Test
    public void rotationKeepsStatusAndTrackInfo() throws Exception {
        ActivityController<Audio174711> controller = Screens.start(Audio174711.class, null);
        Screens.clickRow(controller.get(), 3);
        // The flattened dialog is captured before recreate() so the recreated dialog can be
        // compared field for field.
        String shown = trackInfo(controller.get(), 1);
        controller.recreate();
        Screens.idle();
        assertEquals("Hilltop Tune", text(controller.get(), R.id.track_title));
        assertEquals(shown, infoShown(Screens.shownDialog(controller.get())));
    }
}
