/*
 * Runs playlist work on an IntentService worker thread: LOAD intents read a saved playlist file
 * and check its age, EXPAND intents build an updated playlist from four string-array resources,
 * and SAVE intents write the current playlist to a file. Each step records its progress through
 * setStatus, which updates a field and also persists the status name to shared preferences, so
 * that the static is* helpers and readStatus can query it from other components. Results leave as
 * local broadcasts whose action names share the prefix returned by getActionPrefix. The loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE read, so either one without an
 * earlier successful LOAD or setCurrentPlaylist ends in an error status. CANCEL intents are
 * handled on the calling thread in onStartCommand, which flags the loader and expander the worker
 * is using.
 */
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
 * Loads, expands and saves playlists in the background.
 */
public class Audio174866_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, hence volatile; it holds whichever loader was created most
     * recently.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by a CANCEL intent and never cleared, so once it is set, every later LOAD or EXPAND
     * handled by this service instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives one service instance: IntentService stops once its queue
     * drains, and the next instance still finds the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirror of the value last written by setStatus; the broadcasts read it to report how an
     * operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio174866_PlaylistManager() {
        super("Audio174866_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method depends on this manager, and the service has a usable Context
        // only from onCreate on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is told to cancel unless the current status is
        // SAVING, in which case it is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        // An expander that is running or pending is cancelled, so the worker sees isCancelled and
        // reports CANCELLED_EXPANDING.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
     * expander while the worker is still busy with an earlier intent, instead of waiting its turn.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then applies its own cancellation to
                // the loader and expander.
                stopSelf();
            }
        }

        // The CANCEL intent still goes to the superclass and is queued; onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so LOAD,
     * EXPAND and SAVE never overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which
                // is one day; createLoadIntent passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                // A missing or empty filename fails before any file access; the error broadcast
                // carries the filename only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading ends, so a cancelled load reports
                    // CANCELLED_LOADING even if loadPlaylist returned a playlist; an expander left
                    // over from an earlier EXPAND intent is also consulted.
                    if (cancelled || loader != null && loader.isCancelled() || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers NOT_FOUND, STALE and ERROR_LOADING from
                        // loadPlaylist, and the broadcast carries that status name so receivers
                        // can tell them apart.
                        if (playlist == null) {
                            final Intent myIntent = new Intent();
                            myIntent.setAction("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            myIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS", status.name());
                            myIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(myIntent);
                        } else {
                            if (playlist != null) {
                                final Intent myIntent = new Intent();
                                myIntent.setAction("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // store as the current playlist
                                currentPlaylist = playlist;
                                myIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filename);
                                myIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(myIntent);
                            }
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist in the static field, not on anything in the
                // intent.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;

                    Playlist updatedPlaylist = null;
                    // Each resource ID extra defaults to 0 when absent.
                    final int filesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME");
                    // Saving is requested only when the filename is not empty. For example, ""
                    // gives false without reading the flag, while a missing filename (null) still
                    // reads the flag, and savePlaylist then turns the null name into ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)?intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false):false;

                    // A cancel seen before expansion starts returns at once, before any expander
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        // Each break leaves updatedPlaylist null, which is reported below as
                        // ERROR_EXPANDING.
                        expansion: {
                            if (playlist == null) break expansion;
                            final Resources resources = getResources();
                            if (resources == null) break expansion;
                            // The expander is stored in the field before expand() runs, so a
                            // CANCEL in onStartCommand or onDestroy can reach it mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander == null) break expansion;
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.category = playlist.category;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.language = playlist.language;
                            updatedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                    // A cancel that arrives during expand() is reported as cancellation rather than
                    // as an error or success.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (updatedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (updatedPlaylist != null) {
                                final Intent myIntent = new Intent();
                                myIntent.setAction("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // store as the current playlist
                                currentPlaylist = updatedPlaylist;
                                myIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.PLAYLIST_ID", updatedPlaylist.id);
                                broadcastManager.sendBroadcast(myIntent);
                            }
                            // The save runs in the same worker call, after the EXPANDED broadcast,
                            // so the status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(updatedPlaylist, filename);
                            }
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.action.SAVE".equals(action)) {
                // Because SAVING is set before savePlaylist checks its inputs, a SAVE with no
                // current playlist goes from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do; cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the read playlist only when the file opens, has not failed or been cancelled, and is
     * fresh enough; every other path returns null, with the status explaining why, except a
     * cancel, which leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist loadedPlaylist = null;

        // The loader is stored in the field before open() so onStartCommand and onDestroy can
        // cancel it while it reads.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The age is measured from the moment just before the file is opened.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A file that cannot be parsed is reported through hasFailed, not thrown.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A maxAgeMillis of 0 or less skips this check. Otherwise a future timestamp,
                    // which gives a negative age, also counts as stale. For example, now
                    // 100,000,000 and timestamp 10,000,000 give an age of 90,000,000, which is
                    // above the 86,400,000 default, so the result is STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // saved copy is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // hand the playlist to AudioService
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for NOT_FOUND to be set; the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Writes through a new loader wrapped around the given playlist. Success sends PLAYLIST_SAVED
     * with the filename; any failure, including a null playlist or a null or empty filename, ends
     * in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean errorOccurred = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            errorOccurred = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onDestroy and a CANCEL intent reach the loader doing this
            // save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent myIntent = new Intent();
                    myIntent.setAction("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    myIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(myIntent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    errorOccurred = true;
                }
            }
        }
        if (errorOccurred) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call in this process sees the new status as
     * soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The reported status is whatever setStatus stored last, so each caller sets the status before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent myIntent = new Intent();
        myIntent.setAction("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.broadcast.ERROR");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            myIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            myIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(myIntent);
    }

    /**
     * With a max age of 0, a load started through this intent never ends as STALE.
     */
    static Intent createLoadIntent( final Context context, final String filename ) {
        // create a playlist loading intent that can be invoked using startService
        final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.action.LOAD", null, context, Audio174866_PlaylistManager.class );
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filename);
        // a max age of 0 disables the staleness check
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Receivers can match this service's action and broadcast names against this shared prefix.
     */
    static public String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.";
    }

    /**
     * Counts EXPANDING as loading too. Like the other is* helpers, it reads the persisted status,
     * so it reflects the last status written even after the service has stopped.
     */
    static boolean isLoading( final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = Audio174866_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding( final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = Audio174866_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Also treats EXPANDING as saving, so during expansion isLoading, isExpanding and isSaving all
     * return true.
     */
    static boolean isSaving( final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = Audio174866_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been written; a stored name that matches no
     * PlaylistStatus constant makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus( final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences( "com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager", MODE_PRIVATE );
        if ( prefs != null ) {
            if ( prefs.contains("STATUS") ) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components supply the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

}
