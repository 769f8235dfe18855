/*
 * Takes each start command onto one worker thread, so requests run one at a time in the order they
 * arrive and never block the main thread. A SET_DOWNLOADED request updates the named map,
 * preferring the instance AudioCacheService shares so that memory and file agree, and rewrites the
 * file; other actions are ignored. Each task stops the service by its own start id, so the service
 * ends after the last queued request, not the first.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that records a finished download in a cache file other than the current
 * one (SET_DOWNLOADED): KEY becomes cached and DOWNLOADED at PATH in the map of
 * AUDIO_CACHE_FILENAME, taken from AudioCacheService's shared table or else read from the file,
 * and the map is saved to that file. Broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT),
 * CANCELLED (KEY; there is no such cache file) or ERROR (KEY).
 */
public class AudioCacheUpdater extends Service {
    private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps066.extra.";

    private ExecutorService worker;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // It uses the same notification id and content as the saver.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        worker.execute(() -> {
            if ("com.E.L.I.lab.dev3939.andapps066.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
                setDownloaded(intent);
            }
            // stopSelf(startId) does nothing while a later start command exists, so pending
            // requests still run.
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    private void setDownloaded(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A map not shared in memory is read from the file; a missing file throws
                // FileNotFoundException and reports CANCELLED.
                try (InputStream in = openFileInput(fileName)) {
                    map = AudioCacheMap.readFrom(in);
                }
            }
            // The lock is held across the three updates and the write, so the saver, which locks
            // the same map, never writes a half-updated entry and the two never write the file at
            // once.
            synchronized (map) {
                // setState goes first because it creates the entry; setFlag and setPath ignore an
                // untracked key.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.setFlag(key, true);
                map.setPath(key, path);
                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    map.writeTo(out);
                }
            }
            result = "SAVED";
        } catch (FileNotFoundException e) {
            result = "CANCELLED";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA + "KEY", key);
        // PATH and the autoplay extras are only sent on SAVED; AUTOPLAY defaults to false and
        // AUTOPLAY_INTENT is copied only when one was given.
        if (result.equals("SAVED")) {
            broadcastIntent.putExtra(EXTRA + "PATH", path);
            broadcastIntent.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent pending = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (pending != null) broadcastIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", pending);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
