/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. LOAD opens the named file, rejects it if it is older than a
 * maximum age, and stores the result in a static current playlist. EXPAND builds a new playlist
 * from the current one plus four string-array resources, and SAVE writes the current playlist out.
 * Status is recorded both in a volatile field and in shared preferences under "STATUS", so the
 * static helpers can read it from any context. CANCEL is caught in onStartCommand on the main
 * thread, which flags the running loader or expander before the worker thread finishes.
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

public class Audio174712_PlaylistManager extends IntentService {
	
	/**
	 * Prefix that the action and broadcast strings here begin with; the extra keys use a shorter
	 * prefix without Audio174712.
	 */
	public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.";
    }
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by setStatus on the worker thread and read in onDestroy and broadcastError, hence
	 * volatile; it mirrors the value stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Held so that cancel and onDestroy can reach the loader in use; each load and each save
	 * replaces it with a new one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives service instances and can be shared through getCurrentPlaylist and
	 * setCurrentPlaylist; it is replaced after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	public Audio174712_PlaylistManager() {
        super("Audio174712_PlaylistManager");
    }
	/**
	 * A max age of 0 turns off the staleness check in load, whereas a LOAD intent without that
	 * extra defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.action.LOAD" 
				, null, context, Audio174712_PlaylistManager.class);
		i.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			// CANCEL is handled here because IntentService runs queued intents one at a time, so
			// the CANCEL would otherwise wait behind the very load or expand it should stop; the
			// intent is still queued by super and does nothing there.
			if ("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
        }
        return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once; with a null name the error broadcast
				// carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = load(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read during a
					// cancel is never published.
					if (cancelled 
							|| (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							i.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						}						
					} else {
						// A null playlist here means load ended as NOT_FOUND, STALE or
						// ERROR_LOADING, and that status goes out with the broadcast.
						Intent i = new Intent();
						i.setAction("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				// Expanding needs a playlist already loaded or set; without one only an error is
				// sent.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String oldPlaylistId = oldPlaylist.id;
					Playlist newPlaylist = null;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = 
						intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = 
						intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = 
						intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = 
						intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename =
						intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so the flag can be true; save
					// then rejects the null name and reports ERROR_SAVING after EXPANDED.
					final boolean saveAfterExpanding = 
						!"".equals(filename) && intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked before reading resources so a cancel that arrived earlier skips the
					// expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] 
								files = res.getStringArray(filesResId)
								,titles = res.getStringArray(titlesResId);
								String[] 
								descriptions = res.getStringArray(descriptionsResId)
								,trackTypes = res.getStringArray(trackTypesResId);
								// The new expander starts from the old playlist's id and name and
								// takes over its settings, so expanding adds tracks without
								// changing playlist identity.
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								expander.description = oldPlaylist.description;
								expander.language = oldPlaylist.language;
								newPlaylist = 
									expander
									.expand(files, titles, descriptions, trackTypes)
									.getPlaylist();
							}
						}
					}
					// A cancelled expansion is reported as cancelled whether or not expand still
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the old playlist, before currentPlaylist is replaced
						// below.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							i.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							save(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING and an error broadcast.
				save(currentPlaylist, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME"));
			} else if ("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.action.CANCEL".equals(action)) {
				
			}
		}
	}
	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN when nothing has been stored yet, so
	 * callers need no running service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null 
				&& settings.contains("STATUS")) {
			String statusString = 
				settings.getString("STATUS"
						, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	/**
	 * Returns the playlist only when the file opens, has not failed or been cancelled, and is
	 * young enough; every other path returns null with the status set to say why.
	 */
	private Playlist load(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.open(this, filename);
				// A file that cannot be parsed is reported through hasFailed, not thrown.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				} else {
					// For example, with a max age of one day (86,400,000 ms) and a file stamped
					// two days before startTime, age is 172,800,000, which is over the limit, so
					// the result is STALE; a stamp later than startTime gives a negative age and
					// is also STALE.
					long age = startTime - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The playlist is handed to AudioService only when it is fresh; stale or
						// failed reads give null and hand it nothing.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// The playlist stays null, so the caller sends PLAYLIST_NOT_LOADED with status
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; success returns early after
	 * PLAYLIST_SAVED, and every other path falls through to ERROR_SAVING and an error broadcast.
	 */
	private void save(Playlist playlist, String filename) {
		if (playlist != null 
				&& filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets onStartCommand and onDestroy reach the save in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}		
		}			
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Updates the field and the preferences together; commit writes synchronously, so readStatus
	 * elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = 
			getSharedPreferences(
					"com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor;
		if (settings != null && (settingsEditor = settings.edit()) != null) {
			settingsEditor.putString(
					"STATUS", status.name());
			settingsEditor.commit();
		}
	}
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so destroying the service does not
		// cancel a save that is under way.
		if (status != PlaylistStatus.SAVING 
				&& loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Sends the current status name, adding the filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * These helpers read the persisted status, so they can be called from any component without
	 * binding to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
}
