/*
 * onHandleIntent reads the item and sound type from the intent, opens the audio as a stream and
 * passes it to addToMediaStore, whose returned MediaStore entry becomes the default sound for that
 * type. The work runs on the IntentService's worker thread, one intent at a time, so the blocking
 * network and file I/O stays off the UI thread. Once the extras are read, every outcome ends in
 * one local broadcast without extras, so listeners learn only success or failure.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that copies a track (a bundled asset or a remote file) into the shared media folder
 * of a sound type, adds it to the MediaStore as that kind of sound and makes it the default of the
 * type, broadcasting RINGTONE_SET or ERROR through LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type extra falls back to TYPE_RINGTONE, which addToMediaStore maps to the
        // ringtones folder.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = BROADCAST_RINGTONE_SET;
        // Assets are opened by folder plus name, e.g. folder "audio" and uri "song.mp3" give
        // "audio/song.mp3"; other items are fetched from their URL. Exceptions from opening,
        // copying or setting the default all reach the catch below.
        try (InputStream in = item.isAsset()
                ? getAssets().open(intent.getStringExtra(EXTRA_AUDIO_FOLDER) + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(in, item, type));
        } catch (Exception e) {
            action = BROADCAST_ERROR;
        }
        // A receiver's IntentFilter must list this category, because a filter matches only intents
        // whose every category it declares.
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the audio into the type's shared folder and returns its new MediaStore entry. */
    private Uri addToMediaStore(final InputStream in, final AudioItem item, final int type) throws IOException {
        // Notification and alarm types get their own folders; every other type value, TYPE_ALL
        // included, goes to the ringtones folder.
        final String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Only the flag matching the type is true; for a type other than these three, all three
        // flags are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        final ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the MediaStore makes the file in the folder, and the copy is written through it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            final Uri entry = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = resolver.openOutputStream(entry)) {
                copy(in, out);
            }
            return entry;
        }
        // Before Q the copy is written straight into the public directory, and its path is then
        // stored in DATA so the MediaStore entry points at the file.
        final File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        final File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    /**
     * Streams the input in 8 KiB chunks until read returns -1; neither stream is closed here, the
     * callers' try-with-resources close them.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
