package com.E.L.I.lab.dev3939.andapps066;

import static com.E.L.I.lab.dev3939.andapps066.Screens.click;
import static com.E.L.I.lab.dev3939.andapps066.Screens.menu;
import static com.E.L.I.lab.dev3939.andapps066.Screens.shown;
import static com.E.L.I.lab.dev3939.andapps066.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio174703Test {
    @Rule
    public final Screens screens = new Screens("174703");
    private AudioService service;
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        service = screens.service;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Audio174703 start() {
        return Screens.start(Audio174703.class, null).get();
    }

    private static TextView row(Audio174703 a, int position) {
        return (TextView) Screens.row(a, position).findViewById(R.id.row_title);
    }

    @Test
    public void opensWithItsPlaylist() {
        Audio174703 a = start();
        String[] titles = a.getResources().getStringArray(R.array.Audio174703_track_titles);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], row(a, i).getText().toString());
        }
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
    }

    @Test
    public void playPausePlay() {
        Audio174703 a = start();
        click(a, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("First Light", text(a, R.id.track_title));
        assertEquals("1:30", text(a, R.id.time_total));
        assertTrue(shown(a, R.id.pause));
        Screens.idleFor(2500);
        click(a, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(a, R.id.play));
        assertEquals("0:02", text(a, R.id.time_current));
        click(a, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(2500, service.getCurrentPosition(), 1000);
        assertTrue(shown(a, R.id.pause));
    }

    @Test
    public void nextAndPrevious() {
        Audio174703 a = start();
        click(a, R.id.next);
        click(a, R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Last Light", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals("First Light", service.getCurrentItem().title);
        assertEquals("First Light", text(a, R.id.track_title));
    }

    /** While the service holds another list, next and previous only move this list's current row. */
    @Test
    public void nextAndPreviousWhileTheServiceHoldsAnotherList() {
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        other.ownerClassName = "other";
        service.setPlaylist(other.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio174703_track_files,
                R.array.Audio174703_track_titles, R.array.Audio174703_track_descriptions,
                R.array.Audio174703_track_types).build());
        Audio174703 a = start();
        click(a, R.id.next);
        click(a, R.id.next);
        assertTrue(service.isStopped());
        assertEquals(Typeface.BOLD, row(a, 1).getTypeface().getStyle());
        click(a, R.id.prev);
        assertEquals(Typeface.BOLD, row(a, 0).getTypeface().getStyle());
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
    }

    @Test
    public void tapARowAndAutoPlayTrack() {
        Audio174703 a = start();
        Screens.clickRow(a, 1);
        assertTrue(service.isPlaying());
        assertEquals("Last Light", text(a, R.id.track_title));
        click(a, R.id.pause);
        Bundle extras = new Bundle();
        extras.putInt("AutoPlayTrack", 3);
        a = Screens.start(Audio174703.class, extras).get();
        assertTrue(service.isPlaying());
        assertEquals("Downloaded Tune", text(a, R.id.track_title));
    }

    @Test
    public void stopFromTheMenu() {
        Audio174703 a = start();
        click(a, R.id.play);
        Screens.idleFor(2000);
        menu(a, R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(a, R.id.play));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals("", text(a, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKept() {
        Audio174703 a = start();
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), Screens.toast());
        click(a, R.id.indicator_repeat);
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_all_songs), Screens.toast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        a = start();
        assertEquals("SHUFFLE", a.getSharedPreferences("com.E.L.I.lab.dev3939.andapps066.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        menu(a, R.id.repeat_mode_off);
        menu(a, R.id.shuffle_mode_off);
        click(a, R.id.play);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), Screens.toast());
    }

    @Test
    public void shareFromMenuAndContextMenu() {
        Audio174703 a = start();
        Screens.clickRow(a, 3);
        menu(a, R.id.share);
        assertEquals("Listening to Downloaded Tune http://localhost:8000/remote.mp3", Screens.sharedText(a));
        Screens.contextMenu(a, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to City Radio http://localhost:8000/stream", Screens.sharedText(a));
    }

    /** Opens a row's track info and waits for the dialog it leads to (the lookup runs on a worker thread). */
    private static Dialog trackInfo(Audio174703 a, int position) throws InterruptedException {
        Screens.contextMenu(a, position, R.string.audio_context_menu_track_info);
        Screens.idleUntil(() -> a.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Robolectric prepares a managed dialog only when it creates it, so each lookup has a screen of its own. */
    @Test
    public void trackInfoOfABundledTrackARemoteFileAndTheStream() throws Exception {
        Audio174703 a = start();
        AssetFileDescriptor afd = a.getAssets().openFd("Audio174703/playlist_613904_57219_174703/track2.mp3");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dusk");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tones");
        Dialog d = trackInfo(a, 1);
        assertEquals("Dusk", field(d, R.id.title_text));
        assertEquals("Tones", field(d, R.id.artist_text));
        assertEquals("Another bundled track", field(d, R.id.description_text));
        // The remote file has no tags: the row's own title and description are shown.
        d = trackInfo(start(), 3);
        assertEquals("Downloaded Tune", field(d, R.id.title_text));
        assertEquals("A remote audio file", field(d, R.id.description_text));
        d = trackInfo(start(), 2);
        String nl = System.getProperty("line.separator");
        assertEquals("City Radio" + nl + nl + "stream.mp3", field(d, R.id.title_text));
        assertTrue(field(d, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
    }

    @Test
    public void rotationKeepsStatusTextAndTrackInfo() throws Exception {
        ActivityController<Audio174703> controller = Screens.start(Audio174703.class, null);
        Screens.clickRow(controller.get(), 1);
        trackInfo(controller.get(), 0);
        controller.recreate();
        Screens.idle();
        Audio174703 a = controller.get();
        assertEquals("Last Light", text(a, R.id.track_title));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("A bundled track", field(d, R.id.description_text));
    }
}
