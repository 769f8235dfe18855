/*
 * Drives each screen's playlist manager service with the SAVE, LOAD, EXPAND and CANCEL intents its
 * screen sends. Managers are reached only by class name and reflection. send builds the
 * screen-specific action and packs the extras; on a manager's first use it registers a receiver
 * for that manager's five broadcasts and creates a controller, which is kept for later commands
 * and destroyed after the test. next polls the shared queue while idling the main looper, so jobs
 * finishing off the main thread can be awaited; it keeps the broadcast in last for lastStatus.
 * Manager state is set and read through static methods that callStatic finds by signature.
 */
package com.E.L.I.lab.dev3939.andapps066;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The playlist managers' jobs, each started with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String PKG = "com.E.L.I.lab.dev3939.andapps066.";
    /**
     * Each number maps to a manager class Audio<n>_PlaylistManager and an owner screen Audio<n>.
     */
    static final String[] SCREENS = {"174697", "174703", "174710", "174711", "174712", "174866", "174868", "174870", "174877"};
    static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts arrive here from the receivers, and next takes them out with a timed poll.
     */
    private final LinkedBlockingQueue<Intent> broadcasts = new LinkedBlockingQueue<>();
    /**
     * One controller per screen, created on the first send to it.
     */
    private final Map<String, ServiceController<? extends Service>> managers = new HashMap<>();
    /**
     * Incremented before each command, so every start gets a new id.
     */
    private int startId;
    private Intent last;

    @After
    public void stopManagers() {
        for (ServiceController<? extends Service> c : managers.values())
            c.destroy();
    }

    static Class<?> manager(String n) throws ClassNotFoundException {
        return Class.forName(PKG + "Audio" + n + "_PlaylistManager");
    }

    /** Calls the manager's static method that takes argTypes and returns the given type. */
    static Object callStatic(String n, Class<?> returns, Class<?>[] argTypes, Object... args) throws Exception {
        // Methods are matched by being static with an exact return type and exact parameter types;
        // the name is ignored. If two methods of a manager shared a signature, which one runs
        // would depend on reflection order.
        for (Method m : manager(n).getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && java.util.Arrays.equals(m.getParameterTypes(), argTypes)) {
                // Lets non-public methods be invoked.
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new AssertionError("no such method in " + n);
    }

    /** What the screen does before SAVE or EXPAND: hand the manager its playlist. */
    static void setPlaylist(String n, Playlist p) throws Exception {
        callStatic(n, void.class, new Class<?>[] {Playlist.class}, p);
    }

    static Playlist getPlaylist(String n) throws Exception {
        return (Playlist) callStatic(n, Playlist.class, new Class<?>[0]);
    }

    PlaylistStatus status(String n) throws Exception {
        // The parameter type must be exactly ContextWrapper to match. The application is passed as
        // the argument.
        return (PlaylistStatus) callStatic(n, PlaylistStatus.class, new Class<?>[] {ContextWrapper.class}, app);
    }

    /** The screen's builder, as in Audio174697.startPlaylistExpand and its load fallback (with 697's tracks). */
    Playlist build(String n, boolean withTracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio" + n + "/playlist_613904_57219_" + n;
        // Without tracks the list is empty, which is what EXPAND starts from.
        if (withTracks)
            builder.addTracks(app, R.array.Audio174697_track_files, R.array.Audio174697_track_titles,
                              R.array.Audio174697_track_descriptions, R.array.Audio174697_track_types);
        builder.ownerClassName = PKG + "Audio" + n;
        return builder.build();
    }

    /** Starts manager n with action and extras (name, value pairs), as its screen does. */
    @SuppressWarnings("unchecked")
    void send(String n, String action, Object... extras) throws Exception {
        Intent intent = new Intent(PKG + "Audio" + n + ".PlaylistManager.action." + action, null, app, manager(n));
        // Extras come as alternating name and value, so an odd count overruns the array. Long
        // covers the max age, Integer the resource ids, and any other value is cast to Boolean.
        // Extra names share one prefix across screens, while actions carry the screen number.
        for (int i = 0; i < extras.length; i += 2) {
            String key = PKG + "PlaylistManager.extra." + extras[i];
            Object value = extras[i + 1];
            if (value instanceof String) intent.putExtra(key, (String) value);
            else if (value instanceof Long) intent.putExtra(key, (Long) value);
            else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else intent.putExtra(key, (Boolean) value);
        }
        ServiceController<? extends Service> c = managers.get(n);
        // The receiver is registered before the service exists, so a broadcast from its first
        // command is not missed.
        if (c == null) {
            IntentFilter filter = new IntentFilter();
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(PKG + "Audio" + n + ".PlaylistManager.broadcast." + b);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    broadcasts.add(i);
                }
            }, filter);
            c = Robolectric.buildService((Class<? extends Service>) manager(n), intent).create();
            managers.put(n, c);
        }
        c.withIntent(intent).startCommand(0, ++startId);
    }

    /** The next broadcast's name (the action's last part); the main looper runs while waiting. */
    String next() throws InterruptedException {
        // Up to 1000 polls of 10 ms each, roughly ten seconds in total. Each round first idles the
        // main looper so results posted there can be broadcast. For example, an action ending in
        // ".broadcast.PLAYLIST_SAVED" yields "PLAYLIST_SAVED".
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent b = broadcasts.poll(10, TimeUnit.MILLISECONDS);
            if (b != null) {
                last = b;
                return b.getAction().substring(b.getAction().lastIndexOf('.') + 1);
            }
        }
        throw new AssertionError("no broadcast");
    }

    String lastStatus() {
        // Reads the STATUS string from the broadcast next() returned last. It fails if next() has
        // not been called yet.
        return last.getStringExtra(PKG + "PlaylistManager.extra.STATUS");
    }

    @Test
    public void everyManagerSavesThenLoadsItsPlaylist() throws Exception {
        for (String n : SCREENS) {
            Playlist saved = build(n, true);
            // Row 2 of the 697 arrays is the "Local Radio" stream, which the checks after loading
            // expect.
            saved.setCurrentIndex(2);
            setPlaylist(n, saved);
            send(n, "SAVE", "FILENAME", "Audio" + n + "_playlist.json");
            assertEquals(n, "PLAYLIST_SAVED", next());
            assertEquals(n, PlaylistStatus.SAVED, status(n));

            // Clears the manager's list so that the loaded one can only have come from the file.
            setPlaylist(n, null);
            send(n, "LOAD", "FILENAME", "Audio" + n + "_playlist.json", "MAX_AGE_MILLISECS", DAY);
            assertEquals(n, "PLAYLIST_LOADED", next());
            // The file was saved moments earlier, well within the one-day maximum age.
            assertEquals(n, PlaylistStatus.FRESH, status(n));
            Playlist loaded = getPlaylist(n);
            assertNotSame(saved, loaded);
            assertTrue(n, loaded.hasSameOrder(saved));
            assertEquals(saved.folder, loaded.folder);
            assertEquals(2, loaded.getCurrentIndex());
            assertEquals("Local Radio", loaded.getCurrentItem().title);
            assertEquals(TrackType.STREAM, loaded.getCurrentItem().type);
        }
    }

    @Test
    public void loadOfMissingOrStaleFileIsNotLoaded() throws Exception {
        String n = "174697", file = "Audio174697_playlist.json";
        // Nothing has written this file in this test yet, hence NOT_FOUND.
        send(n, "LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", DAY);
        assertEquals("PLAYLIST_NOT_LOADED", next());
        assertEquals("NOT_FOUND", lastStatus());

        setPlaylist(n, build(n, true));
        send(n, "SAVE", "FILENAME", file);
        assertEquals("PLAYLIST_SAVED", next());
        // The file was saved two days ago.
        JSONObject json = new JSONObject(new Scanner(app.openFileInput(file), "UTF-8").useDelimiter("\\A").next());
        json.put("timestamp", System.currentTimeMillis() - 2 * DAY);
        try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        send(n, "LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", DAY);
        assertEquals("PLAYLIST_NOT_LOADED", next());
        assertEquals("STALE", lastStatus());
        assertEquals(PlaylistStatus.STALE, status(n));
    }

    @Test
    public void loadOfAFileThatCannotBeParsedIsAnError() throws Exception {
        for (String n : SCREENS) {
            String file = "Audio" + n + "_playlist.json";
            // Every manager must report an unreadable file as ERROR_LOADING in both the broadcast
            // and its status.
            app.openFileOutput(file, Context.MODE_PRIVATE).close(); // a save cut short: an empty file
            send(n, "LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", DAY);
            assertEquals(n, "PLAYLIST_NOT_LOADED", next());
            assertEquals(n, "ERROR_LOADING", lastStatus());
            assertEquals(n, PlaylistStatus.ERROR_LOADING, status(n));
        }
    }

    /** What a screen does to expand: the bare list to the manager, then EXPAND with its arrays (866's, with the feed). */
    void expand(String n) throws Exception {
        setPlaylist(n, build(n, false));
        // With SAVE_AFTER_EXPANDING, PLAYLIST_SAVED follows PLAYLIST_EXPANDED, so callers wait for
        // both.
        send(n, "EXPAND", "FILES_RES_ID", R.array.Audio174866_track_files, "TITLES_RES_ID", R.array.Audio174866_track_titles,
             "DESCRIPTIONS_RES_ID", R.array.Audio174866_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio174866_track_types,
             "FILENAME", "Audio" + n + "_playlist.json", "SAVE_AFTER_EXPANDING", true);
    }

    static List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) uris.add(p.getUri(i));
        return uris;
    }

    @Test
    public void expandReplacesTheFeedByItsEpisodesAndSaves() throws Exception {
        // True for 866's types and files, false for 697's: only the former have a row that
        // expands.
        assertTrue(Playlist.isExpandable(app, R.array.Audio174866_track_types, R.array.Audio174866_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio174697_track_types, R.array.Audio174697_track_files));
        MediaServer server = Screens.startServer();
        try {
            for (String n : SCREENS) {
                expand(n);
                assertEquals(n, "PLAYLIST_EXPANDED", next());
                Playlist p = getPlaylist(n);
                // The feed's row is replaced by its two episodes, giving six rows with the
                // episodes last. Episode URIs are absolute on the local server.
                assertEquals(List.of("track1.mp3", "track2.mp3", "http://localhost:8000/stream", "http://localhost:8000/remote.mp3",
                                     "http://localhost:8000/episode1.mp3", "http://localhost:8000/episode2.mp3"), uris(p));
                assertEquals("Episode 2", p.getItem(5).title);
                // The playlist id becomes the owning screen's class name; the other three values
                // are checked as the expansion left them.
                assertEquals(List.of(PKG + "Audio" + n, "Stand-in Tones", "Music", "en-us"), List.of(p.id, p.author, p.category, p.language));
                assertEquals(n, "PLAYLIST_SAVED", next());
                // Reads the saved file back with a separate loader and checks that it matches the
                // expanded order.
                Playlist.PlaylistLoader file = new Playlist.PlaylistLoader();
                file.open(app, "Audio" + n + "_playlist.json");
                assertTrue(file.read(app).hasSameOrder(p));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void expandWithAFeedThatCannotBeFetchedIsAnError() throws Exception {
        File empty = java.nio.file.Files.createTempDirectory("empty").toFile();
        // The server serves an empty folder, so the feed request fails and each manager reports
        // ERROR_EXPANDING.
        MediaServer server = Screens.startServer(empty);
        try {
            for (String n : SCREENS) {
                expand(n);
                assertEquals(n, "ERROR", next());
                assertEquals("ERROR_EXPANDING", lastStatus());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void expandAfterCancelIsReportedOnceAsCancelled() throws Exception {
        for (String n : SCREENS) {
            // A CANCEL sent before EXPAND still makes the expand end as CANCELLED_EXPANDING.
            send(n, "CANCEL");
            expand(n);
            assertEquals(n, "ERROR", next());
            assertEquals("CANCELLED_EXPANDING", lastStatus());
            // The next job's broadcast comes next: no second error for the expand.
            send(n, "SAVE", "FILENAME", "Audio" + n + "_playlist.json");
            assertEquals(n, "PLAYLIST_SAVED", next());
        }
    }

    @Test
    public void cancelDuringExpand() throws Exception {
        // The requests stay open until the server closes: the JDK retries a GET whose connection
        // ends unanswered, and the retry would be the next screen's accept.
        List<Socket> feedRequests = new ArrayList<>();
        // The silent socket accepts connections but never answers. accept() returns once the
        // expand's feed request connects, so the CANCEL that follows lands while the request is
        // open.
        try (ServerSocket silent = Screens.silent()) {
            for (String n : SCREENS) {
                expand(n);
                feedRequests.add(silent.accept());
                send(n, "CANCEL");
                assertEquals(n, "ERROR", next());
                assertEquals("CANCELLED_EXPANDING", lastStatus());
            }
        } finally {
            for (Socket feedRequest : feedRequests)
                feedRequest.close();
        }
    }
}
