package com.E.L.I.lab.dev3939.andapps066;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread, reporting progress
 * through local broadcasts and a status kept in shared preferences.
 */
public class Audio174868_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, so every broadcast helper here runs only after the service has been
     * created.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcastError reports this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker; nothing here sets it back
     * to false, so it holds for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each short-lived service instance and can be reached
     * through getCurrentPlaylist by code that never binds to the service.
     */
    private static Playlist currentPlaylist;

    public Audio174868_PlaylistManager() {
        super("Audio174868_PlaylistManager");
    }

    static Intent createLoadIntent(
            Context context,
            String filename) {

        Intent loadIntent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio174868_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns the staleness check off, so intents built here load the file
        // whatever its age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    public static String getActionPrefix() {
        // Example: the result is actionPrefix followed by a trailing dot, for matching action
        // strings that start with this prefix.
        return actionPrefix + ".";
    }

    /**
     * The namespace prefix for intent actions and broadcasts, and the shared preferences file name.
     */
    private static final String actionPrefix = "com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager";

    /**
     * Name of the playlist file.
     */
    private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME";

    /**
     * Maximum age of the playlist file in milliseconds, beyond which it is treated as stale.
     * Zero or less disables the check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Playlist ID sent with broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status string when sending a failure broadcast
     */
    private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS";

    /**
     * File resource ID: must be resource array in local context
     */
    private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Title resource ID: must be resource array in local context
     */
   private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Description resource ID: must be resource array in local context
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Track  type resource ID: must be resource array in local context
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Whether to save the playlist after expansion
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast that the playlist load has succeeded.
     * <p>
     * Includes EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast that the playlist expand has succeeded.
     * <p>
     * Includes EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast that the playlist load has failed.
     * <p>
     * Includes EXTRA_STATUS and EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast that the playlist save has succeeded.
     * <p>
     * Includes EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast that an operation failed or was cancelled.
     * <p>
     * Includes EXTRA_STATUS and possibly EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     */
    public static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.broadcast.ERROR";
    /**
     * Loads the playlist from EXTRA_FILENAME, treating it as stale if it is older than
     * EXTRA_MAX_AGE_MILLISECS.
     * <p>
     * Sends a BROADCAST_PLAYLIST_LOADED on success; sends a BROADCAST_PLAYLIST_NOT_LOADED on failure,
     * or a BROADCAST_ERROR if cancelled or no filename is given.
     */
    private static final String ACTION_LOAD = actionPrefix + ".action.LOAD";

    /**
     * Expands the current playlist from the string array resources given by the *_RES_ID extras,
     * optionally saving it to EXTRA_FILENAME afterwards.
     * <p>
     * Sends a BROADCAST_PLAYLIST_EXPANDED on success; sends a BROADCAST_ERROR on failure.
     */
    private static final String ACTION_EXPAND = actionPrefix + ".action.EXPAND";

    /**
     * Saves the current playlist to EXTRA_FILENAME.
     * <p>
     * Sends a BROADCAST_PLAYLIST_SAVED on success; sends a BROADCAST_ERROR on failure.
     */
    private static final String ACTION_SAVE = actionPrefix + ".action.SAVE";

    /**
     * Cancels any current load, save or expansion.
     */
    private static final String ACTION_CANCEL = actionPrefix + ".action.CANCEL";

    /**
     * These checks read the status saved in shared preferences, not the in-memory field, so they
     * work without a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lastStatus = readStatus(contextWrapper);
        return (lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lastStatus = readStatus(contextWrapper);
        return lastStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lastStatus = readStatus(contextWrapper);
        return (lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING);
    }

    final static String PREFS_KEY_STATUS = "STATUS";

    /**
     * Reads the last status recorded in shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;

        // The preferences file is named after actionPrefix, the same name setStatus writes to.
        SharedPreferences prefs = contextWrapper.getSharedPreferences (
                actionPrefix,
                Context.MODE_PRIVATE);

        if(prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            lastStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return lastStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    // broadcast the current status as an error
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    // record the status in memory and in shared preferences
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences (
                actionPrefix,
                Context.MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(PREFS_KEY_STATUS, status.name());
                // commit writes synchronously, so readStatus on another thread sees the new value
                // once this returns.
                prefsEditor.commit();
            }
        }

    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or missing playlist or filename records ERROR_SAVING and sends a
        // BROADCAST_ERROR without touching the file.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistLoader lets onStartCommand and onDestroy reach the save in progress;
        // onDestroy skips cancelling it while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if(playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // broadcast that the save succeeded:
            Intent saveIntent = new Intent();
            saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);

            saveIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(saveIntent);


            // Returns so that the error status and error broadcast below only happen when
            // save throws.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Loads the playlist from disk whose name is passed in as filename.
     * <p>
     * Returns null if the file is stale, missing or unreadable, or if loading was stopped.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist thisPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                long loadStartTime = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // a file that cannot be parsed is reported through hasFailed, not thrown
                if(playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // loading was cancelled or the file could not be parsed
                    return thisPlaylist;
                }

                // Example: a load starting at 10,000 for a file modified at 4,000 gives an age of
                // 6,000 ms.
                long fileLastModifiedAge = loadStartTime - playlistLoader.timestamp;

                // A negative age means the file's timestamp is in the future, and it is treated as
                // stale like an old file; a stale file is left unread and null is returned.
                if (maxAgeMilliseconds > 0 && (fileLastModifiedAge < 0 || fileLastModifiedAge > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    thisPlaylist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(thisPlaylist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught first because it is a subclass of IOException
                // and needs its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return thisPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any load or expansion still in progress, unless a save is underway:
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            // Only sets the cancel mode; the loader is expected to check it while it runs.
            playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist newPlaylist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; intents from
                // createLoadIntent always send 0.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if(filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after loading, so a playlist loaded despite a cancel
                // request is dropped and never becomes currentPlaylist.
                if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(newPlaylist != null) {
                    if (newPlaylist != null) {
                        // broadcast that the load succeeded:
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(loadedIntent);

                    }
                    return;
                } else {
                    // broadcast that the load failed:
                    Intent loadFailedIntent = new Intent();
                    loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Reports the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadFailedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(loadFailedIntent);

                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = sourcePlaylist.id;

                int expandedTrackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int expandedTrackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int expandedDescriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int expandedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                // A cancelled run skips building and is reported once, here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if(sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                        if (playlistExpander != null) {
                            // A resource ID of 0, the default when an extra is missing, makes
                            // getStringArray throw Resources.NotFoundException.
                            String[] files = resources.getStringArray(expandedTrackFilesResId);
                            String[] titles = resources.getStringArray(expandedTrackTitlesResId);
                            String[] descriptions = resources.getStringArray(expandedDescriptionResId);
                            String[] types = resources.getStringArray(expandedTrackTypesResId);

                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.category = sourcePlaylist.category;
                            playlistExpander.language = sourcePlaylist.language;

                            newPlaylist = playlistExpander.expand(files, titles, descriptions, types).getPlaylist();
                        }
                    }
                }

                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The listener is passed the source playlist, not the newly built one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    if (newPlaylist != null) {
                        // broadcast that the expand succeeded:
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    if(saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // broadcast that the expand failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time and would only reach it after the current work ends.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent is still passed to super below and queued; onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
