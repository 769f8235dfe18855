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

/**
 * An {@link IntentService} subclass for handling asynchronous {@link Playlist} task processing. The service stores
 * the playlist being managed and accepts {@link Intent}s to perform asynchronous tasks on it.
 */
public class Audio174703_PlaylistManager extends IntentService {

    /**
     * The "loader" is the an object that is responsible for reading and writing
     * to disk a {@link Playlist}
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The "expander" is an object that is responsible for creating {@link Playlist}
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it must be volatile. Nothing here resets it once set.
     */
    private volatile boolean cancelled;
    /**
     * This is a convenience handle to the Playlist that is currently being managed. It is static--so
     * there will only ever be one.
     */
    private static Playlist currentPlaylist;
    /**
     * The status of the current background task--loading, saving, etc
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A handle to the v4 library's broadcast manager that will send us our internal broadcasts
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * This is the prefix that is applied to all our action names
     * The following actions are the actions that we handle in onHandleIntent
     * <p/>
     * <ul>
     * <li><code>action.LOAD</code> requests us to load the Playlist that was stored
     * in the file given by <code>EXTRA_FILENAME</code>, optionally limited in age by
     * <code>EXTRA_MAX_AGE_MILLISECONDS</code>.</li>
     * <li><code>action.SAVE</code> requests us to save the static {@link Playlist} to
     * the file given by <code>EXTRA_FILENAME</code></li>
     * <li><code>action.EXPAND</code> requests to create a {@link Playlist} that contains a track for
     * every file listed in <code>EXTRA_FILES_RES_ID</code> with a title from <code>EXTRA_TITLES_RES_ID</code>,
     * a description from <code>EXTRA_DESCRIPTIONS_RES_ID</code> and a type from
     * <code>EXTRA_TRACK_TYPES_RES_ID</code>.</li>
     * <li><code>action.CANCEL</code> cancels the current request.</li>
     * </ul>
     */
    public static final String PREFIX = "com.E.L.I.lab.dev3939.andapps066.Audio174703.PlaylistManager.";
    /**
     * Broadcast actions sent by {@link Audio174703_PlaylistManager}
     */
    public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
            PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
            ERROR = PREFIX + "broadcast.ERROR",
            PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * {@link Intent} actions used by {@link Audio174703_PlaylistManager}
     */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL",
            ACTION_LOAD = PREFIX + "action.LOAD",
            ACTION_SAVE = PREFIX + "action.SAVE",
            ACTION_EXPAND = PREFIX + "action.EXPAND";
    /**
     * {@link Intent} extras used by {@link Audio174703_PlaylistManager}. They use a shorter prefix than the actions.
     */
    public static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECONDS = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    public Audio174703_PlaylistManager() {
        super("Audio174703_PlaylistManager");
    }

    /**
     * A max age of 0 overrides the one-day default in onHandleIntent, so the saved playlist loads
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Audio174703_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * The status is read from preferences rather than the field, so callers without the service
     * instance can see the result of the last task.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get the preferences that hold the status of the last task
        SharedPreferences sp = wrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps066.Audio174703.PlaylistManager", Context.MODE_PRIVATE);
        // If a status has been stored, then use it
        if (sp != null && sp.contains("STATUS")) {
            String statusStr = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        // EXPANDING also counts as saving, since an expand can end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @SuppressWarnings("SameParameterValue")
    private Playlist loadPlaylist(String fileName, long ageInMillisecs) {
        // Try to load the playlist from the given file
        Playlist currentPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                this.loader.open(this, fileName);
                // A file that cannot be parsed is reported through hasFailed, not thrown.
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // If ageInMilliSecs is zero, then ignore how old the playlist is
                    final long age = (now - this.loader.timestamp);
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, which
                    // is fresh against a one-day limit of 86,400,000. A negative age, from a
                    // timestamp in the future, is stale unless the limit is 0 or less.
                    if (ageInMillisecs <= 0 || (age >= 0 && age <= ageInMillisecs)) {
                        currentPlaylist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // --- make the playlist known if we loaded it successfully ---
                        AudioService.onPlaylistLoaded(currentPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Returns null when the file is stale, missing, unreadable, cancelled or failed. When
        // cancelled the status stays LOADING, and the caller then sets CANCELLED_LOADING.
        return currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty file name is reported as a save error without touching disk.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }

        try {
            //noinspection ConstantConditions
            if (false) {
                throw new IOException();
            }
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();
            intent.setAction(Audio174703_PlaylistManager.PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audio174703_PlaylistManager.EXTRA_FILENAME, fileName);
            // Broadcast to anybody listening that the playlist has finished saving
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            e.printStackTrace();
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so getStatus calls from other threads see the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Put this status in the preferences
        final SharedPreferences sp = this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps066.Audio174703.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name. The file name and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(Audio174703_PlaylistManager.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio174703_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(Audio174703_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            intent.putExtra(Audio174703_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        // On create, get a handle to the local broadcast manager. We will always want this
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only reads or writes started outside SAVING are
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, in the order they arrive.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Resources resources;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        String saveFileName;
        String playlistID;
        boolean saveAfterExpanding;

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        //  -- LOAD --
        if (Audio174703_PlaylistManager.ACTION_LOAD.equals(action)) {

            this.setStatus(PlaylistStatus.LOADING);
            Playlist newPlaylist;
            // Get the parameters; the maximum age defaults to one day
            final String fileName = intent.getStringExtra(Audio174703_PlaylistManager.EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent.
            final long maxAge = intent.getLongExtra(Audio174703_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS,
                    DateUtils.DAY_IN_MILLIS);

            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            } else {
                newPlaylist = this.loadPlaylist(fileName, maxAge);
            }
            // Return quick if we have been canceled. Check if another loader object has been created and is active
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            if (newPlaylist != null) {
                if (newPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio174703_PlaylistManager.PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = newPlaylist;

                    broadcastIntent.putExtra(Audio174703_PlaylistManager.EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(Audio174703_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);

                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio174703_PlaylistManager.PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio174703_PlaylistManager.EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(Audio174703_PlaylistManager.EXTRA_FILENAME, fileName);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
        }

        //  -- EXPAND --
        else if (Audio174703_PlaylistManager.ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);

            Playlist result = null;
            final int defaultResId = 0;

            // Takes a snapshot of the static playlist so a concurrent setCurrentPlaylist cannot
            // change the source partway through.
            final Playlist source = Audio174703_PlaylistManager.currentPlaylist;
            if (source != null) {
                playlistID = source.id;
                filesResId = intent.getIntExtra(Audio174703_PlaylistManager.EXTRA_FILES_RES_ID, defaultResId);
                titlesResId = intent.getIntExtra(Audio174703_PlaylistManager.EXTRA_TITLES_RES_ID, defaultResId);
                descriptionsResId = intent.getIntExtra(Audio174703_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
                trackTypesResId = intent.getIntExtra(Audio174703_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, defaultResId);
                saveFileName = intent.getStringExtra(Audio174703_PlaylistManager.EXTRA_FILENAME);
                // A null file name passes this test. savePlaylist then rejects it as ERROR_SAVING.
                saveAfterExpanding = intent.getBooleanExtra(Audio174703_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(saveFileName);

                // Make sure that we haven't been canceled
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    return;
                } else {
                    resources = this.getResources();
                    if (resources != null && source != null) {
                        this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (this.expander != null) {
                            // A missing extra leaves a resource id of 0, and getStringArray(0)
                            // throws Resources.NotFoundException.
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.expander.author = source.author;
                            this.expander.category = source.category;
                            this.expander.description = source.description;
                            this.expander.language = source.language;
                            result = this.expander.expand(fileNames, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                if (this.expander != null && this.expander.isCancelled()) {
                    // Check if we were cancelled
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistID);
                } else if (result != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // The listener is given the source playlist, not the expanded result.
                    AudioService.onPlaylistExpanded(source);
                    // Make this the new playlist available for everyone to use
                    if (result != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio174703_PlaylistManager.PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = result;

                        broadcastIntent.putExtra(Audio174703_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);

                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(result, saveFileName);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistID);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        }

        //  -- SAVE --
        else if (Audio174703_PlaylistManager.ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself. A null current playlist ends as ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(Audio174703_PlaylistManager.EXTRA_FILENAME));
        }

    }

    /**
     * Is called when a startComand is issued. We only handle one action and that is to cancel
     * the current request--<code>ACTION_CANCEL</code>
     *
     * @param intent  the intent that can contain a request to cancel the request
     * @param flags   other flags
     * @param startId another ID
     * @return the unmodified return code of the super class
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel reaches the task in progress instead
        // of waiting behind it in the worker queue.
        if (intent != null && Audio174703_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still queued by the superclass. When onHandleIntent receives it, no
        // branch matches and it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
