package com.E.L.I.lab.dev3939.andapps066;

import static com.E.L.I.lab.dev3939.andapps066.Screens.click;
import static com.E.L.I.lab.dev3939.andapps066.Screens.menu;
import static com.E.L.I.lab.dev3939.andapps066.Screens.shown;
import static com.E.L.I.lab.dev3939.andapps066.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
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

import java.io.File;

/** Audio174712's jobs; its playlist ends in a podcast feed, so it comes through its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio174712Test {
    private static final String[] TITLES = {"Morning Bell", "River Road", "Valley Radio", "Garden Air", "Episode 1", "Episode 2"};
    @Rule
    public final Screens screens = new Screens("174712");
    private MediaServer server;

    @Before
    public void startServer() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    /** Starts the screen and waits until its playlist is listed. */
    private Audio174712 start(ActivityController<Audio174712> screen) throws InterruptedException {
        Audio174712 a = screen.get();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        Screens.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == TITLES.length);
        return a;
    }

    private Audio174712 start(Bundle extras) throws InterruptedException {
        return start(Screens.start(Audio174712.class, extras));
    }

    private static String rowTitle(Audio174712 a, int position) {
        return ((TextView) Screens.row(a, position).findViewById(R.id.row_title)).getText().toString();
    }

    private static File saved(Context c) {
        return new File(c.getFilesDir(), "Audio174712_playlist.json");
    }

    private static MenuItem refreshItem(Audio174712 a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** Opens the track info of the row at position and waits for its dialog. */
    private static Dialog trackInfo(Audio174712 a, int position) throws InterruptedException {
        Screens.contextMenu(a, position, R.string.audio_context_menu_track_info);
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog d, int id) {
        TextView view = (TextView) d.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithItsPlaylist() throws Exception {
        Audio174712 a = start((Bundle) null);
        for (int i = 0; i < TITLES.length; i++)
            assertEquals(TITLES[i], rowTitle(a, i));
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
    }

    @Test
    public void firstStartExpandsAndSavesNextLoadsRefreshExpands() throws Exception {
        Audio174712 a = start((Bundle) null);
        assertEquals("Episode 2", rowTitle(a, 5));
        Screens.idleUntil(() -> Audio174712_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        assertTrue(saved(a).isFile());

        // Without the feed server the next start can only have its episodes from the saved file.
        server.stop();
        Audio174712 b = start((Bundle) null);
        assertEquals("Episode 1", rowTitle(b, 4));

        server = Screens.startServer();
        Screens.idleUntil(() -> Audio174712_PlaylistManager.readStatus(b) == PlaylistStatus.SAVED);
        assertTrue(saved(b).delete());
        shadowOf(b).clickMenuItem(R.id.refresh);
        MenuItem refresh = refreshItem(b);
        assertTrue(refresh.isActionViewExpanded());
        Screens.idleUntil(() -> saved(b).isFile() && !refresh.isActionViewExpanded());
        assertEquals("Episode 2", rowTitle(b, 5));
    }

    @Test
    public void failedExpansionStopsTheSpinnerAndListsNothing() throws Exception {
        server.stop();
        server = null;
        Audio174712 a = Screens.start(Audio174712.class, null).get();
        Screens.idleUntil(() -> Audio174712_PlaylistManager.readStatus(a) == PlaylistStatus.ERROR_EXPANDING
                && !refreshItem(a).isActionViewExpanded());
        assertEquals(null, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter());
    }

    @Test
    public void playPausePlay() throws Exception {
        Audio174712 a = start((Bundle) null);
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        assertEquals("Morning Bell", text(a, R.id.track_title));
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
        Audio174712 a = start((Bundle) null);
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
        extras.putInt("AutoPlayTrack", 3);
        Audio174712 a = start(extras);
        assertTrue(screens.service.isPlaying());
        assertEquals("Garden Air", text(a, R.id.track_title));
        Screens.clickRow(a, 1);
        assertEquals("River Road", screens.service.getCurrentItem().title);
        assertEquals("River Road", text(a, R.id.track_title));
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        Audio174712 a = start((Bundle) null);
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
        Audio174712 a = start((Bundle) null);
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), Screens.toast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), Screens.toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screens.service.getRepeatMode());

        a = start((Bundle) null);
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
        menu(a, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screens.service.getRepeatMode());
        menu(a, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, screens.service.getPlaylistMode());
        assertEquals("SEQUENTIAL", a.getSharedPreferences("com.E.L.I.lab.dev3939.andapps066.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareFromMenuAndContextMenu() throws Exception {
        Audio174712 a = start((Bundle) null);
        menu(a, R.id.share);
        assertEquals("Listening to Audio", Screens.sharedText(a));
        Screens.clickRow(a, 3);
        menu(a, R.id.share);
        assertEquals("Listening to Garden Air http://localhost:8000/remote.mp3", Screens.sharedText(a));
        Screens.contextMenu(a, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to River Road", Screens.sharedText(a));
    }

    /** Each on a fresh start: Robolectric prepares a managed dialog only when it first creates it. */
    @Test
    public void trackInfoOfBundledRemoteAndLiveTracks() throws Exception {
        Dialog d = trackInfo(start((Bundle) null), 0);
        assertEquals("Morning Bell", field(d, R.id.title_text));
        assertEquals("A bundled track", field(d, R.id.description_text));
        assertEquals(null, field(d, R.id.shoutcast_text));

        d = trackInfo(start((Bundle) null), 3);
        assertEquals("Garden Air", field(d, R.id.title_text));
        assertEquals("A remote audio file", field(d, R.id.description_text));

        Audio174712 a = start((Bundle) null);
        d = trackInfo(a, 2);
        assertEquals("Valley Radio\n\nstream.mp3", field(d, R.id.title_text));
        assertTrue(field(d, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
    }

    @Test
    public void rotationKeepsStatusAndTrackInfo() throws Exception {
        ActivityController<Audio174712> screen = Screens.start(Audio174712.class, null);
        Screens.clickRow(start(screen), 1);
        Dialog before = trackInfo(screen.get(), 0);
        screen.recreate();
        Audio174712 a = start(screen);
        assertEquals("River Road", text(a, R.id.track_title));
        // After a rotation the platform shows the managed dialog again; Robolectric's ShadowActivity does not.
        a.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotSame(before, info);
        assertEquals("Morning Bell", field(info, R.id.title_text));
        assertEquals("A bundled track", field(info, R.id.description_text));
    }
}
