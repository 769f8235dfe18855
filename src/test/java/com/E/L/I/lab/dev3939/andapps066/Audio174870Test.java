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

import android.app.Application;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio174870, the screen with an expandable playlist (a podcast feed), through its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio174870Test {
    @Rule
    public final Screens screens = new Screens("174870");
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private MediaServer server;
    private HttpServer failingPage;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        service = screens.service;
        for (String episode : new String[] {"episode1", "episode2"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/" + episode + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(Screens.TRACK_MS, 0));
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        if (failingPage != null) {
            failingPage.stop(0);
        }
    }

    private static PlaylistStatus status() {
        return Audio174870_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    /** Starts the screen; its manager works on its own thread: waits until the list shows and is saved. */
    private static ActivityController<Audio174870> launch(Bundle extras) throws InterruptedException {
        ActivityController<Audio174870> screen = Screens.start(Audio174870.class, extras);
        Screens.idleUntil(() -> rows(screen.get()) > 0 && status() == PlaylistStatus.SAVED);
        return screen;
    }

    private static Audio174870 start() throws InterruptedException {
        return launch(null).get();
    }

    private static int rows(Audio174870 a) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private static String rowTitle(Audio174870 a, int position) {
        return ((TextView) Screens.row(a, position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Opens a row's track info and waits for dialog 2; returns what its view {@code id} shows. */
    private static String trackInfo(Audio174870 a, int position, int id) throws InterruptedException {
        Screens.contextMenu(a, position, R.string.audio_context_menu_track_info);
        Screens.idleUntil(() -> a.showingTrackInfo);
        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        return shown;
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoadsRefreshExpandsAgain() throws Exception {
        Audio174870 a = start();
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("Audio174870_playlist.json").isFile());
        assertEquals(6, rows(a));
        assertEquals("Far Shore", rowTitle(a, 3));
        assertEquals("Episode 2", rowTitle(a, 5));
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));

        server.stop();
        server = null;
        a = start();
        assertEquals("the feed is down: the list comes from the saved file", "Episode 2", rowTitle(a, 5));

        server = Screens.startServer();
        Playlist loaded = Audio174870_PlaylistManager.getLoadedPlaylist();
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertEquals("com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        Screens.idleUntil(() -> Audio174870_PlaylistManager.getLoadedPlaylist() != loaded
                && Audio174870_PlaylistManager.getLoadedPlaylist().size() == 6 && status() == PlaylistStatus.SAVED);
        assertEquals(6, rows(a));
    }

    @Test
    public void playPausePlay() throws Exception {
        Audio174870 a = start();
        click(a, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Harbour Dawn", text(a, R.id.track_title));
        Screens.idleFor(3000);
        click(a, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(a, R.id.play));
        click(a, R.id.play);
        assertTrue(service.isPlaying());
        assertTrue("resumed", service.getCurrentPosition() >= 3000);
        assertTrue(shown(a, R.id.pause));
    }

    @Test
    public void nextAndPrevious() throws Exception {
        Audio174870 a = start();
        click(a, R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Harbour Dawn", text(a, R.id.track_title));
        click(a, R.id.next);
        assertEquals("Harbour Dusk", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals("Harbour Dawn", service.getCurrentItem().title);
        assertEquals("Harbour Dawn", text(a, R.id.track_title));
    }

    @Test
    public void tapARowAndAutoPlayTrack() throws Exception {
        Audio174870 a = start();
        Screens.clickRow(a, 4);
        assertTrue(service.isPlaying());
        assertEquals("http://localhost:8000/episode1.mp3", service.getCurrentItem().uri);
        menu(a, R.id.stop);

        Bundle extras = new Bundle();
        extras.putInt("AutoPlayTrack", 5);
        a = launch(extras).get();
        assertTrue(service.isPlaying());
        assertEquals("Episode 2", text(a, R.id.track_title));
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        Audio174870 a = start();
        click(a, R.id.play);
        menu(a, R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(a, R.id.play));
        assertEquals("0:00", text(a, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenu() throws Exception {
        Audio174870 a = start();
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), Screens.toast());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), Screens.toast());
        click(a, R.id.play);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        a = start();
        menu(a, R.id.repeat_mode_all);
        menu(a, R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeat_is_off), Screens.toast());
    }

    @Test
    public void shareFromMenuAndContextMenu() throws Exception {
        Audio174870 a = start();
        Screens.clickRow(a, 3);
        menu(a, R.id.share);
        assertEquals("Listening to Far Shore http://localhost:8000/remote.mp3", Screens.sharedText(a));
        Screens.contextMenu(a, 5, R.string.audio_context_menu_share);
        assertEquals("Listening to Episode 2 http://localhost:8000/episode2.mp3", Screens.sharedText(a));
    }

    @Test
    public void trackInfoOfTheStreamABundledTrackAndARemoteFile() throws Exception {
        Audio174870 a = start();
        String sep = System.getProperty("line.separator");
        assertEquals("Coast Radio" + sep + sep + "stream.mp3", trackInfo(a, 2, R.id.title_text));
        assertTrue(a.trackInfoShoutcast.startsWith(a.getString(R.string.metadata_status_online)));
        AssetFileDescriptor afd = a.getAssets().openFd("Audio174870/playlist_613904_57219_174870/track1.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8000/remote.mp3",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shore Songs");
        assertEquals("Harbour Band", trackInfo(a, 0, R.id.artist_text));
        assertEquals("Shore Songs", trackInfo(a, 3, R.id.album_text));
        assertEquals("", a.trackInfoShoutcast);
        assertFalse(a.showingTrackInfo);
    }

    @Test
    public void aStreamWhoseStatusPageFailsThenARestartWhileItOpens() throws Exception {
        ActivityController<Audio174870> controller = launch(null);
        Audio174870 a = controller.get();
        server.stop();
        server = null;
        AtomicInteger fetches = new AtomicInteger();
        failingPage = Screens.onPort8000(
                () -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0));
        failingPage.createContext("/", exchange -> {
            fetches.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        failingPage.start();

        assertEquals("the dialog still opens", "Coast Radio", trackInfo(a, 2, R.id.title_text));
        assertEquals("http://localhost:8000/stream", a.lastBadHtml);
        assertEquals("A live stream", trackInfo(a, 2, R.id.description_text));
        assertEquals("the page is not fetched again", 1, fetches.get());

        // Track info once more, and the screen is recreated before the known result is shown: the
        // progress dialog the system restores has nothing left to fetch.
        Screens.row(a, 2).performLongClick();
        Screens.idle();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(menu).performItemClick(0);
        controller.recreate();
        Screens.idle();
        assertEquals(a.getString(R.string.unable_to_get_track_info), Screens.toast());
        assertFalse(controller.get().showingTrackInfo);
    }

    @Test
    public void trackInfoOfASavedTrackThatIsNoLongerBundled() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio174870/playlist_613904_57219_174870";
        builder.ownerClassName = Audio174870.class.getName();
        new Playlist.PlaylistLoader(builder.addTracks(app, R.array.Audio174870_track_files, R.array.Audio174870_track_titles,
                R.array.Audio174870_track_descriptions, R.array.Audio174870_track_types).build())
                .save(app, "Audio174870_playlist.json");
        File saved = app.getFileStreamPath("Audio174870_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("track2.mp3", "gone.mp3").getBytes(StandardCharsets.UTF_8));
        Audio174870 a = start();
        assertEquals("Another bundled track", trackInfo(a, 1, R.id.description_text));
        assertEquals("Harbour Dusk", a.trackInfoTitle);
        assertNull(a.gettingTrackInfo);
    }

    @Test
    public void rotationKeepsStatusAndTrackInfo() throws Exception {
        ActivityController<Audio174870> controller = launch(null);
        Screens.clickRow(controller.get(), 4);
        Screens.contextMenu(controller.get(), 1, R.string.audio_context_menu_track_info);
        Screens.idleUntil(() -> controller.get().showingTrackInfo);
        controller.recreate();
        Screens.idleUntil(() -> rows(controller.get()) == 6);
        Audio174870 a = controller.get();
        assertEquals("Episode 1", text(a, R.id.track_title));
        assertTrue(a.showingTrackInfo);
        assertEquals("Harbour Dusk", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text))
                .getText().toString());
    }
}
