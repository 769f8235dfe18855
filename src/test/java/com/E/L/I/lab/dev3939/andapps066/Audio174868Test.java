package com.E.L.I.lab.dev3939.andapps066;

import static com.E.L.I.lab.dev3939.andapps066.Screens.click;
import static com.E.L.I.lab.dev3939.andapps066.Screens.menu;
import static com.E.L.I.lab.dev3939.andapps066.Screens.shown;
import static com.E.L.I.lab.dev3939.andapps066.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Audio174868's jobs. Its playlist holds a podcast feed, so it comes through its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio174868Test {
    private static final List<String> TITLES = Arrays.asList("Harbour Lights", "Slow Rain", "Night Radio",
            "Hill Song", "Episode 1", "Episode 2");

    @Rule
    public final Screens screens = new Screens("174868");
    private MediaServer server;
    private ActivityController<Audio174868> screen;

    @Before
    public void startServer() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Audio174868 start(Bundle extras) throws InterruptedException {
        return listed(screen = Screens.start(Audio174868.class, extras));
    }

    /** Waits until the screen lists its expanded (or loaded) playlist. */
    private static Audio174868 listed(ActivityController<Audio174868> screen) throws InterruptedException {
        Screens.idleUntil(() -> rows(screen.get()).size() == TITLES.size());
        return screen.get();
    }

    private static List<String> rows(Audio174868 a) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(((TextView) Screens.row(a, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static File saved(Context c) {
        return new File(c.getFilesDir(), "Audio174868_playlist.json");
    }

    private static MenuItem refresh(Audio174868 a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void opensWithItsPlaylist() throws Exception {
        Audio174868 a = start(null);
        assertEquals(TITLES, rows(a));
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoadsRefreshExpandsAgain() throws Exception {
        Audio174868 a = start(null);
        Screens.idleUntil(() -> Audio174868_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        assertTrue(saved(a).isFile());

        // Without the feed server the next start's episodes can only come from the saved file.
        server.stop();
        Audio174868 b = start(null);
        assertEquals(TITLES, rows(b));

        server = Screens.startServer();
        Screens.idleUntil(() -> Audio174868_PlaylistManager.readStatus(b) == PlaylistStatus.SAVED);
        assertTrue(saved(b).delete());
        menu(b, R.id.refresh);
        assertTrue(refresh(b).isActionViewExpanded());
        Screens.idleUntil(() -> saved(b).isFile() && !refresh(b).isActionViewExpanded());
        assertEquals(TITLES, rows(b));
    }

    @Test
    public void refreshWithoutTheFeedStopsTheSpinnerAndKeepsTheList() throws Exception {
        Audio174868 a = start(null);
        server.stop();
        menu(a, R.id.refresh);
        Screens.idleUntil(() -> Audio174868_PlaylistManager.readStatus(a) == PlaylistStatus.ERROR_EXPANDING);
        assertFalse(refresh(a).isActionViewExpanded());
        assertEquals(TITLES, rows(a));
        server = Screens.startServer();
    }

    @Test
    public void playPausePlay() throws Exception {
        Audio174868 a = start(null);
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        assertEquals("Harbour Lights", text(a, R.id.track_title));
        assertEquals("1:30", text(a, R.id.time_total));
        assertTrue(shown(a, R.id.pause));
        Screens.idleFor(2500);
        assertEquals("0:02", text(a, R.id.time_current));

        click(a, R.id.pause);
        assertTrue(screens.service.isPaused());
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));

        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        assertEquals(2500, screens.service.getCurrentPosition(), 1000);
    }

    @Test
    public void nextAndPrevious() throws Exception {
        Audio174868 a = start(null);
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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/episode2.mp3"),
                new ShadowMediaPlayer.MediaInfo(Screens.TRACK_MS, 0));
        // The track index counts in the expanded list: 5 is the feed's second episode.
        Bundle extras = new Bundle();
        extras.putInt("AutoPlayTrack", 5);
        Audio174868 a = start(extras);
        assertTrue(screens.service.isPlaying());
        assertEquals("http://localhost:8000/episode2.mp3", screens.service.getCurrentItem().uri);
        assertEquals("Episode 2", text(a, R.id.track_title));

        Screens.clickRow(a, 1);
        assertEquals("Slow Rain", text(a, R.id.track_title));
        // Auto-play never cuts into this list's own playback.
        a = start(extras);
        assertEquals("Slow Rain", screens.service.getCurrentItem().title);
        assertTrue(screens.service.isPlaying());
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        Audio174868 a = start(null);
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
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), Screens.toast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), Screens.toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screens.service.getRepeatMode());

        a = start(null);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a, R.id.indicator_repeat));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
        menu(a, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screens.service.getRepeatMode());
        menu(a, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, screens.service.getPlaylistMode());
        assertEquals("ALL_TRACKS", a.getSharedPreferences("com.E.L.I.lab.dev3939.andapps066.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeat_is_off), Screens.toast());
    }

    private static int icon(Audio174868 a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shareFromMenuAndContextMenu() throws Exception {
        Audio174868 a = start(null);
        menu(a, R.id.share);
        assertEquals("Listening to Audio", Screens.sharedText(a));
        Screens.clickRow(a, 3);
        menu(a, R.id.share);
        assertEquals("Listening to Hill Song http://localhost:8000/remote.mp3", Screens.sharedText(a));
        Screens.contextMenu(a, 4, R.string.audio_context_menu_share);
        assertEquals("Listening to Episode 1 http://localhost:8000/episode1.mp3", Screens.sharedText(a));
        Screens.contextMenu(a, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Slow Rain", Screens.sharedText(a));
    }

    /**
     * Opens a row's track info and waits for its dialog to show that row. Robolectric prepares a
     * managed dialog only when it creates it, so each dialog is asked for on a screen of its own.
     */
    private static Dialog trackInfo(Audio174868 a, int row) throws InterruptedException {
        Screens.contextMenu(a, row, R.string.audio_context_menu_track_info);
        Screens.idleUntil(() -> infoText(ShadowDialog.getLatestDialog(), R.id.title_text).startsWith(TITLES.get(row)));
        return ShadowDialog.getLatestDialog();
    }

    private static String infoText(Dialog info, int id) {
        View view = info == null ? null : info.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void trackInfoOfABundledTrackARemoteFileAndTheLiveStream() throws Exception {
        Audio174868 a = start(null);
        AssetFileDescriptor afd = a.getAssets().openFd("Audio174868/playlist_613904_57219_174868/track1.mp3");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8000/remote.mp3",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hills");

        Dialog info = trackInfo(a, 0);
        assertEquals("Tone Band", infoText(info, R.id.artist_text));
        assertEquals("2024", infoText(info, R.id.year_text));
        assertEquals("", infoText(info, R.id.album_text));
        assertEquals("A bundled track", infoText(info, R.id.description_text));

        info = trackInfo(start(null), 3);
        assertEquals("Hills", infoText(info, R.id.album_text));
        assertEquals("", infoText(info, R.id.artist_text));

        info = trackInfo(start(null), 2);
        String status = infoText(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online"));
        assertTrue(status, status.endsWith("Bitrate: 16 kbps"));
        assertEquals("A live stream", infoText(info, R.id.description_text));
    }

    @Test
    public void rotationKeepsStatusAndTrackInfo() throws Exception {
        Screens.clickRow(start(null), 1);
        trackInfo(screen.get(), 4);
        screen.recreate();
        Audio174868 a = listed(screen);
        assertEquals("Slow Rain", text(a, R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Episode 1", infoText(info, R.id.title_text));
        assertEquals("A one-second 523 Hz tone.", infoText(info, R.id.description_text));
    }
}
