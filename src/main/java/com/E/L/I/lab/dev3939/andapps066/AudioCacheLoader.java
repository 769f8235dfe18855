package com.E.L.I.lab.dev3939.andapps066;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads the cache file FILENAME from the app's files, publishes its map with
 * AudioCacheService.putCacheMap and then broadcasts LOADED. FILE_NOT_FOUND, CANCELLED (the read
 * was interrupted) and ERROR report the other outcomes. FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps066.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try (InputStream in = openFileInput(fileName)) {
            // The map is published before the broadcast goes out, so a LOADED receiver can fetch
            // it by FILENAME.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.readFrom(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The outcome is the action's suffix, for example "...AudioCacheLoader.broadcast.LOADED".
        Intent broadcastIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA + "FILENAME", fileName);
        // Defaults to false when the starting intent lacks it, and is passed on unchanged.
        broadcastIntent.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
