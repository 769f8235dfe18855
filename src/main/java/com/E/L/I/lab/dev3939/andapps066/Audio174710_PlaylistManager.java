/*
 * An IntentService that loads, expands and saves playlists on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL actions. onHandleIntent sends each action to loadPlaylist, the expander
 * or savePlaylist, and reports the outcome to in-process receivers through LocalBroadcastManager.
 * The status field is assigned only in setStatus, which also writes it to shared preferences, so
 * static helpers such as readStatus and isLoading can query it from any Context. The loaded or
 * expanded playlist is kept in a static field shared across service instances, and EXPAND and SAVE
 * take it as their input. CANCEL is acted on in onStartCommand on the main thread, so it can flag
 * a loader or expander that is busy on the worker thread.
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

public class Audio174710_PlaylistManager extends IntentService {

	/**
	 * Set after a successful load or expand, and read by getCurrentPlaylist and by the EXPAND and
	 * SAVE actions.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread to cancel work
	 * running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Audio174710_PlaylistManager() {
		super("Audio174710_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is read whatever its
	 * timestamp; a LOAD intent without this extra defaults to one day instead.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174710.PlaylistManager.action.LOAD", null,
				context, Audio174710_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on any failure, with status set to ERROR_LOADING, STALE or NOT_FOUND; on
	 * success it sets FRESH and notifies AudioService. When the loader reports itself cancelled,
	 * it returns null without changing the status, and onHandleIntent detects the cancellation
	 * afterwards.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before opening the file and compared below with the
				// timestamp the loader reads.
				long millisecs = System.currentTimeMillis();

				loader.open(this, filename);
				// A file that cannot be parsed is reported through hasFailed, not thrown.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;

				// Example: now 1,000,000 and loader timestamp 900,000 give a delta of 100,000 ms,
				// well within a one-day limit of 86,400,000.
				long millisecs_delta = millisecs - loader.timestamp;

				// The age rule applies only when a positive limit is given; a negative delta,
				// meaning a timestamp later than now, also counts as stale.
				if (max_age_millisecs > 0
						&& (millisecs_delta < 0 || millisecs_delta > max_age_millisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// The playlist body is read only after the age check has passed.
				playlist = loader.read(this);

				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so any Context can call it; returns
	 * UNKNOWN when nothing is stored. Enum valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus new_status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps066.Audio174710.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			new_status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return new_status;
	}
	
	public static String getPrefsName() {
		return "com.E.L.I.lab.dev3939.andapps066.Audio174710.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * and an error broadcast. On success, PLAYLIST_SAVED is broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast_intent = new Intent();
				broadcast_intent
						.setAction("com.E.L.I.lab.dev3939.andapps066.Audio174710.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast_intent
						.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast_intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME",
						filename);
				localBroadcastManager.sendBroadcast(broadcast_intent);
				// Returning here skips the error reporting at the end.
				return; // No error
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid arguments or when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus new_status) {
		status = new_status;
		SharedPreferences settings = getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps066.Audio174710.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", new_status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; the filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.E.L.I.lab.dev3939.andapps066.Audio174710.PlaylistManager.broadcast.ERROR");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast_intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null)
			broadcast_intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		localBroadcastManager.sendBroadcast(broadcast_intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before onHandleIntent runs, because every result is broadcast through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Loading is not cancelled while saving
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread and handles one intent at a time in queue order.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps066.Audio174710.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the intent does not carry a max age.
				long max_age_millisecs = intent.getLongExtra(
						"com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename is reported as ERROR_LOADING without attempting a
				// load.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// loadPlaylist returns null both on cancel and on failure, so cancellation is
					// checked first to report CANCELLED_LOADING instead.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent
									.setAction("com.E.L.I.lab.dev3939.andapps066.Audio174710.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast_intent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so a receiver calling getCurrentPlaylist
							// sees the new playlist.
							currentPlaylist = playlist;
							broadcast_intent.putExtra(
									"com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME",
									filename);
							broadcast_intent.putExtra(
									"com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							localBroadcastManager.sendBroadcast(broadcast_intent);
						}
						return;
					} else {
						// Not cancelled but null, so status still holds the ERROR_LOADING, STALE
						// or NOT_FOUND value set by loadPlaylist, and it is sent along.
						Intent broadcast_intent = new Intent();
						broadcast_intent
								.setAction("com.E.L.I.lab.dev3939.andapps066.Audio174710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast_intent
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast_intent.putExtra(
								"com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS",
								status.name());
						broadcast_intent.putExtra(
								"com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME",
								filename);
						localBroadcastManager.sendBroadcast(broadcast_intent);
						return;
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if ("com.E.L.I.lab.dev3939.andapps066.Audio174710.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist new_playlist = null;
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlist_id = playlist.id;
					// All four ids must name string-array resources; an absent extra becomes 0,
					// and Resources.getStringArray throws Resources.NotFoundException for an id it
					// cannot find.
					int files_res_id = intent
							.getIntExtra(
									"com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titles_res_id = intent
							.getIntExtra(
									"com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptions_res_id = intent
							.getIntExtra(
									"com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int track_type_res_id = intent
							.getIntExtra(
									"com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					// The filename to save to after expanding, if requested
					String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME");
					boolean save_after_expanding = false;
					// Saving needs both the flag and a non-empty filename; a null filename passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false))
						save_after_expanding = true;
					// A cancel that arrived before expansion starts skips the resource reads
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Expand the playlist with file references.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(files_res_id);
								String[] titles = resources
										.getStringArray(titles_res_id);
								String[] descriptions = resources
										.getStringArray(descriptions_res_id);
								String[] track_types = resources
										.getStringArray(track_type_res_id);
								expander.description = playlist.description;
								expander.language = playlist.language;
								expander.author = playlist.author;
								expander.category = playlist.category;
								new_playlist = expander.expand(files, titles,
										descriptions,
										track_types).getPlaylist();
							}
						}
					}
					// Catches a cancel that arrived while expand was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					}
					// On success the current playlist is replaced and then saved if requested; the
					// save reports its own SAVED or ERROR_SAVING outcome.
					if (new_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (new_playlist != null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent
									.setAction("com.E.L.I.lab.dev3939.andapps066.Audio174710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast_intent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = new_playlist;
							broadcast_intent.putExtra(
									"com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.PLAYLIST_ID",
									new_playlist.id);
							localBroadcastManager.sendBroadcast(broadcast_intent);
						}
						if (save_after_expanding) {
							savePlaylist(new_playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
					return;
				}
				// Reached only when there was no current playlist to expand, so no playlist id is
				// available for the broadcast.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if ("com.E.L.I.lab.dev3939.andapps066.Audio174710.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME"));
			} else if ("com.E.L.I.lab.dev3939.andapps066.Audio174710.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be busy, so cancelling here reaches a
		// load or expand in progress. The CANCEL intent is still passed to super and queued, and
		// onHandleIntent ignores it later.
		if (intent != null
				&& "com.E.L.I.lab.dev3939.andapps066.Audio174710.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
