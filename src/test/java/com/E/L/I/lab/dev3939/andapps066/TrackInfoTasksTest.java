/*
 * Tests three AsyncTasks that look up track info: MetadataFetchTask reads a station's Shoutcast
 * status page, AssetMetadataTask reads the tags of a file through an AssetFileDescriptor, and
 * CacheDownloadTask reads the tags of a remote file. Each test executes a task, and finish then
 * blocks on its result and idles the main looper, so the listener has been called before the
 * assertions run. Two servers run for each test: the port 8000 media server, and an HttpServer on
 * a free port whose /7.html answer the test sets through station. Tags come from
 * ShadowMediaMetadataRetriever, keyed by the data source the task opens.
 */
package com.E.L.I.lab.dev3939.andapps066;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks: the live stream's status page and the tags of bundled and remote files. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private MediaServer media;
    private HttpServer page;
    /**
     * Volatile because the server's handler thread reads these while the test thread writes them
     * in station.
     */
    private volatile int pageCode;
    private volatile String pageType;
    private volatile String pageBody;

    @Before
    public void startServers() throws Exception {
        media = Screens.startServer();
        // A station whose status page each test sets, for the pages the stand-in never sends.
        page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The tasks are given .../live, yet the first test parses this page, so the status request
        // goes to /7.html on the stream's host and port.
        page.createContext("/7.html", exchange -> {
            byte[] body = pageBody.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", pageType);
            exchange.sendResponseHeaders(pageCode, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
    }

    @After
    public void stopServers() {
        media.stop();
        page.stop(0);
    }

    /**
     * Records each callback as one string: metadata as its seven fields in status-page order, the
     * shared ShoutcastMetadata.empty() (compared by identity) as "empty", and errors as the code,
     * a space, then the string passed, which the tests expect to be the stream uri.
     */
    private static MetadataFetchTask.TrackListener recorder(final List<String> told) {
        return new MetadataFetchTask.TrackListener() {
            @Override
            public void onMetadata(ShoutcastMetadata m) {
                told.add(m == ShoutcastMetadata.empty() ? "empty" : m.currentListeners + "," + m.status + ","
                        + m.peakListeners + "," + m.maxListeners + "," + m.uniqueListeners + "," + m.bitrate + ","
                        + m.getSongTitle());
            }

            @Override
            public void onError(String html, int code) {
                told.add(code + " " + html);
            }
        };
    }

    /**
     * get waits up to 30 s for doInBackground and throws on timeout; idling afterwards runs the
     * result delivery posted to the main looper.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the listener of one fetch of {@code uri} is told. */
    private static List<String> fetch(String uri) throws Exception {
        List<String> told = new ArrayList<>();
        MetadataFetchTask task = new MetadataFetchTask(recorder(told));
        task.execute(uri);
        finish(task);
        return told;
    }

    /**
     * Sets the answer for every later page request until changed, and returns the stream uri on
     * that server.
     */
    private String station(int code, String type, String body) {
        pageCode = code;
        pageType = type;
        pageBody = body;
        return "http://localhost:" + page.getAddress().getPort() + "/live";
    }

    @Test
    public void statusPageIsParsedIntoItsSevenFields() throws Exception {
        // No client has opened /stream, so current, peak and unique listeners are 0; max 32 and
        // bitrate 16 come from the media server's constants.
        assertEquals(Arrays.asList("0,1,0,32,0,16,stream.mp3"), fetch("http://localhost:8000/stream"));
        String live = station(200, "text/html", "<html><body>3,1,7,50,5,128, AC/DC, Live &amp; Loud &lt;2&gt; "
                + "</body></html>");
        // Tags are stripped, entities decoded and the title trimmed; commas after the sixth field
        // stay in the title, so " AC/DC, Live &amp; Loud &lt;2&gt; " becomes "AC/DC, Live & Loud
        // <2>".
        assertEquals(Arrays.asList("3,1,7,50,5,128,AC/DC, Live & Loud <2>"), fetch(live));
    }

    @Test
    public void failuresReportTheCodeAndTheStreamUriThenEmptyMetadata() throws Exception {
        String live = station(200, "text/html", "<html><body>Not a status page</body></html>");
        // -1 for an answer that isn't a valid status: no fields here, then a non-HTML type, then
        // the non-numeric field "one".
        assertEquals(Arrays.asList("-1 " + live, "empty"), fetch(live));
        live = station(200, "audio/mpeg", "1,1,1,1,1,1,x");
        assertEquals(Arrays.asList("-1 " + live, "empty"), fetch(live));
        live = station(200, "text/html", "1,1,one,1,1,128,Song");
        assertEquals(Arrays.asList("-1 " + live, "empty"), fetch(live));
        live = station(404, "text/html", "Not found");
        // -3 for a 404, for a non-http scheme and for a uri with no scheme; each failure is
        // followed by "empty".
        assertEquals(Arrays.asList("-3 " + live, "empty"), fetch(live));
        assertEquals(Arrays.asList("-3 ftp://localhost/stream", "empty"), fetch("ftp://localhost/stream"));
        assertEquals(Arrays.asList("-3 stream", "empty"), fetch("stream"));
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            // Closing the socket frees the port, so nothing listens there and the connection is
            // refused, giving -2.
            closed = socket.getLocalPort();
        }
        String refused = "http://localhost:" + closed + "/stream";
        assertEquals(Arrays.asList("-2 " + refused, "empty"), fetch(refused));
    }

    @Test
    public void nothingIsDeliveredAfterCancel() throws Exception {
        List<String> told = new ArrayList<>();
        new MetadataFetchTask(recorder(told)).execute("http://localhost:8000/stream").cancel(true);
        // The next task runs after the cancelled one on the same serial executor.
        assertEquals(Arrays.asList("-3 stream", "empty"), fetch("stream"));
        // Checked after the next fetch's finish has idled the main looper, so any callback the
        // cancelled task posted would already be here.
        assertEquals(Arrays.asList(), told);
    }

    @Test
    public void assetTaskReadsTheTagsAndClosesTheDescriptor() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        // The descriptor covers 32 bytes from offset 8 of a 64-byte file; the DataSource built
        // from the same descriptor, offset and length is the key the shadow matches, so the task
        // must read exactly that region.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 8, 32);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 8, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final TrackInfo[] info = new TrackInfo[1];
        AssetMetadataTask task = new AssetMetadataTask(i -> info[0] = i);
        task.execute(afd);
        finish(task);
        // Album was never registered and comes back as an empty string, not null.
        assertEquals(Arrays.asList("Tone", "Band", "", "1999"),
                Arrays.asList(info[0].title, info[0].artist, info[0].album, info[0].year));
        // The task closed the descriptor it was given.
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void remoteTaskReadsTheTagsOrGivesNullWithoutThem() throws Exception {
        String url = "http://localhost:8000/remote.mp3";
        // Registered under the url with an empty header map; the task's lookup must use that same
        // form of data source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        final List<TrackInfo> infos = new ArrayList<>();
        for (String uri : new String[] {url, "http://localhost:8000/episode1.mp3"}) {
            CacheDownloadTask task = new CacheDownloadTask(infos::add);
            task.execute(uri);
            finish(task);
        }
        assertEquals(Arrays.asList("", "", "Tones", ""),
                Arrays.asList(infos.get(0).title, infos.get(0).artist, infos.get(0).album, infos.get(0).year));
        // episode1.mp3 has no registered tags, so the listener gets null instead of a TrackInfo of
        // empty strings.
        assertNull(infos.get(1));
    }
}
