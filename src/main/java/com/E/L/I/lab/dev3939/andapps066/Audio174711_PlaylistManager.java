/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome by local broadcast. Intents whose action is the prefix plus LOAD, EXPAND or SAVE go from
 * onHandleIntent to the matching handler. CANCEL acts earlier, in onStartCommand, so it can reach
 * work already running. The result is kept in a static field, so an expand or save acts on
 * whatever the last successful load or expand left there. Each step writes its status to private
 * shared preferences, which getStatus and its helpers read even when no instance exists.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio174711_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance, since IntentService stops itself once its queue
     * drains. Replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the persisted status, copied into error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by the worker thread for each load or save, and read from the main thread by
     * onDestroy and handleActionCancel, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset, so after one cancel every later load or expand on this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio174711_PlaylistManager() {
        super("Audio174711_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps066.Audio174711.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status was ever stored. setStatus only writes enum names, which
     * valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.E.L.I.lab.dev3939.andapps066.Audio174711.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts here and in isSaving, so a caller checking either sees an expand in
        // progress.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filepath) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio174711_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filepath);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // Work started while the status is SAVING, including a save after an expand, is left to
        // finish; a running load or another save is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                handleActionLoad(
                        intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME"),
                        intent.getLongExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS));
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                handleActionExpand(
                        intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILES_RES_ID", 0),
                        intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TITLES_RES_ID", 0),
                        intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                        intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0),
                        intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME"),
                        intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false));
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                handleActionSave(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel does not wait behind the
     * running intent. The intent is still passed on and later reaches onHandleIntent, where CANCEL
     * does nothing.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) handleActionCancel();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleActionLoad(final String filepath, final long maxAgeMillis) {
        Playlist playlist;
        // LOADING is stored before validation so observers see that work began. A null or empty
        // path ends at once with ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        if ((filepath == null) || "".equals(filepath)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filepath, null);
            return;
        }
        playlist = loadPlaylist(filepath, maxAgeMillis);
        // Cancellation wins over any result. The expander is checked too because the field keeps
        // the last expander this instance ran.
        if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
                ((expander == null) || !expander.isCancelled()))
        {
            if (playlist != null) {
                if (playlist != null) {
                    Intent intent = new Intent();
                    intent.setAction(
                            getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver calling getCurrentPlaylist already
                    // sees the new playlist.
                    currentPlaylist = playlist;
                    intent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filepath);
                    intent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent);
                }
            } else {
                Intent intent = new Intent();
                intent.setAction(
                        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left, for example NOT_FOUND for a missing file,
                // or STALE for a file two days old against a one-day limit.
                intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS", status.name());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filepath);
                broadcastManager.sendBroadcast(intent);
            }
        } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filepath, null);
        }
    }

    private void handleActionExpand(final int filesResId, final int titlesResId,
                                    final int descriptionsResId, final int trackTypesResId,
                                    final String filepath, final boolean saveAfterExpanding)
    {
        // Needs a current playlist from an earlier load or expand, otherwise it ends with
        // ERROR_EXPANDING and no filename or id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist, source = currentPlaylist;
        if (source == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        final String sourceId = source.id;
        // An empty path turns off the save. A null path keeps the flag, and savePlaylist then
        // reports ERROR_SAVING.
        final boolean saveAfter = "".equals(filepath) ? false : saveAfterExpanding;
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourceId);
            playlist = null;
            return;
        } else if (source != null) {
            Resources resources = getResources();
            if (resources != null) {
                // The new expander copies id, name, author, category, description and language
                // from the source. It then expands four string arrays read from the given resource
                // ids.
                expander = new Playlist.PlaylistExpander(source.id, source.name);
                if (expander != null) {
                    expander.author = source.author;
                    expander.category = source.category;
                    expander.description = source.description;
                    expander.language = source.language;
                    playlist = expander.expand(
                            resources.getStringArray(filesResId),
                            resources.getStringArray(titlesResId),
                            resources.getStringArray(descriptionsResId),
                            resources.getStringArray(trackTypesResId)).getPlaylist();
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }
        } else {
            playlist = null;
        }
        // Checked before the result, so a cancelled expand reports CANCELLED_EXPANDING even if it
        // produced a playlist.
        if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourceId);
        } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the source playlist, not the expanded one.
            AudioService.onPlaylistExpanded(source);
            if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(
                        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                intent.putExtra(
                        "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(intent);
            }
            // Runs after the EXPANDED broadcast. The save sets its own status and sends its own
            // broadcast.
            if (saveAfter) savePlaylist(playlist, filepath);
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourceId);
        }
    }

    private void handleActionSave(final String filepath) {
        // savePlaylist validates the current playlist and path, then sets SAVING again.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, filepath);
    }

    private void handleActionCancel() {
        // Flags the service, the loader and the expander, then stops the service, which leads to
        // onDestroy.
        cancelled = true;
        if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        if (expander != null) expander.cancel();
        stopSelf();
    }

    /**
     * Opens the file, then checks its age before reading the body. Returns null on failure,
     * staleness, cancellation or an exception, each leaving a different status.
     */
    private Playlist loadPlaylist(final String filepath, final long maxAgeMillis) {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before opening the file. For example, now 1,000,000 and a file
                // timestamp of 900,000 give an age of 100,000 ms, well inside a one-day limit of
                // 86,400,000.
                final long now = System.currentTimeMillis();
                loader.open(this, filepath);
                // A file that cannot be parsed is reported through hasFailed, not thrown.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // When the loader was cancelled this returns null with the status still LOADING.
                // handleActionLoad then reports the cancellation.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long loadedAge = now - loader.timestamp;
                    // A max age of 0 or less disables the check. A negative age, meaning a
                    // timestamp later than now, also counts as stale.
                    if ((maxAgeMillis > 0) &&
                            ((loadedAge < 0) || (loadedAge > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    loaded = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loaded);
                }
            } catch (final FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException error) {
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * A null playlist or a null or empty path gives ERROR_SAVING without touching the loader.
     */
    private void savePlaylist(final Playlist playlist, final String filepath) {
        if ((playlist == null) || (filepath == null) || "".equals(filepath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filepath, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel or onDestroy during the save targets this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filepath);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(
                        getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filepath);
                broadcastManager.sendBroadcast(intent);
            } catch (final IOException error) {
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filepath, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows. A
     * receiver calling getStatus then reads the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.E.L.I.lab.dev3939.andapps066.Audio174711.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status. The filename and playlist id are added only when not
     * null.
     */
    private void broadcastError(final String filepath, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS", status.name());
        if (filepath != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filepath);
        }
        if (playlistId != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
