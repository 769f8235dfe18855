/*
 * Robolectric tests that drive the "Track info" context-menu action on the Audio174697 screen and
 * check the dialog it ends with, for a bundled asset, a remote file and a live stream. Tags are
 * faked by registering values on ShadowMediaMetadataRetriever before the activity starts. The
 * stream cases swap the Screens rule's server for a 404 server or a socket that never answers.
 * These cover the failed status fetch, its reuse, and cancelling the task while its request is
 * still open.
 */
package com.E.L.I.lab.dev3939.andapps066;

import static com.E.L.I.lab.dev3939.andapps066.Screens.info;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Issue 7 on Audio174697: a row's "Track info" runs the task for its item, then shows dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class Audio174697TrackInfoTest {
    /**
     * Shared fixture for every test; the two stream tests call its stopServer so their own local
     * server can take over the station address.
     */
    @Rule
    public final Screens screens = new Screens("174697");

    /**
     * Starts a fresh activity with no launch extras and returns the activity instance rather than
     * its controller.
     */
    private static Audio174697 start() {
        return Screens.start(Audio174697.class, null).get();
    }

    @Test
    public void bundledTrackShowsItsTagsAndDescription() throws Exception {
        // Metadata is keyed by this DataSource, so it must be registered before start() for the
        // retriever shadow to return it; no album is registered, which is why album_text is
        // expected to be null.
        DataSource asset = Screens.asset("174697", "track2.mp3");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dusk");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog d = Screens.trackInfo(start(), 1);
        assertEquals("Dusk", info(d, R.id.title_text));
        assertEquals("Tones", info(d, R.id.artist_text));
        assertNull(info(d, R.id.album_text));
        assertEquals("2024", info(d, R.id.year_text));
        assertEquals("Another bundled track", info(d, R.id.description_text));
        assertNull(info(d, R.id.shoutcast_text));
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        // The key is rebuilt from the row's URL with an empty header map; only the album tag is
        // registered, yet the title assertion still expects "Remote Song".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8000/remote.mp3",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Away");
        Dialog d = Screens.trackInfo(start(), 3);
        assertEquals("Remote Song", info(d, R.id.title_text));
        assertEquals("Far Away", info(d, R.id.album_text));
        assertEquals("A remote audio file", info(d, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        Dialog d = Screens.trackInfo(start(), 2);
        // Expected texts are built with the platform line separator so they match however the code
        // joins its lines.
        String nl = System.getProperty("line.separator");
        // For the stream row the title field holds the station name, a blank line, then the
        // stream's file name.
        assertEquals("Local Radio" + nl + nl + "stream.mp3", info(d, R.id.title_text));
        assertEquals("The stream is online" + nl + "Listeners: 0 (0 unique)" + nl + "Peak listeners: 0" + nl
                + "Max listeners: 32" + nl + "Bitrate: 16 kbps", info(d, R.id.shoutcast_text));
    }

    @Test
    public void failedStatusPageOpensWithTheTitleAndIsNotFetchedAgain() throws Exception {
        // Frees the rule's server so the notFound server answers the status request and counts
        // each hit in requests.
        screens.stopServer();
        AtomicInteger requests = new AtomicInteger();
        HttpServer station = Screens.notFound(requests);
        try {
            Audio174697 a = start();
            Dialog d = Screens.trackInfo(a, 2);
            assertEquals("Local Radio", info(d, R.id.title_text));
            assertNull(info(d, R.id.shoutcast_text));
            // button1 is the dialog's positive button; idling afterwards lets the dismissal reach
            // the activity's showingTrackInfo flag.
            d.findViewById(android.R.id.button1).performClick();
            Screens.idle();
            assertFalse(a.showingTrackInfo);
            // Asking again for row 2 must hand back the very same Dialog, and the counter staying
            // at 1 shows the failed page was not requested a second time.
            assertSame(d, Screens.trackInfo(a, 2));
            assertEquals(1, requests.get());
        } finally {
            station.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() throws Exception {
        screens.stopServer();
        // The silent socket accepts connections but never replies, so the task stays blocked on
        // its status request.
        ServerSocket silent = Screens.silent();
        Audio174697 a = start();
        Screens.contextMenu(a, 2, R.string.audio_context_menu_track_info);
        // The task reference is taken right after the menu action, while the progress dialog is
        // still up.
        AsyncTask<?, ?, ?> task = a.pendingTask;
        // accept() blocks until the task's request has actually connected, so the cancel below
        // happens while the request is in flight.
        try (Socket statusRequest = silent.accept()) {
            ShadowDialog.getLatestDialog().cancel();
            Screens.idle();
            silent.close(); // before the request's end, so HttpURLConnection's retry is refused at once
        }
        // Waits on the task itself, since cancelling only requests a stop and the blocked request
        // must end first.
        Screens.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertFalse(a.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
