package com.E.L.I.lab.dev3939.andapps066;

import static com.E.L.I.lab.dev3939.andapps066.Screens.click;
import static com.E.L.I.lab.dev3939.andapps066.Screens.menu;
import static com.E.L.I.lab.dev3939.andapps066.Screens.shown;
import static com.E.L.I.lab.dev3939.andapps066.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

/** Audio174866's jobs. Its playlist holds a podcast feed, so it comes through its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio174866Test {
    private static final String[] TITLES = {"Sunrise Waltz", "Quiet Lake", "Coast Radio", "Forest Path",
            "Episode 1", "Episode 2"};
    @Rule
    public final Screens screens = new Screens("174866");
    private MediaServer server;

    @Before
    public void startServer() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits until the screen lists its expanded (or loaded) playlist. */
    private Audio174866 listed(ActivityController<Audio174866> controller) throws InterruptedException {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        Screens.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == TITLES.length);
        return controller.get();
    }

    private Audio174866 start(Bundle extras) throws InterruptedException {
        return listed(Screens.start(Audio174866.class, extras));
    }

    private static String rowTitle(Audio174866 a, int position) {
        return ((TextView) Screens.row(a, position).findViewById(R.id.row_title)).getText().toString();
    }

    private static File saved(Context c) {
        return new File(c.getFilesDir(), "Audio174866_playlist.json");
    }

    @Test
    public void opensWithItsPlaylist() throws Exception {
        Audio174866 a = start(null);
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], rowTitle(a, i));
        }
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoadsRefreshExpandsAgain() throws Exception {
        Audio174866 a = start(null);
        Screens.idleUntil(() -> Audio174866_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        assertTrue(saved(a).isFile());

        // With the feed server gone, the episodes of the next start can only come from the file.
        server.stop();
        Audio174866 b = start(null);
        assertEquals("Episode 2", rowTitle(b, 5));

        server = Screens.startServer();
        Screens.idleUntil(() -> Audio174866_PlaylistManager.readStatus(b) == PlaylistStatus.SAVED);
        assertTrue(saved(b).delete());
        menu(b, R.id.refresh);
        MenuItem refresh = ((Toolbar) b.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Screens.idleUntil(() -> saved(b).isFile() && !refresh.isActionViewExpanded());
        assertEquals("Episode 1", rowTitle(b, 4));
    }

    @Test
    public void refreshWithoutTheFeedKeepsTheList() throws Exception {
        Audio174866 a = start(null);
        server.stop();
        menu(a, R.id.refresh);
        MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        Screens.idleUntil(() -> !refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio174866_PlaylistManager.readStatus(a));
        assertEquals("Episode 2", rowTitle(a, 5));
        server = Screens.startServer();
    }

    @Test
    public void playPausePlay() throws Exception {
        Audio174866 a = start(null);
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        assertEquals("Sunrise Waltz", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.pause));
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
        Audio174866 a = start(null);
        click(a, R.id.next);
        assertEquals("Sunrise Waltz", text(a, R.id.track_title));
        click(a, R.id.next);
        assertEquals("Quiet Lake", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertTrue(screens.service.isPlaying());
        assertEquals("Sunrise Waltz", text(a, R.id.track_title));
    }

    @Test
    public void autoPlayTrackAndTapARow() throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("AutoPlayTrack", 3);
        Audio174866 a = start(extras);
        assertTrue(screens.service.isPlaying());
        assertEquals("Forest Path", text(a, R.id.track_title));
        Screens.clickRow(a, 1);
        assertEquals("Quiet Lake", screens.service.getCurrentItem().title);
        assertEquals("Quiet Lake", text(a, R.id.track_title));

        // The playlist comes after the service is bound: the extra then plays only while it is stopped.
        extras.putInt("AutoPlayTrack", 0);
        start(extras);
        assertEquals("Quiet Lake", screens.service.getCurrentItem().title);
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        Audio174866 a = start(null);
        Screens.clickRow(a, 0);
        Screens.idleFor(2000);
        menu(a, R.id.stop);
        assertTrue(screens.service.isStopped());
        assertTrue(shown(a, R.id.play));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals("", text(a, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsMenuAndPreferences() throws Exception {
        Audio174866 a = start(null);
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), Screens.toast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), Screens.toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screens.service.getRepeatMode());

        a = start(null);
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
        menu(a, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screens.service.getRepeatMode());
        menu(a, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, screens.service.getPlaylistMode());
        assertEquals("SEQUENTIAL", a.getSharedPreferences(Audio174866.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareFromMenuAndContextMenu() throws Exception {
        Audio174866 a = start(null);
        menu(a, R.id.share);
        assertEquals("Listening to Audio", Screens.sharedText(a));
        Screens.clickRow(a, 3);
        menu(a, R.id.share);
        assertEquals("Listening to Forest Path http://localhost:8000/remote.mp3", Screens.sharedText(a));
        Screens.contextMenu(a, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Quiet Lake", Screens.sharedText(a));
    }

    /**
     * Opens the track info of a row and waits for its dialog. Robolectric's showDialog prepares a
     * managed dialog only when it creates it (Android prepares it on every show), so the one shown
     * before is removed first.
     */
    private static Dialog trackInfo(Audio174866 a, int position) throws InterruptedException {
        a.removeDialog(2);
        Screens.contextMenu(a, position, R.string.audio_context_menu_track_info);
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog d, int id) {
        TextView view = (TextView) d.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfBundledRemoteAndLiveTracks() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8000/remote.mp3",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        Audio174866 a = start(null);
        Dialog d = trackInfo(a, 0);
        assertEquals("Sunrise Waltz", field(d, R.id.title_text));
        assertNull(field(d, R.id.artist_text));
        assertEquals("A bundled track", field(d, R.id.description_text));

        d = trackInfo(a, 3);
        assertEquals("Forest Path", field(d, R.id.title_text));
        assertEquals("Band", field(d, R.id.artist_text));
        assertNull(field(d, R.id.shoutcast_text));

        d = trackInfo(a, 2);
        assertEquals("Coast Radio\n\nstream.mp3", field(d, R.id.title_text));
        assertTrue(field(d, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
    }

    @Test
    public void rotationKeepsStatusAndTrackInfo() throws Exception {
        ActivityController<Audio174866> controller = Screens.start(Audio174866.class, null);
        Screens.clickRow(listed(controller), 1);
        trackInfo(controller.get(), 0);
        controller.recreate();
        Audio174866 a = listed(controller);
        assertEquals("Quiet Lake", text(a, R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Sunrise Waltz", field(info, R.id.title_text));
    }
}
