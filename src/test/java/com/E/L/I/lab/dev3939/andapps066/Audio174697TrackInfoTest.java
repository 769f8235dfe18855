package com.E.L.I.lab.dev3939.andapps066;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Issue 7 on Audio174697: a row's "Track info" runs the task for its item, then shows dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class Audio174697TrackInfoTest {
    @Rule
    public final Screens screens = new Screens("174697");

    private static Audio174697 start() {
        return Screens.start(Audio174697.class, null).get();
    }

    /** Each on a fresh screen: Robolectric prepares a managed dialog only when it creates it. */
    private static Dialog trackInfo(Audio174697 a, int position) throws InterruptedException {
        Screens.contextMenu(a, position, R.string.audio_context_menu_track_info);
        Screens.idleUntil(() -> a.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog d, int id) {
        TextView text = (TextView) d.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static void tag(DataSource source, int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(source, key, value);
    }

    @Test
    public void bundledTrackShowsItsTagsAndDescription() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio174697/playlist_613904_57219_174697/track2.mp3");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        tag(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dusk");
        tag(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tones");
        tag(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog d = trackInfo(start(), 1);
        assertEquals("Dusk", field(d, R.id.title_text));
        assertEquals("Tones", field(d, R.id.artist_text));
        assertNull(field(d, R.id.album_text));
        assertEquals("2024", field(d, R.id.year_text));
        assertEquals("Another bundled track", field(d, R.id.description_text));
        assertNull(field(d, R.id.shoutcast_text));
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        tag(DataSource.toDataSource("http://localhost:8000/remote.mp3", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Away");
        Dialog d = trackInfo(start(), 3);
        assertEquals("Remote Song", field(d, R.id.title_text));
        assertEquals("Far Away", field(d, R.id.album_text));
        assertEquals("A remote audio file", field(d, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        MediaServer server = Screens.startServer();
        try {
            Dialog d = trackInfo(start(), 2);
            String nl = System.getProperty("line.separator");
            assertEquals("Local Radio" + nl + nl + "stream.mp3", field(d, R.id.title_text));
            assertEquals("The stream is online" + nl + "Listeners: 0 (0 unique)" + nl + "Peak listeners: 0" + nl
                    + "Max listeners: 32" + nl + "Bitrate: 16 kbps", field(d, R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedStatusPageOpensWithTheTitleAndIsNotFetchedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer station = Screens.onPort8000(
                () -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0));
        station.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        station.start();
        try {
            Audio174697 a = start();
            AlertDialog d = (AlertDialog) trackInfo(a, 2);
            assertEquals("Local Radio", field(d, R.id.title_text));
            assertNull(field(d, R.id.shoutcast_text));
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.idle();
            assertFalse(a.showingTrackInfo);
            Screens.contextMenu(a, 2, R.string.audio_context_menu_track_info);
            assertTrue(a.showingTrackInfo);
            assertTrue(d.isShowing());
            assertEquals(1, requests.get());
        } finally {
            station.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() throws Exception {
        ServerSocket silent = Screens.onPort8000(() -> new ServerSocket(8000, 50, InetAddress.getLoopbackAddress()));
        silent.setSoTimeout(10000);
        Audio174697 a = start();
        Screens.contextMenu(a, 2, R.string.audio_context_menu_track_info);
        AsyncTask<?, ?, ?> task = a.pendingTask;
        try (Socket statusRequest = silent.accept()) {
            ShadowDialog.getLatestDialog().cancel();
            Screens.idle();
            silent.close(); // before the request's end, so HttpURLConnection's retry is refused at once
        }
        Screens.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertFalse(a.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
