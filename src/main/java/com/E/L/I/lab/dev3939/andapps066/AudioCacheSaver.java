package com.E.L.I.lab.dev3939.andapps066;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that writes the map AudioCacheService published under FILENAME to that file
 * of the app's files, on its own worker thread. Broadcasts SAVED, CANCELLED (no map is published
 * under that name) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends Service {
    private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps066.extra.";

    private ExecutorService worker;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Called for every start command, before the work is queued. All starts share one
        // notification id.
        startForeground(R.id.audio_cache_notification, notification(this));
        // A single worker thread, so saves run one at a time in arrival order. stopSelf(startId)
        // stops the service only when this was the latest start.
        worker.execute(() -> {
            save(intent.getStringExtra(EXTRA + "FILENAME"));
            stopSelf(startId);
        });
        // A killed service is not restarted, so saves still queued at that point are lost.
        return START_NOT_STICKY;
    }

    private void save(String fileName) {
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // When nothing is published under the name, no file is opened and the result is CANCELLED.
        String result = "CANCELLED";
        if (map != null) {
            // The updater writes a shared map under the same lock.
            synchronized (map) {
                // MODE_PRIVATE replaces the file's contents, so a write that fails partway leaves
                // a partial file.
                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    map.writeTo(out);
                    result = "SAVED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }
        Intent broadcastIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // Queued saves still run, but no new ones are accepted.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The notification of the saver and the updater, on AudioCacheService's "audio_cache" channel.
     */
    static Notification notification(Service service) {
        return new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }
}
