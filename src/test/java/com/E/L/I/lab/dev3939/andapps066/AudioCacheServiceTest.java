/*
 * Robolectric tests of AudioCacheService, driven through start-command intents whose action and
 * extra names are built from PKG, and through the service object reached via its binder. A local
 * receiver records every cache broadcast in received, and find and await look them up by action
 * suffix. waitUntil keeps running any services the app queued, idles the main looper and polls a
 * condition for up to ten seconds, because downloads, saves and loads finish in the background.
 * The media server is shared by the whole class. Every service controller made during a test is
 * destroyed afterwards.
 */
package com.E.L.I.lab.dev3939.andapps066;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The cache service's jobs, run through its intents and binder against the stand-in media server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Ends with a dot so that action and extra names can be appended directly.
     */
    private static final String PKG = "com.E.L.I.lab.dev3939.andapps066.";
    private static final String REMOTE = "http://localhost:8000/remote.mp3";
    /**
     * Static so that one server runs for all tests in the class and stops after the last.
     */
    private static MediaServer server;

    private Application app;
    /**
     * Kept in arrival order. Tests clear it before an action so that find sees only the broadcasts
     * that action caused.
     */
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * One controller per service class name, so later start intents reach the same instance, as
     * Android does.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private ServiceController<AudioCacheService> cache;
    /**
     * Incremented for every startCommand, so each command in a test gets a new id across all
     * services.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = Screens.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mounted external storage is needed for downloads to land in the external cache folder
        // checked below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As the app's base activity does.
        NetworkState.init(app);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(PKG + "AudioCache.broadcast." + action);
        }
        // Without CATEGORY_DEFAULT, a broadcast carrying that category would not match, since a
        // filter rejects any intent category it does not list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering stops later tests' broadcasts from reaching this instance's list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> c : controllers) c.destroy();
    }

    /** Starts a new AudioCacheService with its START action and binds to it. */
    @SuppressWarnings("unchecked")
    private AudioCacheService startCache() {
        Intent start = new Intent(PKG + "AudioCache.action.START");
        // Each call builds a new service, and send later targets this newest controller.
        cache = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, ++startId);
        controllers.add(cache);
        // The binder is cast to AudioBinder, and its serviceRef gives the live service whose
        // methods the tests call directly.
        return ((AudioBinder<AudioCacheService>) cache.get().onBind(start)).serviceRef.get();
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent(PKG + "AudioCache.action." + action);
        // A null extra sends the bare action, as the SAVE_CACHE calls below do.
        if (extra != null) intent.putExtra(PKG + "extra." + extra, value);
        cache.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the services the app started, in order, each class in one instance as Android does. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // getNextStartedService removes each queued intent, so the loop ends once the queue is
        // empty.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            ServiceController<?> c = running.get(name);
            if (c == null) {
                // A new controller is created only for a class not yet in running.
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                running.put(name, c);
                controllers.add(c);
            }
            c.withIntent(next).startCommand(0, ++startId);
        }
    }

    /** Runs started services and the main looper until done. */
    private void waitUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Services run before idling because a queued service may broadcast or start further
            // services that the idle then delivers.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // On timeout, the failure message lists every broadcast received so far.
            assertTrue("timed out; received " + received, System.currentTimeMillis() < end);
            // The short sleep lets background download and save threads make progress between
            // polls.
            Thread.sleep(10);
        }
    }

    private Intent find(String action) {
        // Returns the first match in arrival order, so a stale broadcast wins unless received was
        // cleared.
        for (Intent intent : received) if (intent.getAction().equals(PKG + "AudioCache.broadcast." + action)) return intent;
        return null;
    }

    private Intent await(String action) throws Exception {
        waitUntil(() -> find(action) != null);
        return find(action);
    }

    private AudioCacheMap readCacheFile(String fileName) throws IOException {
        // Reads a map file from the app's private files folder and parses it with readFrom; the
        // stream closes even when parsing fails.
        try (InputStream in = app.openFileInput(fileName)) {
            return AudioCacheMap.readFrom(in);
        }
    }

    private File download(AudioCacheService service, String uri) throws Exception {
        send("DOWNLOAD", "FROM_URI", uri);
        // Returns at the first DOWNLOADED in received; callers must clear the list if they need a
        // later one.
        await("DOWNLOADED");
        return new File(service.getFilePath(uri));
    }

    @Test
    public void downloadPutsTheTrackInTheCacheFolder() throws Exception {
        AudioCacheService service = startCache();
        send("DOWNLOAD", "FROM_URI", REMOTE);
        String path = await("DOWNLOADED").getStringExtra(PKG + "extra.TO_PATH");
        assertNotNull(find("DOWNLOADING"));
        File file = new File(path);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.E.L.I.lab.dev3939.andapps066/files/AudioCache"),
                file.getParentFile());
        // The downloaded size must equal the file under stubs/media, which shows the whole body
        // was written.
        assertEquals(new File("stubs/media/remote.mp3").length(), file.length());
        assertTrue(service.isCached(REMOTE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(REMOTE).state);
        // The path in the broadcast must match the one the service derives from the item's stored
        // file name.
        assertEquals(path, service.getCachePath(service.getItem(REMOTE).fileName));
    }

    @Test
    public void secondDownloadIsAlreadyInCache() throws Exception {
        AudioCacheService service = startCache();
        download(service, REMOTE);
        received.clear();
        send("DOWNLOAD", "FROM_URI", REMOTE);
        // Only the looper is idled: a cached track must answer at once, with no service queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, service.getItem(REMOTE).state);
        // The duplicate request must also leave the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAndMissingFilesAreErrors() throws Exception {
        AudioCacheService service = startCache();
        // Both an HTML page and a missing file must end in ERROR and leave neither a final file
        // nor a .part file.
        for (String uri : new String[] {"http://localhost:8000/7.html", "http://localhost:8000/missing.mp3"}) {
            received.clear();
            send("DOWNLOAD", "FROM_URI", uri);
            await("ERROR");
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(new File(service.getFilePath(uri) + ".part").exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService service = startCache();
        String stream = "http://localhost:8000/stream";
        send("DOWNLOAD", "FROM_URI", stream);
        // The cancel is sent only once DOWNLOADING has arrived, so it hits a download that is
        // already running.
        await("DOWNLOADING");
        service.cancelDownload(stream);
        waitUntil(() -> service.getItem(stream).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getFilePath(stream) + ".part").exists());
        assertNull(find("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = startCache();
        File file = download(service, REMOTE);
        send("DELETE", "FROM_URI", REMOTE);
        assertEquals(file.getPath(), await("DELETED").getStringExtra(PKG + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(REMOTE));
    }

    /** A service of an earlier process downloads REMOTE (progress 1234) and saves its cache to {@code file}. */
    private void savedByAnEarlierProcess(String file) throws Exception {
        AudioCacheService first = startCache();
        first.switchCache(file);
        // switchCache to a file that does not exist broadcasts ERROR, which is awaited so it is
        // not mistaken for a later result.
        await("ERROR"); // the file does not exist yet
        download(first, REMOTE);
        // A distinctive progress value, so the reload can show that the saved fields came back.
        first.setProgress2(REMOTE, 1234);
        received.clear();
        send("SAVE_CACHE", "FILENAME", file);
        await("SAVED");
        // Destroying the first service before clearing the table leaves only the file to carry its
        // state.
        cache.destroy();
        // A new process starts with an empty table of maps.
        AudioCacheService.putCacheMap(file, null);
    }

    @Test
    public void savedCacheComesBackInANewService() throws Exception {
        savedByAnEarlierProcess("saved.dat");
        AudioCacheService second = startCache();
        second.switchCache("saved.dat");
        // The switch itself loads the file. The explicit LOAD_CACHE that follows must also answer
        // with LOADED.
        await("LOADED");
        received.clear();
        send("LOAD_CACHE", "FILENAME", "saved.dat");
        await("LOADED");
        CacheItem item = second.getItem(REMOTE);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(1234, item.progress);
        assertTrue(new File(second.getFilePath(REMOTE)).exists());
    }

    @Test
    public void mergeAndDeleteMovesTheOldFileIntoTheNewOne() throws Exception {
        savedByAnEarlierProcess("old.dat");
        AudioCacheService second = startCache();
        second.switchCache("new.dat");
        second.mergeAndDelete("old.dat");
        // Cleared before awaiting, so only a LOADED caused by the merge counts.
        received.clear();
        await("LOADED");
        assertTrue(second.isCached(REMOTE));
        received.clear();
        send("SAVE_CACHE", null, null);
        assertEquals("new.dat", await("SAVED").getStringExtra(PKG + "extra.FILENAME"));
        assertTrue(readCacheFile("new.dat").isCached(REMOTE));
        // The old file is deleted in the background, hence the wait rather than a direct check.
        waitUntil(() -> !app.getFileStreamPath("old.dat").exists());
        // The merged file is marked not found: merging it again starts no loader.
        second.mergeAndDelete("old.dat");
        // No service may be queued by the second merge.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService service = startCache();
        service.switchCache("first.dat");
        await("ERROR"); // first.dat does not exist yet
        send("DOWNLOAD", "FROM_URI", REMOTE);
        // The switch happens while REMOTE is still downloading, so the result must go to
        // first.dat, not second.dat.
        service.switchCache("second.dat");
        assertEquals(REMOTE, await("DOWNLOADED").getStringExtra(PKG + "extra.FROM_URI"));
        // The finished download is recorded through the AudioCacheUpdater service, which waitUntil
        // has run.
        assertNotNull(running.get(PKG + "AudioCacheUpdater"));
        AudioCacheMap first = readCacheFile("first.dat");
        assertTrue(first.isCached(REMOTE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(REMOTE));
        // After the switch, the service's current map no longer holds REMOTE.
        assertFalse(service.isTracked(REMOTE));
    }

    @Test
    public void theFirstSwitchKeepsTheEntriesAlreadyMade() throws Exception {
        AudioCacheService service = startCache();
        download(service, REMOTE);
        service.switchCache("kept.dat");
        await("ERROR"); // kept.dat does not exist yet
        // The entry made before any file was chosen survives the first switch, even though that
        // switch failed to load.
        assertTrue(service.isCached(REMOTE));
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedAgain() throws Exception {
        AudioCacheService service = startCache();
        service.switchCache("saving.dat");
        await("ERROR"); // saving.dat does not exist yet
        send("SAVE_CACHE", null, null);
        // Sleeping 2 ms dates the change after the save began, so that save cannot count as
        // covering it.
        Thread.sleep(2); // the change comes a millisecond after the save started
        service.setItemStatus(REMOTE, CacheItem.CacheState.READY);
        await("SAVED");
        // Destroying with a change still unsaved must queue a service to save it.
        cache.destroy(); // hands unsaved changes to the saver
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutANetworkNothingIsQueued() throws Exception {
        AudioCacheService service = startCache();
        // A null active network means no connection, so downloadFile returns false before tracking
        // or queueing anything.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(REMOTE));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.isTracked(REMOTE));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeKeepsOwnEntriesAndDeletesTheFileOfAReplacedOne() throws Exception {
        // A map built with a null argument, whose directory still resolves to a folder for the
        // orphan file.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        File orphan = new File(map.getDirectory(), "old_remote.mp3");
        orphan.getParentFile().mkdirs();
        new FileOutputStream(orphan).close();
        // The incoming REMOTE entry in state ERROR names old_remote.mp3; k2 is a new cached entry
        // with progress 7.
        String json = "{\"items\":[{\"key\":\"" + REMOTE + "\",\"fileName\":\"old_remote.mp3\",\"state\":\"ERROR\"},"
                + "{\"key\":\"k2\",\"fileName\":\"k2.mp3\",\"cached\":true,\"state\":\"READY\",\"progress\":7}]}";
        List<String> deleted = new ArrayList<>();
        // Records each file deletion as key, path and success so the test can check exactly which
        // file the merge removed.
        map.mapListener = (key, path, success) -> deleted.add(key + " " + path + " " + success);
        map.mergeFrom(AudioCacheMap.readFrom(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState(REMOTE));
        assertTrue(map.isCached("k2"));
        assertEquals(7, map.getItem("k2").progress);
        assertFalse(orphan.exists());
        // The map's own DOWNLOADED entry wins over the incoming ERROR one. The replaced entry's
        // file is deleted and reported once, and k2 is added whole.
        assertEquals(List.of(REMOTE + " " + orphan.getPath() + " true"), deleted);
    }
}
