package com.E.L.I.lab.dev3939.andapps066;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.E.L.I.lab.dev3939.andapps066.Playlist.PlaylistExpander;
import com.E.L.I.lab.dev3939.andapps066.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.E.L.I.lab.dev3939.andapps066.PlaylistStatus.*;

/**
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, storing its status in SharedPreferences and broadcasting each result through
 * LocalBroadcastManager.
 */
public class Audio174697_PlaylistManager extends IntentService {

    // ------------------------------ Fields ------------------------------

    private static final String PREFS = "com.E.L.I.lab.dev3939.andapps066.Audio174697.PlaylistManager";

    private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps066.Audio174697.PlaylistManager.";
    private static final String ACTION = ACTION_PREFIX + "action.";

    /**
     * Broadcast actions share the service's action prefix, so a receiver can match on
     * getActionPrefix().
     */
    private static final String BROADCAST_ACTION = ACTION_PREFIX + "broadcast.";

    /**
     * Extras use a different prefix from the actions, so any code that builds these extra names
     * must use this one and not ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.";
    private static final String EXTRA = EXTRA_PREFIX + "extra.";

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives each service instance and is shared between the load,
     * expand and save intents.
     */
    private static Playlist currentPlaylist = null;

    private static final String ACTION_CANCEL = ACTION + "CANCEL";
    private static final String ACTION_EXPAND = ACTION + "EXPAND";
    private static final String ACTION_LOAD = ACTION + "LOAD";
    private static final String ACTION_SAVE = ACTION + "SAVE";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION + "PLAYLIST_SAVED";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader storage;
    /**
     * In-memory copy of the status; onDestroy and broadcastError read it rather than going back to
     * SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // --------------------------- CONSTRUCTORS ---------------------------

    public Audio174697_PlaylistManager()
    {
        super("Audio174697_PlaylistManager");
    }

    // -------------------------- STATIC METHODS --------------------------

    /**
     * Create an intent object to run the PlaylistManager service, with the load action, the
     * filename of the playlist to load and no maximum file age in the intent's extras.
     *
     * @param context     The context in which the service is running.
     * @param filename    The name of the playlist file to load.
     *
     * @return an Intent object that can be used to run the service.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio174697_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check, so a playlist built from this intent
        // loads however old it is.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Retrieve the current playlist.
     *
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Retrieve the status of the service stored in SharedPreferences.
     *
     * @param context  The context used to read the SharedPreferences.
     *
     * @return the stored status of the service, or UNKNOWN if none has been stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        // Returned as is when the preferences are missing or hold no status yet.
        PlaylistStatus currentStatus = UNKNOWN;

        // Get the current status stored in SharedPreferences, if one has been stored before
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            currentStatus = valueOf(prefs.getString(PREFS_STATUS, UNKNOWN.name()));
        }

        return currentStatus;
    }

    /**
     * Check if the service is busy expanding a playlist.  The status is retrieved from
     * SharedPreferences data.
     *
     * @param context  The context from which isExpanding is called.
     *
     * @return true if the current status is set to expanding, false otherwise.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        // Check if the service is currently expanding a playlist
        return getStatus(context) == EXPANDING;
    }

    /**
     * Check if the service is busy loading a playlist.  The status is retrieved from SharedPreferences
     * data.
     *
     * @param context  The context from which isLoading is called.
     *
     * @return true if the current status is set to loading or expanding, false otherwise.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        // Check if the service is current loading or expanding a playlist
        final PlaylistStatus currentStatus = getStatus(context);
        // Expanding counts as loading, so callers treat an expansion as part of the load.
        return currentStatus == LOADING ||
               currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * True while saving or expanding, the states a caller should not interrupt; loading does not
     * count as busy.
     */
    static boolean isBusy(final ContextWrapper context)
    {
        PlaylistStatus currentStatus = getStatus(context);

        return (currentStatus == SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Save a playlist to a file, and broadcast the result.
     *
     * @param playlist  The playlist to save.
     * @param filename  The name of the file to save it to.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Make sure there is a valid file name and playlist to be saved
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // The status is stored before the save starts, so onDestroy sees SAVING and does not
            // cancel storage.
            setStatus(SAVING);
            storage = new PlaylistLoader(playlist);

            if (storage != null)
            {
                try
                {
                    storage.save(this, filename);
                    setStatus(SAVED);

                    final Intent saveSuccessBroadcast = new Intent();
                    saveSuccessBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    saveSuccessBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    saveSuccessBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saveSuccessBroadcast);
                    // Returning here skips the shared failure path below, which handles a null or
                    // empty argument and an IOException alike.
                    return;
                }
                catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(ERROR_SAVING);
        // The filename may be null here; broadcastError then leaves out that extra.
        broadcastError(filename, null);
    }

    /**
     * Set the current playlist, the one to be expanded or saved.
     *
     * @param playlist  An object containing the current playlist info.
     */
    static void setCurrentPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * Set the status of the PlaylistManager, and store it in SharedPreferences.
     *
     * @param newStatus The new status of the PlaylistManager.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        // Set before the write to preferences, so a broadcast sent right after this call reports
        // the new status.
        status = newStatus;

        // Store the new status in SharedPreferences
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, newStatus.name());
                // commit() is synchronous, so the status is on disk before any broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    // --------------------------- METHODS ---------------------------

    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the failure reason from this extra, so setStatus must be called before
        // this method.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The PlaylistManager's results are broadcast locally within the app
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * If a playlist is being loaded or expanded when the service is destroyed, cancel the
     * operation.
     */
    @Override
    public void onDestroy()
    {
        // Unless a playlist is being saved, cancel any running load.
        if (status != SAVING)
        {
            if (storage != null)
            {
                // A load or save in progress is stopped through the cancel mode that
                // PlaylistLoader checks.
                if (storage.isLoading() || storage.isSaving())
                    storage.cancelMode = PlaylistLoader.CancelMode.CANCEL;
            }
        }

        // Cancel any running expansion.
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Load a playlist from a file.
     *
     * @param maxFileAge  The maximum time in milliseconds since the playlist file was last
     *                    saved to the device. If the file has been saved to the device more than
     *                    this period in the past, it is considered stale and is not loaded.
     *                    A value of 0 or less means no limit.
     * @param filename    A filename string.
     *
     * @return the loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxFileAge)
    {
        Playlist playlist = null;

        storage = new PlaylistLoader();

        if (storage != null) {
            try {
                // Cache the current time in milliseconds since January 1970
                final long currentTime = System.currentTimeMillis();

                storage.open(this, filename);
                // A file that cannot be parsed is reported through hasFailed, not thrown.
                if (storage.hasFailed())
                    setStatus(ERROR_LOADING);

                if (!storage.isCancelled() && !storage.hasFailed())
                {
                    // Example: saved at 1,000,000 ms and read at 1,090,000 ms gives an age of
                    // 90,000 ms.
                    final long fileAge = currentTime - storage.timestamp;

                    // Don't load a file that is older than the maximum
                    if (maxFileAge > 0 && (fileAge < 0 || fileAge > maxFileAge))
                    {
                        setStatus(STALE);
                        return null;
                    }

                    playlist = storage.read(this);
                    setStatus(FRESH);
                    // The playlist is also handed to AudioService here, before the loaded
                    // broadcast is sent.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (final FileNotFoundException e) {
                // Missing file is a separate status so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        // Stays null when the load was cancelled or stopped, the file was stale, or loading
        // failed; the status set above gives the reason.
        return playlist;
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 86,400,000 ms applies only when the extra is absent; createLoadIntent
                // always passes 0.
                final long fileAgeLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);  // 24 hours

                // Make sure the file to load has a filename
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, fileAgeLimit);

                    // Has loading been cancelled?
                    if (cancelled ||
                        (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    // Was the playlist loaded?
                    else if (playlist != null) {
                        final Intent loadPlaylistBroadcast = new Intent();
                        loadPlaylistBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadPlaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored as the current playlist before the broadcast goes out, so
                        // receivers can read it straight away.
                        setCurrentPlaylist(playlist);
                        loadPlaylistBroadcast.putExtra(EXTRA_FILENAME, filename);
                        loadPlaylistBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadPlaylistBroadcast);
                    }
                    else
                    {
                        final Intent loadPlaylistBroadcast = new Intent();
                        loadPlaylistBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadPlaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds STALE, NOT_FOUND or ERROR_LOADING, telling receivers why
                        // nothing was loaded.
                        loadPlaylistBroadcast.putExtra(EXTRA_STATUS, status.name());
                        loadPlaylistBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadPlaylistBroadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(EXPANDING);

                // Retrieve the playlist to be expanded from local static storage
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final Playlist expandedPlaylist;
                    
                    final String playlistId = currentPlaylist.id;

                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, so saving may be requested with no name;
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(filename) &&
                                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Has expansion been cancelled?
                    if (cancelled)
                    {
                        expandedPlaylist = null;
                        setStatus(CANCELLED_EXPANDING);
                        // Reported once: the checks below would report it again, as cancelled or as
                        // an expand error.
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }

                    // Otherwise, check that the current playlist is defined, and that
                    // the app's resources can be retrieved before expanding it
                    else if (currentPlaylist == null)
                        expandedPlaylist = null;
                    else
                    {
                        final Resources resources = getResources();

                        if (resources == null)
                            expandedPlaylist = null;
                        else
                        {
                            expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander == null)
                                expandedPlaylist = null;
                            else
                            {
                                // Each extra defaults to resource id 0, and getStringArray throws
                                // Resources.NotFoundException for an id it cannot find.
                                final String[] files = resources.getStringArray(fileResId),
                                               titles = resources.getStringArray(titleResId),
                                               descriptions = resources.getStringArray(descResId),
                                               trackTypes = resources.getStringArray(typeResId);
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.description = currentPlaylist.description;
                                expander.language = currentPlaylist.language;
                                expandedPlaylist = expander.expand(files,
                                                                   titles,
                                                                   descriptions,
                                                                   trackTypes).
                                    getPlaylist();
                            }
                        }
                    }

                    // Has expanding the playlist been cancelled?
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    // Have all the audioItems been expanded successfully?
                    else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService is told about the playlist from before expansion, not the
                        // expanded one.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        final Intent expandPlaylistBroadcast = new Intent();
                        expandPlaylistBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandPlaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast and
                        // before any save.
                        setCurrentPlaylist(expandedPlaylist);
                        expandPlaylistBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandPlaylistBroadcast);

                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, so this early write only marks the service busy
                // sooner.
                setStatus(SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * When a request to cancel a task is detected, set this service's cancelled flag, cancel
     * any playlist load or expansion that is currently running, and then stop the service itself.
     *
     * @param intent  The intent used to launch the onStartCommand method.
     * @param flags   The runtime flags.
     * @param startId The service start id.
     *
     * @return the value of the superclass's onStartCommand method.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            // Is this a cancel service request?  If it is, cancel any playlist load or
            // expansion operations that are currently running.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread, so the flag and cancel modes reach a task already
                // running on the worker thread.
                cancelled = true;
                if (storage != null)
                    storage.cancelMode = PlaylistLoader.CancelMode.CANCEL;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The cancel intent is still passed to super, so it is queued to onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
