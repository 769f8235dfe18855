/*
 * Keeps an in-memory map of audio cache entries for one named cache file and coordinates helper
 * services through intents and local broadcasts: FileDownloader fetches tracks, AudioCacheLoader
 * and AudioCacheSaver are started with a cache file name, and AudioCacheUpdater receives downloads
 * tagged with a cache file other than the current one. Requests arrive either through the binder
 * or as action intents in onStartCommand. Results come back to four inner receivers, which update
 * the map, re-broadcast them as AudioCache actions and release bookkeeping. A static table shares
 * maps by file name. A counter of active downloads keeps the service in the foreground with a
 * progress notification; when it drops to zero, the map is saved if a status change is newer than
 * the last confirmed save.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two entry points drive the same state: bound clients call the public methods through the
 * AudioBinder from onBind, and started intents arrive in onStartCommand. The receivers declared at
 * the end feed helper-service results back into that state.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Assigned in onCreate; each broadcast helper and every receiver registration goes through it,
     * so none of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Creates the notification channel on Android O and later, and reposts download progress under
     * the id that startForeground uses, so the foreground notification itself is updated.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads currently holding the foreground notification. It is raised only in
     * download and lowered by downloadDone and by the downloader and updater receivers; any
     * decrement that reaches zero or below resets it to 0, saves if needed and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads this service is waiting on. It is null rather than empty once the last key
     * is removed, and isPending treats null as no pending keys. A key listed here makes a repeated
     * download call return true at once.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file whose save is in flight. startSaving refuses a second save of the
     * same name until the saver receiver clears this back to an empty string on SAVED, CANCELLED
     * or ERROR.
     */
    private String savingFileName;
    /**
     * Name of the cache file being loaded; loadFile drops a request for the same name until the
     * loader receiver clears it.
     */
    private String loadingFileName;
    /**
     * Name under which cacheMap is saved and against which downloader events are matched. An empty
     * string means no cache file has been activated yet, and in that case switchCache merges the
     * existing entries into the first file.
     */
    private String currentFileName = "";
    /**
     * File to load once the save in flight ends. The saver receiver loads and clears it; loadFile
     * and a plain LOADED broadcast also clear it when they handle that same name.
     */
    private String nextFileName = "";
    /**
     * Wall-clock time of the latest status change or completed load; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastUpdateTime;
    /**
     * Start time of the last save that the saver confirmed with SAVED.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time at which the save in flight was started; a save started for a different name
     * while one is in flight overwrites it together with savingFileName.
     */
    private long savingTime;
    /**
     * Optional listener told of every status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private StatusListener callback;

    // Reports the outcome of file deletions.
    private AudioCacheMap.MapListener mapListener = (key, path, success) -> {
        if (success) {
            broadcastDeleted(key, path);
        } else {
            // The error message is the unable_to_delete_file string formatted with the path that
            // could not be removed.
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    // Cache maps shared with the loader and saver services, keyed by file name.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Empty or null keys are ignored. A null map removes the key's entry instead of storing null,
     * which ConcurrentHashMap would reject. The table is created lazily on the first valid call.
     */
    public static void putCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps == null) return;
            if (cacheMap != null) {
                cacheMaps.put(key, cacheMap);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty or null key, before any map was put, or when no map is registered
     * under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) return cacheMaps.get(key);
        return null;
    }

    // Cache map for storing state of downloaded and cached tracks.
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    // Listener for passing status changes.
    private StatusListener statusListener = (key, status) -> {
        // Stamping the time here is what marks the map as changed for hasUnsavedChanges, so every
        // change reported through this listener leads to a save at the next persistIfChanged.
        lastUpdateTime = System.currentTimeMillis();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps066.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the state as its enum constant name and the affected key in the FILE
        // extra.
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
        if (callback != null) callback.onStatusChanged(key, status);
    };

    /**
     * Saves the current map under currentFileName only when a status change is newer than the last
     * confirmed save; with no current file name, startSaving does nothing.
     */
    private void persistIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Sets the notfound_ flag for fileName in the service's private preferences; mergeAndDelete
     * reads the same key and skips any file so flagged. It is static and takes a context so the
     * loader receiver can call it with the service instance.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the map is first published in the shared
     * table under that name. A call is dropped when the name is empty, the map is null or a save
     * of the same name is still in flight. The saver is started as a foreground service.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cacheMap);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILENAME", fileName);
            savingFileName = fileName;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Reuses a map already in the shared table, or creates an empty one, registers it and starts
     * loading it from disk. When merge is true, the previous map's entries are merged into the
     * reused or new map.
     */
    private void activateCache(String fileName, boolean merge) {
        AudioCacheMap usedMap = getCacheMap(fileName);
        if (usedMap == null) {
            usedMap = new AudioCacheMap(mapListener);
            if (merge && cacheMap != null) usedMap.mergeFrom(cacheMap);
            cacheMap = usedMap;
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);
            // The new map starts empty, or with the previous map's entries when merge is true.
            // The file's contents arrive later through the loader's LOADED broadcast.
            loadFile(fileName);
        } else {
            // A map reused from the shared table is rewired to this service's listeners, so its
            // deletions and status changes reach this service's broadcasts.
            usedMap.mapListener = mapListener;
            usedMap.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the table entry is
            // already the current map.
            if (merge && cacheMap != null && usedMap != cacheMap) {
                usedMap.mergeFrom(cacheMap);
            }
            cacheMap = usedMap;
        }
        // Set in both branches, so later saves and downloader events are attributed to the newly
        // activated file.
        currentFileName = fileName;
    }

    /**
     * True when a status change happened after the last successful save was started, compared in
     * wall-clock milliseconds.
     */
    private boolean hasUnsavedChanges() {
        // Example: a status change at 5000 and a save started at 4000 and then confirmed leave
        // 5000 > 4000, so the map still counts as changed; a last change at 3000 would not.
        return lastUpdateTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each progress update only changes the text and progress bar of
        // the same builder. The channel id must match the one created in onCreate, and
        // setOnlyAlertOnce keeps repeated notify calls from alerting again.
        if (notificationBuilder == null) notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return notificationBuilder;
    }

    private void saveCache(String fileName) {
        // Always saves the current map, whatever file name is passed; the SAVE_CACHE action
        // therefore writes cacheMap under the name it supplies.
        startSaving(fileName, cacheMap);
    }

    private void addPendingDownload(String key) {
        // Created lazily, and recreated after the receivers drop it to null when it empties;
        // adding a key twice keeps one entry.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Sends the generic ERROR broadcast, used when no message text or file is at hand.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps066.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILE", ""); // not known
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void loadFile(String fileName) {
        // A load of the same name already in flight is not restarted. The loader receiver clears
        // loadingFileName on CANCELLED, ERROR and FILE_NOT_FOUND for that name, and on LOADED when
        // the name is the current file.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Loading the queued next file directly makes the deferred load after the save
            // unnecessary.
            if (fileName.equals(nextFileName)) nextFileName = "";
        }
    }

    public final void setProgress2(String key, int ms) {
        // Each of these delegating setters does nothing when cacheMap is null, as it is after
        // onDestroy.
        if (cacheMap != null) cacheMap.setProgress(key, ms);
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setState(key, status);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps066.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public final void setItemFlag(String key, boolean cached) {
        if (cacheMap != null) cacheMap.setFlag(key, cached);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or
     * handed to FileDownloader. Returns false when there is no map, the key is empty or null, or
     * there is no network connection. A pending key returns true without any new broadcast.
     */
    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent pending) {
        // The pending check comes before the counter is raised, so a repeated request neither
        // starts a second download nor raises activeDownloads.
        if (isPending(key)) return true;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Each accepted call raises activeDownloads before startForeground. The completion, cancel
        // and error handlers lower it and stop the foreground state when it reaches zero. The
        // already-cached path and the failure path, where no matching broadcast follows, lower it
        // here through downloadDone.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && key != null && key.length() > 0) {
            // With overwrite false, a cached entry is reused only if its file still exists; a
            // missing file falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(key)) {
                    // Already in the cache; don't re-download
                    String path = cacheMap.getFilePath(key);
                    File outputFile = new File(path);
                    if (outputFile.exists()) {
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps066.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        downloadDone();
                        return true;
                    }
            }
            // Offline requests fall through to downloadDone and return false, leaving the item's
            // state unchanged.
            if (NetworkState.isConnected()) {
                cacheMap.setState(key, CacheItem.CacheState.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                // The entry's path is pointed at its temporary path first, and TO_PATH is read
                // back with getFilePath, so the downloader is given that path.
                cacheMap.setPath(key, cacheMap.getTempPath(key));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", key);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TO_PATH", cacheMap.getFilePath(key));
                intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache file that was current when it started; the
                // downloader receiver compares this with currentFileName to choose between
                // updating cacheMap and forwarding the result to AudioCacheUpdater.
                intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TIMESTAMP", System.currentTimeMillis());
                if (pending != null) intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY_INTENT", pending);

                intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps066.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Marked pending only after the downloader has been started; isPending and the
                // receivers use this mark to match later broadcasts.
                addPendingDownload(key);
                return true;
            }
        }
        downloadDone();
        return false;
    }

    /**
     * Example: with two downloads running the counter is 2. The first call leaves 1 and the
     * notification stays; the second reaches 0, saves the map if it changed and removes the
     * foreground notification. A counter below zero is reset to 0.
     */
    private void downloadDone() {
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            persistIfChanged();
            stopForeground(true);
        }
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps066.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Asks AudioCacheLoader to load fileName in merge-and-delete mode, after which the loader
     * receiver merges it with the current map and deletes the file. Nothing is sent for the
     * current file or for a file whose notfound_ flag was set by markNotFound.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILENAME", fileName);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps066.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * An equal name does nothing. With no current file yet, the first file is activated with
     * merge, so entries gathered before any file was named move into it. Otherwise the current map
     * is published and saved under the old name and the new file is activated without merging; a
     * null cacheMap skips the save.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    activateCache(fileName, true);
                    return;
                }
                // Publishing before saving keeps the old map reachable in the shared table under
                // its name after cacheMap is replaced.
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            activateCache(fileName, false);
        }
    }

    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; activeDownloads and pendingDownloads change
     * later, when FileDownloader's CANCELLED broadcast reaches the receiver.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cacheMap.getState(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", key);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a cached entry with a non-empty path is found, before the asynchronous
     * deletion has finished; the task's callback then clears the cached flag, sets READY and
     * broadcasts DELETED, or broadcasts an error. Returns false when there is no map, the key is
     * empty, there is no network connection or the key is not cached.
     */
    public final boolean deleteCachedFile(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (NetworkState.isConnected()) {
                if (cacheMap.isCached(key)) {
                    String path = cacheMap.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists())
                            new FileDeleteTask(success -> {
                                if (success) {
                                    cacheMap.setFlag(key, false);
                                    cacheMap.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }).execute(path);
                        else {
                            // A file that is already gone needs no task: the entry is reset at
                            // once and no DELETED broadcast is sent.
                            cacheMap.setFlag(key, false);
                            cacheMap.setState(key, CacheItem.CacheState.READY);
                        }
                        return true;
                    }
                    // A cached entry with an empty path also returns true, with its flag and state
                    // left as they were.
                    return true;
                }
            }
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null) return cacheMap.getItem(key);
        // These accessors return neutral values when cacheMap is null: an empty item, false or an
        // empty string.
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (cacheMap != null) return cacheMap.isTracked(key);
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) return cacheMap.isCached(key);
        return false;
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) return cacheMap.getFilePath(key);
        return "";
    }

    /**
     * The path of a file in the cache directory, given its CacheItem.fileName.
     */
    public final String getCachePath(String fileName) {
        // Example: a cache directory /data/cache and a fileName a.mp3 give /data/cache/a.mp3.
        if (cacheMap != null) return new File(cacheMap.getDirectory(), fileName).getAbsolutePath();
        return "";
    }

    /**
     * Announces that a file's map is ready, under the AudioCache LOADED action rather than the
     * loader's own action.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps066.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both cancelled saves and cancelled loads.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps066.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new AudioBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: the receiver registrations below and every broadcast helper use this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O; this one uses low importance and is hidden
        // on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence title = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", title, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer passes only mapListener, so statusListener is attached here; a
        // null or EMPTY_MAP map is first replaced with a new one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered once, guarded by its field being null, and unregistered in
        // onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clearing the in-flight names when the receivers are registered lets the first
                // save and load of any name start.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first; results arriving after this point, including the SAVED
        // broadcast for the save started below, are no longer handled.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a last save of the current map if it changed since the last confirmed save; this
        // has to run before the listeners are detached and cacheMap is cleared.
        persistIfChanged();
        if (cacheMap != null) {
            // The map may stay reachable through the shared table, so its listeners are cleared to
            // stop it calling back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START, SET_ITEM and any unknown action do nothing beyond
        // keeping the service started.
        String action = intent.getAction();
        if (action.equals("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file; with neither, saveCache
            // receives the empty or null name and startSaving ignores it.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps066.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save starts only when hasUnsavedChanges is true;
            // without it the save always starts, subject to startSaving's own checks.
            if (!onlyIfChanged || hasUnsavedChanges()) saveCache(fileName);
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILENAME");
            // Same fallback to the current file as for saving; loadFile ignores an empty or null
            // name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadFile(fileName);
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps066.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", false);
            PendingIntent pending = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not used on this path.
            download(key, overwrite, autoPlay, pending);
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // START_NOT_STICKY: after the system kills the service, it is not restarted until a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    /**
     * Routes FileDownloader's broadcasts into cacheMap, the pending set and the foreground
     * counter, and re-broadcasts them as AudioCache actions.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /*
         * Handles local broadcasts from FileDownloader.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUDIO_CACHE_FILENAME");
            // mainMap means the download was tagged with the current file. Other downloads still
            // update cacheMap when their key is tracked in it.
            boolean mainMap = fileName != null && fileName.equals(currentFileName);
            if ("com.E.L.I.lab.dev3939.andapps066.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (mainMap || cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.TO_PATH");
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                        // The key joins the pending set here as well; the set holds it once if
                        // download already added it.
                        addPendingDownload(key);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps066.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps066.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (mainMap || cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.TO_PATH");
                        // The cached flag and DOWNLOADED state are set before the autoplay intent
                        // is sent and before DOWNLOADED is broadcast.
                        cacheMap.setFlag(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pending = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    // A cancelled autoplay intent is ignored; the download still
                                    // counts as finished.
                                    pending.send();
                                } catch (PendingIntent.CanceledException cex) { }
                            }
                        }
                        // Evaluated before the key is removed from the pending set, since
                        // isPending would be false afterwards; only registered downloads lower
                        // activeDownloads.
                        boolean isRegistered = mainMap | isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (isRegistered && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                    // A download tagged with another cache file is also handed to
                    // AudioCacheUpdater with every original extra, so the result is written into
                    // that file; a tracked key in such a download has already updated cacheMap
                    // above.
                    if (!mainMap) {
                        // Record the download in the cache file it belongs to
                        String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            // The explicit extras are put after the copied ones, so they override
                            // any of the same name.
                            updaterIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.KEY", key);
                            updaterIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps066.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (mainMap || cacheMap.isTracked(key)) {
                        long progressBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps066.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps066.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.TO_PATH");
                        String name;
                        if (path != null) {
                            // The notification text is the last path segment, split at '/' or,
                            // failing that, '\\'. Example: /x/y/song.mp3 shows song.mp3, and a
                            // path with neither separator is shown whole.
                            int slashPos = path.lastIndexOf('/');
                            if (slashPos < 0) slashPos = path.lastIndexOf('\\');
                            if (slashPos >= 0) name = path.substring(slashPos + 1);
                            else name = path;
                        } else name = "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting under the foreground id replaces the notification raised by
                        // startForeground instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps066.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (mainMap || cacheMap.isTracked(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                        // The state becomes CANCELLED for every tracked key, but only downloads of
                        // the current file or keys still pending release the foreground counter.
                        boolean isActive = mainMap | isPending(key);
                        if (isActive) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps066.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (mainMap || cacheMap.isTracked(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);
                        String errorMsg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is passed on; otherwise
                        // broadcastError sends the generic error.
                        if (errorMsg != null && errorMsg.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps066.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILE", errorMsg);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else broadcastError();
                        // As for completed downloads, the counter is released only for downloads
                        // of the current file or keys still pending.
                        boolean isRegistered = mainMap | isPending(key);
                        if (isRegistered) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the save named in savingFileName, so a late broadcast for an
     * earlier save is ignored. SAVED, CANCELLED and ERROR each clear that name and then start any
     * load queued in nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /*
         * Handles local broadcasts from AudioCacheSaver.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps066.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Recording the time the save was started clears hasUnsavedChanges, except for
                    // status changes made since then, which the saver may not have written.
                    lastSaveTime = savingTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps066.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared after SAVED is broadcast; from here a new save of the same name can
                    // start.
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }

                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps066.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILENAME");
                // A cancelled or failed save leaves lastSaveTime unchanged, so hasUnsavedChanges
                // stays true and the next persistIfChanged tries again.
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps066.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles plain loads of the current file and merge-and-delete loads started by
     * mergeAndDelete, told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /*
         * Handles local broadcasts from AudioCacheLoader.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps066.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeOnly = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps066.extra.MERGE_AND_DELETE", false);
                    if (mergeOnly) {
                        // Merge the loaded map with the current one, then delete its file
                        boolean done = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The map is looked up in the shared table under the loaded file name;
                            // when no map is registered there, nothing is merged, deleted or
                            // broadcast.
                            AudioCacheMap externalCacheMap = getCacheMap(fileName);
                            if (externalCacheMap != null) {
                                if (externalCacheMap != null) {
                                    externalCacheMap.mapListener = mapListener;
                                    externalCacheMap.statusListener = statusListener;
                                    // The current map's entries are merged into the loaded map,
                                    // which then becomes cacheMap and is published under the
                                    // current file name, leaving currentFileName unchanged.
                                    if (externalCacheMap != cacheMap && cacheMap != null) {
                                        externalCacheMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = externalCacheMap;
                                    putCacheMap(currentFileName, cacheMap);
                                }
                                // The merged file lives in the app's private files directory. It
                                // is deleted asynchronously with the result ignored, then flagged
                                // so mergeAndDelete never requests it again, and dropped from the
                                // shared table.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(success -> { }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) cacheMaps.remove(fileName);
                                done = true;
                            }
                        }
                        if (done) {
                            // The merge counts as a change, so the next persistIfChanged writes
                            // the merged map under the current file name.
                            lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only when it is for the current file;
                        // activateCache with merge folds cacheMap's entries into the map
                        // registered under that name when the two differ.
                        if (fileName.equals(currentFileName)) {
                            activateCache(fileName, true);
                            if (fileName.equals(nextFileName)) nextFileName = "";
                            // Stamping the time marks the loaded map as changed, so it is saved at
                            // the next persistIfChanged.
                            lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }

                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps066.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILENAME");
                // Clearing loadingFileName lets a later loadFile call for the same name start
                // again.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps066.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps066.extra.MERGE_AND_DELETE", false);
                // A failed merge-and-delete load is ignored without any broadcast.
                if (!mergeOnly && fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps066.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps066.extra.MERGE_AND_DELETE", false);
                // A missing file in merge-and-delete mode is flagged so mergeAndDelete skips it
                // from now on; no error is broadcast.
                if (mergeOnly) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receives results of AudioCacheUpdater, which is started for downloads tagged with a cache
     * file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /*
         * Handles local broadcasts from AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps066.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", false);
                    // The autoplay intent copied from the downloader's extras is sent once the
                    // other cache file has been updated.
                    if (autoPlay) {
                        PendingIntent pending = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException cex) { }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a key still pending releases
                    // the pending set and the foreground counter.
                    boolean isRegistered = isPending(key);
                    if (isRegistered) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps066.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.KEY");
                // Cancelled or failed updates broadcast nothing; they only release a key that is
                // still pending and lower the counter.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps066.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }
}
