/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, reports each
 * outcome as a local broadcast, and stores the current PlaylistStatus in shared preferences so
 * other components can query it through readStatus and the isXxx helpers. onHandleIntent
 * dispatches on the action. LOAD reads a file with a PlaylistLoader and keeps the result in the
 * static loadedPlaylist. EXPAND builds a new playlist from four string-array resources plus the
 * loaded playlist's metadata, and can save it afterwards. SAVE writes loadedPlaylist to a file.
 * CANCEL is acted on in onStartCommand on the main thread, which sets cancelled and signals the
 * current loader and expander; the worker checks these after each long step, so the fields they
 * share are volatile.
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

public class Audio174870_PlaylistManager extends IntentService {
    
    /**
     * Name of the preferences file that holds the last status under PREFS_STATUS; readStatus reads
     * the same file, so the status outlives any one service instance.
     */
    private static final String PREFS = "com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Request actions handled by this service; onHandleIntent does nothing for CANCEL, which
     * onStartCommand handles instead.
     */
    private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.action.CANCEL";
    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this process get
     * them; each is sent with the DEFAULT category.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.broadcast.ERROR";
    /**
     * Keys for intent extras, used both in incoming requests and in outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Default age limit for a LOAD intent that has no max-age extra; createLoadIntent always sets
     * 0 instead.
     */
    private static final long ONE_DAY_MILLISECS = DateUtils.DAY_IN_MILLIS;
    
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile; it mirrors the copy kept in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current loader and expander, stored in fields so onStartCommand and onDestroy can signal
     * them from the main thread while the worker runs them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand when a CANCEL arrives, and nothing in this class sets it back to
     * false.
     */
    private volatile boolean cancelled;
    
    /**
     * Set in onCreate; every broadcast goes through it, so no intent can be handled before it
     * exists.
     */
    @SuppressWarnings("all")private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it survives when the service stops between intents; a successful LOAD or EXPAND
     * sets it, as does setLoadedPlaylist, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    
    public Audio174870_PlaylistManager() {
        super("Audio174870_PlaylistManager");
    }
    
    /**
     * Builds an explicit LOAD intent. A max age of 0 makes loadPlaylist skip the staleness check,
     * so a readable file loads whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio174870_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the deserialized playlist, or null if the file is missing, unreadable, stale or
     * cancelled. Each null path sets a matching status (NOT_FOUND, ERROR_LOADING or STALE), except
     * cancellation, which leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Assigned to the field before opening so that a cancel arriving during the open can reach
        // it.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
        
            try {
                final long startTimeMillis = System.currentTimeMillis();
        
                loader.open(this, filename);
                
                // a file that cannot be parsed is reported through hasFailed, not thrown
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            
                // bail out if cancellation requested
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                
                // otherwise check file age, return null if stale
                final long ageMillis = startTimeMillis - loader.timestamp;
                
                // Checked only when maxAgeMillis is above 0. Example: a one-day limit of
                // 86,400,000 with a file stamped 90,000,000 ms before start gives an age over the
                // limit, so STALE. A negative age, meaning a timestamp in the future, also counts
                // as stale.
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                
                // otherwise deserialize
                playlist = loader.read(this);
                
                // Reached only after read returns; if read throws IOException, the catch sets
                // ERROR_LOADING instead.
                setStatus(PlaylistStatus.FRESH);
                
                // AudioService hears of the fresh load before onHandleIntent sends the LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
                
            } catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to produce NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // read from prefs
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS, MODE_PRIVATE);
     
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the leading part of the action and broadcast names above.
     */
    public static String getPrefix() {
        return "com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.";
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
     * broadcast. Otherwise the status goes SAVING, then SAVED with a SAVED broadcast, or
     * ERROR_SAVING on IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Kept in the field so onDestroy can see it; onDestroy does not cancel the loader while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        
        if (loader != null) {
        
            try {
                loader.save(this, filename);
        
                setStatus(PlaylistStatus.SAVED);
        
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step. commit writes synchronously, so readStatus in
     * another component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        
        // write to prefs
        final SharedPreferences prefs = this.getSharedPreferences(PREFS, MODE_PRIVATE);
        final SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
     
        if (editor != null) {
            editor.putString(PREFS_STATUS, newStatus.name());
            editor.commit();
        }
    }
    
    /**
     * Carries the current status name so receivers can tell which failure happened; the filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers go by the last stored status, which can have been written by an instance that
     * is no longer running.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if load in progress then force to close ASAP
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents are handled one at a time on the worker thread, in the order they arrived.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
            
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, a file older than one day counts as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                
                // Checked after loading because a cancel can arrive while loadPlaylist runs;
                // cancellation overrides any result, including a loaded playlist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // loadedPlaylist is set before the broadcast, so receivers can call
                // getLoadedPlaylist when it arrives.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Carries the status that loadPlaylist set, such as NOT_FOUND or STALE, so
                    // receivers can tell why nothing loaded.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Needs an earlier LOAD or setLoadedPlaylist; without a loaded playlist it fails
                // at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a concurrent setLoadedPlaylist cannot swap the
                // playlist during expansion.
                final Playlist thePlaylist = loadedPlaylist;
                
                if (thePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                String playlistId = thePlaylist.id;
                Playlist expandedPlaylist = null;
                // A missing extra leaves 0, which is not a valid resource id, so getStringArray
                // then throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Requires the flag to be true and the filename not to be empty. A null filename
                // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, thePlaylist.id);
                    return;
                } else if (thePlaylist != null) {
                    Resources resources = getResources();
                    
                    if (resources != null) {
                        // The new playlist keeps the source's id and name, and its four
                        // descriptive fields are copied across below.
                        expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.name);
                        
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                        
                            expander.author = thePlaylist.author;
                            expander.category = thePlaylist.category;
                            expander.description = thePlaylist.description;
                            expander.language = thePlaylist.language;
                        
                            // The four arrays are passed in this order; the expander decides how
                            // they pair up.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }
                
                // A cancel during expansion overrides any result, so neither EXPANDED nor the save
                // follows.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService is given the source playlist, and is called before
                    // loadedPlaylist is replaced.
                    AudioService.onPlaylistExpanded(thePlaylist);
                    
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, a SAVE writes the expanded playlist.
                        loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    
                    // Runs on the same worker thread, so the status moves on from EXPANDED to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds at this moment; if it is null, the result is
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    // cancel requests are acted on here, before they reach the worker queue
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy with an
        // earlier intent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                // Ending the service leads to onDestroy, which signals the loader and expander
                // again under its own conditions.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued for onHandleIntent, where it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
