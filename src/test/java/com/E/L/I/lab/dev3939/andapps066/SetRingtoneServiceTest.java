/*
 * Runs SetRingtoneService synchronously with the intent the screens send, then checks three
 * results: the local broadcast it sends (RINGTONE_SET or ERROR), the single row it inserts into an
 * in-memory media provider registered under MediaStore.AUTHORITY, and the bytes written into the
 * public folder of the sound type. setUp starts the port 8000 media server, which the remote cases
 * fetch from, and registers the provider and the receiver. tearDown stops the server so the next
 * test can bind the port again.
 */
package com.E.L.I.lab.dev3939.andapps066;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService: a bundled or remote track becomes the default ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Actions and extras share this prefix; the receiver strips it, so broadcasts holds short
     * names such as "RINGTONE_SET".
     */
    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.";
    /**
     * Asset folder of screen 174697; the bundled case compares against
     * src/main/assets/FOLDER/track1.mp3.
     */
    private static final String FOLDER = "Audio174697/playlist_613904_57219_174697";

    /**
     * Stands in for the platform's media provider, which Robolectric lacks: rows in memory, and each entry's
     * output stream writes the file where the platform puts it (the shared folder RELATIVE_PATH, DISPLAY_NAME).
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Inserted values in insert order; an entry's id is its 1-based position, so the first
         * insert gets id 1, which assertSet expects.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Added before the id is taken, so rows.size() is already the new entry's id.
            rows.add(values);
            // RELATIVE_PATH names a public directory such as Environment.DIRECTORY_RINGTONES;
            // assertSet reads the file back from that same directory.
            File dir = Environment.getExternalStoragePublicDirectory(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            Uri entry = ContentUris.withAppendedId(uri, rows.size());
            // The shadow resolver gives this supplier's stream to openOutputStream on the entry,
            // so the service's writes land in file; the folder is made only when that stream is
            // opened.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(entry, () -> {
                dir.mkdirs();
                try {
                    return new FileOutputStream(file);
                } catch (IOException e) {
                    // FileOutputStream's checked exception can't leave the supplier, so it is
                    // rethrown unchecked.
                    throw new UncheckedIOException(e);
                }
            });
            return entry;
        }

        /**
         * onCreate returns true so setupContentProvider accepts the provider; these tests check
         * only inserts, so the other operations return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Action names without PREFIX, in arrival order; filled only once the main looper is idled.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        // Registering under MediaStore.AUTHORITY routes the service's MediaStore inserts to media.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches only if each of its categories is in the filter, so this also admits
        // broadcasts carrying CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // For example "...SetRingtoneService.ERROR" becomes "ERROR".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the service with the intent the screens send, then returns the default sound of the type. */
    private Uri set(String uri, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Tone", "", TrackType.FILE));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so it is done on return; idling
        // the main looper then delivers the local broadcasts. The result is null when no default
        // was set.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        return RingtoneManager.getActualDefaultRingtoneUri(context, type);
    }

    /** The default is the new entry, flagged as that kind of sound only, and its file holds the audio. */
    private void assertSet(Uri sound, String folder, String name, String source, String flags) throws IOException {
        // Exactly one broadcast, so no ERROR came along with the success.
        assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
        assertEquals(1, media.rows.size());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), sound);
        ContentValues row = media.rows.get(0);
        // Flags joined in ringtone, notification, alarm order, e.g. TYPE_NOTIFICATION gives "false
        // true false"; a flag that was never put prints as null.
        assertEquals(flags, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE) + " "
                + row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION) + " "
                + row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals("Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
        // The written file must equal the source byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(source).toPath()),
                Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(folder), name).toPath()));
    }

    @Test
    public void bundledTrackBecomesRingtone() throws IOException {
        Uri sound = set("track1.mp3", RingtoneManager.TYPE_RINGTONE);
        assertSet(sound, Environment.DIRECTORY_RINGTONES, "track1.mp3", "src/main/assets/" + FOLDER + "/track1.mp3",
                "true false false");
    }

    @Test
    public void remoteTrackBecomesNotificationSound() throws IOException {
        // remote.mp3 is served from stubs/media; the expected name matches the url's last segment.
        Uri sound = set("http://localhost:8000/remote.mp3", RingtoneManager.TYPE_NOTIFICATION);
        assertSet(sound, Environment.DIRECTORY_NOTIFICATIONS, "remote.mp3", "stubs/media/remote.mp3", "false true false");
    }

    @Test
    public void remoteTrackBecomesAlarm() throws IOException {
        Uri sound = set("http://localhost:8000/episode1.mp3", RingtoneManager.TYPE_ALARM);
        assertSet(sound, Environment.DIRECTORY_ALARMS, "episode1.mp3", "stubs/media/episode1.mp3", "false false true");
    }

    @Test
    public void unreadableItemGivesError() {
        // missing.mp3 is not in stubs/media, so the server answers 404; the service reports ERROR,
        // inserts nothing, and no default is set.
        assertNull(set("http://localhost:8000/missing.mp3", RingtoneManager.TYPE_RINGTONE));
        assertEquals(Arrays.asList("ERROR"), broadcasts);
        assertTrue(media.rows.isEmpty());
    }
}
