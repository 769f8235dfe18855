/*
 * Shows one playlist of audio tracks in a list, plays them through a bound AudioService, and keeps
 * an embedded player bar (seek bar, times, title, play and pause buttons, shuffle and repeat
 * indicators) in step with that service. The playlist is built directly from resource arrays or,
 * when expandable, obtained from Audio174711_PlaylistManager: the activity sends it LOAD, EXPAND
 * and SAVE intents, and the manager's local broadcasts replace the shared playlist field. onStart
 * binds the player service and registers three receivers, and onStop saves the playlist, unbinds
 * and unregisters, so service references and receivers are live only between those calls.
 * Context-menu choices carry a track position into ringtone setting (after a write-settings and
 * storage-permission round trip held in pendingType and pendingPosition), sharing, cache
 * downloads, playback commands, or a track-info dialog filled by background metadata tasks whose
 * results are posted back through the handler.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player bar buttons and as the adapter's row-click and
 * context-menu callback, so AudioListAdapter reports list positions straight into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio174711 extends AndromoActivity
		implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable is its only use here.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	// Context menu groups
	private final static int GROUP_RINGTONE = 1;
	/**
	 * Each constant is a ContextMenu group id, and the menu item id carries the track position, so
	 * onContextItemSelected reads the action from the group and the row from the item id.
	 */
	private final static int GROUP_NOTIFICATION_SOUND = 2;
	private final static int GROUP_ALARM_SOUND = 3;
	private final static int GROUP_SHARE = 4;
	private final static int GROUP_INFO = 6;
	/**
	 * onCreateItemContextMenu adds only the INFO, RINGTONE, NOTIFICATION_SOUND, ALARM_SOUND and
	 * SHARE groups; the download, playback, reset and delete groups are dispatched in
	 * onContextItemSelected but are not added by that method.
	 */
	private final static int GROUP_DOWNLOAD_AND_PLAY = 11;
	private final static int GROUP_DOWNLOAD = 12;
	private final static int GROUP_CANCEL_DOWNLOAD = 13;
	private final static int GROUP_PLAY = 14;
	private final static int GROUP_PLAY_ALTERNATE = 15;
	private final static int GROUP_PAUSE = 16;
	private final static int GROUP_STOP = 17;
	private final static int GROUP_RESET_POSITION = 18;
	private final static int GROUP_DELETE = 19;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It stays
	 * apart from the runtime permission request codes, which reuse the pending type values 1 to 3.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog dialogs: the info sheet
	 * and the indeterminate progress shown while its data is fetched.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Track whose info is being fetched; non-null while the progress dialog is waiting. Saved
	 * under "GettingTrackInfo" so a restored activity knows a fetch was in flight.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Background task producing the track info, kept so that cancelling the progress dialog or
	 * destroying the activity can cancel it.
	 */
	AsyncTask<?, ?, ?> trackInfoTask;
	/**
	 * True from the moment the info dialog is shown until OK or cancel closes it;
	 * resetTrackInfoDialog fills views only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * These strings are the dialog's contents. resetTrackInfoDialog hides a section's heading,
	 * divider and text when its value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view, read from the live view in
	 * onSaveInstanceState and re-applied after the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * Stream address whose metadata fetch ended with error code -1 or -3; onPrepareDialog skips
	 * the network for that address. Declared volatile so a write from the task callback is seen by
	 * UI-thread readers.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved across
	 * recreation and compared with the no_track string to decide whether the title may be
	 * replaced.
	 */
	private String statusText;
	/**
	 * Options menu refresh item whose action view shows loading progress; null before the menu
	 * exists or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed, so onCreateOptionsMenu can expand
	 * the refresh action once it is built.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the menu; set only when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable for this screen's resource arrays; decides whether the
	 * playlist goes through the manager's load, expand and save cycle.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, updateAdapter and onServiceConnected start track 0 once the service is free, then
	 * clear it.
	 */
	private boolean playFirstTrack;
	private boolean retainingInstance;
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * updateAdapter or onServiceConnected runs first with both a playlist and a service consumes
	 * it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Label used in the share fallback text; -1 until onCreate assigns the default label.
	 */
	int labelId = -1;
	/**
	 * Pending set-as request kept across the permission dialogs: type 1 ringtone, 2 notification
	 * sound, 3 alarm sound, with the track position; both are -1 when nothing is pending and are
	 * reset on denial, cancel or completion.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	/**
	 * Receivers are registered and unregistered through this instance in onStart and onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Playlist info
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Player
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Darker swatch from onToolbarSwatchReady, painted behind the player controls.
	 */
	private int toolbarColor;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one already showing
	 * instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Tints for active (primary) and inactive (secondary) controls; applyToolbarColor replaces
	 * both at the end of onCreate and again when the toolbar swatch arrives.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	// Playback
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
	 * called and stays so until onStop unbinds. onStart binds only when both are false, so one
	 * binding is made per start.
	 */
	private AudioCacheService audioCacheService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private PlaylistCacheTask cacheTask;

	// Toolbar/action bar
	private ImageButton playButton;
	/**
	 * Play and pause buttons are looked up lazily and cached; updatePlayControls shows exactly one
	 * of them.
	 */
	private ImageButton pauseButton;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * A non-null receiver field means it is currently registered; onStop unregisters it and sets
	 * the field back to null.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Ringtone, notification and alarm entries are left out of the context menu while these flags
	 * are false, and onContextItemSelected ignores their groups too.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	// Embedded player
	private SeekBar seekBar;
	/**
	 * View references cached on first use; trackTitleView and seekBar are cleared in onStop and
	 * playTrack so they are looked up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Phase of the blinking current-time label, flipped by the blinker runnable.
	 */
	private boolean blinkOn = false;
	/**
	 * Created along with the activity on the main thread, so runnables posted to it update views
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the share text "title (album, artist, year) uri" and wraps it in the listening_to
	 * string. Example: title "Song", no album, artist "Band", year "1999", remote uri U gives
	 * "Song (Band, 1999) U".
	 */
	private String describeTrack(AudioItem track) {
		String description = "";
		if (track != null) {
			String trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				description = trackTitle;
				String trackAlbum = track.album;
				String trackArtist = track.artist;
				String trackYear = track.year;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				// The parentheses appear only if at least one of album, artist or year is
				// non-empty, and the present values are joined with ", " in that order.
				if (hasAlbum || hasArtist || hasYear) {
					description = description + " (";

					if (hasAlbum) {
						description = description + trackAlbum;
						if (hasArtist) {
							description = description + ", " + trackArtist;
						}
						if (hasYear) {
							description = description + ", " + trackYear;
						}
					} else if (hasArtist) {
						description = description + trackArtist;
						if (hasYear) {
							description = description + ", " + trackYear;
						}
					} else if (hasYear) {
						description = description + trackYear;
					}

					description = description + ")";
				}

				// Remote tracks also carry their address after a space; local ones do not.
				if (track.isRemote()) {
					String url = track.uri;
					description = (description.length() > 0 ? description + " " : description) + url;
				}
			} else {
				// Without a title only the uri is used, and with neither the empty description is
				// still wrapped by the string below.
				String url = track.uri;
				if (url != null && url.length() > 0) {
					description = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Sets the selected track as a ringtone, notification or alarm sound once storage permission is granted
	 * @param type 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param position The selected position in the track list
	 */
	private void setAsWithPermission(int type, int position) {
		// Stored before any branch because the rationale dialog, onRequestPermissionsResult and
		// onActivityResult all read these fields rather than the parameters.
		pendingType = type;
		pendingPosition = position;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// On Android versions without runtime permissions checkSelfPermission reports granted, so
		// the else branch runs at once.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale path asks first and requests the permission only after a positive
				// click.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type (1 to 3), which is how
								// onRequestPermissionsResult picks ringtone, notification or
								// alarm; the track comes from pendingPosition.
								ActivityCompat.requestPermissions(Audio174711.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Negative or any other button drops the request so a later
								// permission result cannot act on a stale position.
								pendingType = -1;
								pendingPosition = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				// No explanation needed--we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// Type values map to RingtoneManager types; any other value does nothing but still
				// clears the pending request below.
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Load the playlist
	 * @param maxAgeMillis The maximum age when loading the saved playlist, in milliseconds
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Asks the playlist manager to load the saved JSON for this screen. Results come back as
		// PlaylistManager broadcasts to PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED falls
		// back to expandPlaylist.
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174711.PlaylistManager.action.LOAD", null,
				this, Audio174711_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174711_playlist.json");
		// onCreate passes 86400000 ms (24 hours) normally and 0 when a track-info dialog was open
		// or pending; onRestart passes 24 hours.
		intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Forgets the running info task and item without cancelling the task.
	 */
	static void stopTrackInfoLoading(Audio174711 activity) {
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
	}

	static void updateTrackInfoViews(Audio174711 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Used for live streams and as the fallback whenever no richer info exists. The task fields
	 * are cleared at once, while the dialog work is posted to the handler so it runs on the UI
	 * thread whatever thread called it.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String svTitle;
					String svShoutcast;
					// A null result or the shared empty() instance, compared by reference, shows
					// the track title alone with no stream section.
					if (info == null || info == ShoutcastMetadata.empty()) {
						svTitle = item.title;
						svShoutcast = "";
					} else {
						// With a song title, the dialog title becomes the track title, a blank
						// line, then the song: "Radio" and "Tune" give "Radio", newline, newline,
						// "Tune".
						String newline = System.getProperty("line.separator");
						svTitle = info.getSongTitle().length() > 0
							? item.title + newline + newline + info.getSongTitle()
							: item.title;
						// The stream section lists status (online when status is non-zero),
						// current and unique listeners, peak, maximum and bitrate, one per line.
						svShoutcast =
							getString(
									info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ newline
							+ getString(
							R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ newline + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
							+ getString(R.string.metadata_bitrate, info.bitrate);
					}

					Audio174711.this.trackInfoTitle = svTitle;
					Audio174711.this.trackInfoShoutcast = svShoutcast;
					// Stream info has no artist, album or year, so those sections are emptied and
					// resetTrackInfoDialog hides them.
					Audio174711.this.trackInfoArtist = "";
					Audio174711.this.trackInfoAlbum = "";
					Audio174711.this.trackInfoYear = "";
					Audio174711.this.trackInfoDescription = item.description;
					Audio174711.this.trackInfoScrollY = 0;
					Audio174711.this.showingTrackInfo = true;
					// showDialog calls onPrepareDialog, which fills the views from the fields set
					// just above, so they must be assigned first.
					Audio174711.this.showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Inactive modes get the secondary tint and the standard icon; SHUFFLE only switches to the
	 * primary tint and keeps the current icon.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode newMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (newMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set the shuffle mode
	 * @param mode The shuffle mode
	 * @param extra An extra message relating to the mode
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String extra) {
		// The mode goes to both the activity's list and the service's queue, since either may be
		// the one that plays.
		Playlist list = playlist;
		if (list != null) {
			list.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				list.shuffle();
			}
		}

		// The service queue is reshuffled only when hasSameOrder reports it differs from the
		// just-shuffled local list, so the two copies are not shuffled into different orders.
		list = audioService != null ? audioService.getPlaylist() : null;
		if (list != null) {
			list.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					if (!list.hasSameOrder(playlist)) {
						list.shuffle();
					}
				} else {
					list.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		// Persisting the name under PLAYLIST_MODE makes it the value getShuffleMode returns from
		// now on, for new playlists as well; commit writes synchronously.
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu paths pass null and stay silent; indicator taps pass a message and show it.
		if (extra != null && extra.length() > 0) {
			showToast(extra);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon and
			// uses the primary tint to mark it active.
			switch (newMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String extra) {
		// Pushed to the service, the local playlist and preferences, so getRepeatMode reads the
		// new value even with no playlist loaded.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (extra != null && extra.length() > 0) {
			showToast(extra);
		}
	}

	/**
	 * Shows an alert dialog prompting for permission. Both buttons report to the same listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Dismissing with back or a touch outside goes to cancelListener rather than the click
		// listener, so callers clear their pending request in both places.
		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this).setMessage(message)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(cancelListener);
		AlertDialog alertDlg = alertDlgBuilder.create();
		alertDlg.show();
	}

	private void updatePlayControls(boolean useDefaultState) {
		// The pause button shows only when the caller says the state is playing and the service
		// holds this playlist; refreshPlayerUi passes audioService.isPlaying(), so a paused or
		// stopped service shows play.
		boolean isPlayingPlaylist = useDefaultState && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlayingPlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlayingPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Checks whether the address differs from the last one that gave no metadata
	 * @param html The address to check
	 * @return True if the address is not the same; false if it is the same or null
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Entry point when Settings.System cannot yet be written: the request is stored, a dialog
	 * explains why, and a positive answer opens the system screen.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri makes the write-settings screen open directly on this
						// app's entry; onActivityResult continues the request when the user
						// returns.
						permissionIntent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps066"));
						startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingPosition = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Created lazily with an empty text, then only its text is changed.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Apply coloring to views based on the toolbar color
	 * @param appBarColor The color to use for the controls, or -1 to derive it from the toolbar theme
	 */
	private void applyToolbarColor(int appBarColor) {
		// With -1 the tint comes from the toolbar theme's text color; if no toolbar theme is set,
		// primaryColor keeps its previous value.
		if (appBarColor == -1) {
			int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				appBarColor = ThemeAttributes.getTextColor(ThemeAttributes.createThemedContext(this, toolbarTheme));
				primaryColor = appBarColor;
			}
		} else {
			primaryColor = appBarColor;
		}

		// Secondary, used for inactive indicators, is the toolbar theme's secondary text color, so
		// it looks dimmer than the primary color.
		secondaryColor = primaryColor;
		// getSecondaryTextColor receives primaryColor as its fallback, and secondaryColor already
		// equals primary when no toolbar theme exists.
		int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.createThemedContext(this, toolbarTheme), primaryColor);
		}

		// Buttons, title and times take the primary tint; both indicators start with the secondary
		// tint, and updateShuffleIndicator and updateRepeatIndicator later switch them to primary
		// when their mode is active.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int darkerColor, int lighterColor) {
		// -1 means no darker swatch, so the controls keep their background; lighterColor is passed
		// through and, when it is -1, applyToolbarColor derives the tint from the theme.
		if (darkerColor != -1) {
			toolbarColor = darkerColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(lighterColor);
	}

	/**
	 * Start the service that sets the track as a ringtone
	 * @param position The selected position in the track list
	 * @param ringtoneType Ringtone, notification or alarm type (see RingtoneManager)
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist loaded, valid position, not a
		// live stream, and telephony for the ringtone type; each failure shows its own long toast.
		String mediaState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
										 Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Only the ringtone type needs a phone radio; notification and alarm
						// sounds are still allowed on devices without one.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						// Launch a service to set the sound
						Intent intent = new Intent(this, SetRingtoneService.class);
						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type; onStart registers for its RINGTONE_SET and ERROR
						// broadcasts.
						intent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// getTypeName throws IllegalArgumentException for any other type, but it is only
			// reached with the three RingtoneManager constants used here.
			CharSequence typeName = getTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG)
							.show();
		}
	}

	/**
	 * Show the total audio time
	 */
	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Start playing a track; get the service and start it up if needed
	 */
	private void playTrack(int track) {
		// The current index moves even when no service is bound, so the list shows the chosen row;
		// the item itself is read from the adapter, whose positions match playlist indexes.
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(track) : null;

		// Without a bound service nothing plays; onServiceConnected later handles only
		// autoPlayTrack and playFirstTrack, not this click.
		if (item != null && audioService != null) {
			// Set the server queue
			audioService.setPlaylist(playlist);
			// The service gets this playlist object, starts at position 0 and does not resume an
			// earlier saved position.
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			// Start the service
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", track);
			// startService keeps the service running after an unbind; trackTitleView is cleared
			// next so the following refreshPlayerUi, direct or through onServiceConnected,
			// replaces the title with the service's now-playing text.
			startService(intent);

			// Reset the cached title view
			trackTitleView = null;

			// Bind the activity to the service
			if (!serviceBound) {
				// serviceBinding is set before bindService so onStart and onStop treat the
				// connection as already requested.
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Show or update the current audio time
	 * @param timeText The time string
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts.
	 */
	private String getTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * statusText is updated even when the view is absent, so the text survives into
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist shell with this screen's path and the persisted modes, then asks
	 * the manager service to fill it from the resource arrays; completion arrives as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		// Expand the list in a service
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174711.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio174711_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio174711/playlist_613904_57219_174711";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// Set the playlist where the expander will read it
		Audio174711_PlaylistManager.setCurrentPlaylist(builder.build());

		// The four arrays are passed as resource ids, to be read by the manager: files, titles,
		// descriptions and types, which must stay in the same order.
		intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174711_track_files);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174711_track_titles);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174711_track_descriptions);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174711_track_types);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174711_playlist.json");
		// Asks the manager to write the JSON after expanding, which is why the EXPANDED handler,
		// unlike the LOADED one, does not call savePlaylist.
		intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress stays shown until PLAYLIST_EXPANDED or ERROR_EXPANDING calls stopProgress.
		startProgress();
	}

	private void updateAdapter() {
		// The adapter is created once with this activity as all three listeners; later playlists
		// are swapped into it.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio174711);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll row that savePosition stored under "listIndex" in this activity's
		// private preferences, defaulting to the top.
		SharedPreferences pref = getPreferences(0);
		if (pref != null) {
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start a pending track if the service is idle or holds another queue
		if (playlist != null && audioService != null) {
			// An auto-play request starts only when the service is stopped, or paused on a
			// different queue; if the service is playing or paused on this queue, the request is
			// dropped. Example: autoPlayTrack 3 with the service paused on this queue plays
			// nothing and resets the field to -1.
			if (autoPlayTrack >= 0) {
				boolean differentQueue = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differentQueue)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstTrack) {
				boolean differentQueue = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differentQueue)) {
					playTrack(0);
				}
			} else {
				// With no request pending, nothing else is needed.
				return;
			}

			playFirstTrack = false;
		}
	}

	private SharedPreferences getAppPreferences() {
		// The file name and keys carry no playlist id, so the repeat and shuffle modes are stored
		// once, not per playlist.
		return getSharedPreferences("com.E.L.I.lab.dev3939.andapps066.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Saved preference wins. Because getString defaults to "OFF", the playlist or service
		// fallback runs only when the preferences object is null; a stored name that is not a
		// constant makes valueOf throw IllegalArgumentException.
		Playlist.RepeatMode savedMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			savedMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (savedMode == null) {
			savedMode = playlist != null ? playlist.repeatMode
							: (audioService != null ? audioService.getRepeatMode()
									: Playlist.RepeatMode.OFF);
		}
		return savedMode;
	}

	private Playlist.PlaylistMode getShuffleMode() {
		// Same resolution as getRepeatMode, with SEQUENTIAL as the default name.
		Playlist.PlaylistMode savedMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			savedMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (savedMode == null) {
			savedMode = playlist != null ? playlist.playlistMode
							: (audioService != null ? audioService.getPlaylistMode()
									: Playlist.PlaylistMode.SEQUENTIAL);
		}
		return savedMode;
	}

	private void savePosition() {
		if (layoutManager != null) {
			int completeVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for instance with no fully visible row, is stored as 0, which
			// updateAdapter then scrolls to.
			int firstItem = completeVisibleItem != RecyclerView.NO_POSITION ? completeVisibleItem : 0;

			SharedPreferences pref = getPreferences(0);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstItem);
					// The player state name and current index are stored only when a playlist
					// exists; the scroll index is stored in every case.
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True whenever the bound service's queue isSameAs this playlist; playback state is not
		// checked, so a paused or stopped service on the same queue also counts.
		return audioService != null &&
					   playlist != null &&
					   playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio174711_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Before API 23 there is no runtime check, so writing is assumed possible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony, so only a reported
		// PHONE_TYPE_NONE blocks ringtones.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: if writing is now allowed and a request is
		// still pending, it moves on to the storage-permission step; otherwise the request is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					setAsWithPermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startProgress() {
		// Before the menu exists the request is only recorded; onCreateOptionsMenu replays it.
		startProgressWhenReady = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void stopProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared so a later onCreateOptionsMenu does not show progress again.
		startProgressWhenReady = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// A null view maps to -1, which matches no branch.
		int id = view != null ? view.getId() : -1;

		if (id == R.id.play) {
			// Unlike playTrack, this neither binds nor resets the resume flag, and it plays the
			// playlist's current index, or 0 with no playlist.
			if (audioService != null) {
				// Set the server queue
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				// Start the service
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX",
						(playlist == null ? 0 : playlist.getCurrentIndex()));
				intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio174711");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// If the service holds this queue, it moves and plays; otherwise only the local
			// current index moves and the list redraws, without starting playback.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles against the persisted mode rather than the playlist field, so it works
			// before a playlist is loaded.
			if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set by onCreateItemContextMenu; -1 marks items that
		// are not track entries and go to the superclass.
		int track = item.getItemId();
		if (track == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case GROUP_INFO:
				if (playlist != null) {
					// Unlike onCreateItemContextMenu, the index is not range-checked here.
					// playlist.getItem is relied on to return null for a bad position.
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The fetch starts in onPrepareDialog, which reads pendingTrackItem, so it
						// must be set before showDialog.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Two permission steps: write-settings first through the system screen, then
					// external storage through setAsWithPermission.
					if (canWriteSettings()) {
						setAsWithPermission(1, track);
					} else {
						requestWriteSettings(1, track);
					}
				}
				break;

			case GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(2, track);
					} else {
						requestWriteSettings(2, track);
					}
				}
				break;

			case GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(3, track);
					} else {
						requestWriteSettings(3, track);
					}
				}
				break;

			case GROUP_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null) {
							String description = describeTrack(audioItem);
							// Falls back to the app label text when the track description is
							// empty.
							if (description.length() == 0) {
								description =
										getString(R.string.listening_to, LabelUtils.getLabel(this, labelId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					// Only downloadable, non-stream items qualify; anything else is ignored
					// silently.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Create intent to auto-play after
						int requestCode = RequestCodes.next();
						Playlist p = playlist;
						String title = audioItem.title;

						// The PLAY intent carries track, player type, playlist id, manager action
						// prefix, optional title, and a PendingIntent that reloads this screen's
						// saved playlist, so the play can be started without this activity.
						Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", track);
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
						if (p != null) {
							playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_MANAGER_PREFIX",
								Audio174711_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TITLE", title);
						}
						Intent loadPlaylistIntent =
								Audio174711_PlaylistManager.createLoadIntent(this, "Audio174711_playlist.json");
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

						// Download and auto-play
						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts the service with the same address and autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								// This path does not pass the second download flag that the direct
								// call sets.
								Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio174711");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										  .show();
						}
					}
				}
				break;

			case GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Same bound-or-intent choice as the download-and-play case, with AUTOPLAY
						// false and no autoplay intent.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case GROUP_PLAY:
			case GROUP_PLAY_ALTERNATE:
				playTrack(track);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio174711");
				break;

			case GROUP_PAUSE:
				// Pause and stop act only on the row that is the current track of the service's
				// own queue; on other rows they do nothing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case GROUP_RESET_POSITION:
				if (audioService != null && playlist != null) {
					boolean updated = false;
					// For the playing row the service seeks to 0 and the cache's stored progress
					// is also zeroed; for other rows only the cache record is zeroed, which needs
					// the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(track), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(track), 0);
						updated = true;
					}

					// The list redraws only if one of the branches changed something.
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case GROUP_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						// Same bound-or-intent choice, with a DELETE action.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Taken before anything is registered; onStart uses it for all three receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio174711_activity_title);

		// The player bar is a ViewStub filled with the music_controls layout; NO_ID lets the
		// inflated root keep the id from that layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The listeners are set here once; refreshPlayerUi and updatePlayControls only change
		// visibility.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that adapter changes do not resize the list view
		// itself.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelId == -1) {
			labelId = LabelUtils.getDefaultLabelId(this);
		}

		// Restore the saved state if the activity is being restored
		boolean gettingTrackInfo = false;
		// gettingTrackInfo records whether a fetch was in flight before recreation, which later
		// changes the load age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match those written in onSaveInstanceState, including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored title goes back into the view at once instead of waiting for the service.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The extra is read once here; the request is consumed by updateAdapter or
			// onServiceConnected.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstTrack = false;
		// Skipped when the manager is already loading; its broadcast will deliver the playlist.
		if (!Audio174711_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio174711_track_types, R.array.Audio174711_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; after recreation with the info dialog open or being
				// fetched the age is 0.
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// Create a playlist from the XML resource arrays
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Non-expandable playlists are built here from the arrays and shown at once,
				// without the manager.
				builder.path = "Audio174711/playlist_613904_57219_174711";
				Playlist.PlaylistBuilder filled = builder.addTracks(this, R.array.Audio174711_track_files,
						R.array.Audio174711_track_titles,
						R.array.Audio174711_track_descriptions, R.array.Audio174711_track_types);
				filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filled.playlistMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();
				updateAdapter();
			}
		} else {
			// While the manager is loading, expandability is computed only on a fresh launch;
			// otherwise the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio174711_track_types,
						R.array.Audio174711_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio174711_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Set the volume control streams
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Create content ads
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Volume keys on this screen adjust STREAM_MUSIC.
		AdLoader.loadBanner(this, adView);

		// Save the rotation
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		// The default display's rotation is stored; it stays -1 if no display is returned.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme-based colors are applied at once; onToolbarSwatchReady may replace them later.
		applyToolbarColor(-1);
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			// Only the info task is cancelled here; the service binding and receivers were already
			// released in onStop.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Nothing is added for an invalid position; each entry uses the position as its item id so
		// onContextItemSelected can find the row.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone also needs telephony here, matching the check in setAsRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int itemId) {
		// Negative ids come from rows without a valid position and are ignored.
		if (itemId < 0) {
			return;
		}
		playTrack(itemId);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio174711");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		DialogInterface.OnCancelListener cancelListener;
		ProgressDialog progressDialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is kept in trackInfoView because resetTrackInfoDialog fills it each
				// time onPrepareDialog runs.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so state saved
								// afterwards will not reopen the dialog.
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
					)
					.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling only acts while a task is running; removeDialog makes the
						// next showDialog build a fresh progress dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				};
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(cancelListener);
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When shown, share is forced into the app bar with its icon; otherwise it is removed.
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Only expandable playlists keep the refresh item; a pending progress request is replayed
		// now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Create content ads
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved first so updateAdapter can restore it when the
				// expanded list arrives.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio174711");
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share: {
				String description = "";
				// A prepared service supplies the now-playing text plus the address of a remote
				// item; otherwise the local current track is described with describeTrack.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (description.length() > 0) {
								description += " ";
							}
							description = description + audioItem.uri;
						}
					}
				} else if (playlist != null) {
					// -1 means no current track, leaving the description empty for the label
					// fallback below.
					if (playlist.getCurrentIndex() != -1) {
						description = describeTrack(playlist.getCurrentItem());
					}
				}

				if (description.length() == 0) {
					description =
							getString(R.string.listening_to, LabelUtils.getLabel(this, labelId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;
			}

			// Repeat items count as handled only with a playlist loaded; otherwise the superclass
			// decides.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Shuffle items leave handled false, so the superclass also receives them and its
			// result decides the return value.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Before the menu opens, the checked radio item is set from the persisted modes; the
		// submenu check state is not otherwise updated.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.PlaylistMode currentMode = getShuffleMode();
				int id = currentMode == Playlist.PlaylistMode.SEQUENTIAL
							 ? R.id.shuffle_mode_off
							 : R.id.shuffle_mode_on;
				item = shuffleMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				// OFF and any value not listed fall through to the off item.
				int id = R.id.repeat_mode_off;
				switch (currentMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	static void resetTrackInfoDialog(final Audio174711 activity) {
				// Does nothing unless the dialog is meant to be showing and its view exists.
				if (activity.showingTrackInfo) {
					View view = activity.trackInfoView;
					if (view != null) {
						// Title
						TextView titleView = (TextView)view.findViewById(R.id.title_text);
						if (titleView != null) {
							// A missing or empty title shows track_has_no_title instead of a
							// blank.
							CharSequence title = activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0
									? activity.trackInfoTitle : activity.getString(R.string.track_has_no_title);
							titleView.setText(title);
						}

						// Artist
						View artistHeadingView = activity.trackInfoView.findViewById(R.id.artist_heading);
						View artistLineView = activity.trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = (TextView)activity.trackInfoView.findViewById(R.id.artist_text);
						// Each section below has a heading, a divider line and a text view: all
						// three show when the value is non-empty and all three are hidden
						// otherwise.
						if (activity.trackInfoArtist != null && activity.trackInfoArtist.length() > 0) {
							if (artistHeadingView != null) {
								artistHeadingView.setVisibility(View.VISIBLE);
							}
							if (artistLineView != null) {
								artistLineView.setVisibility(View.VISIBLE);
							}
							if (artistView != null) {
								artistView.setText(activity.trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeadingView != null) {
								artistHeadingView.setVisibility(View.GONE);
							}
							if (artistLineView != null) {
								artistLineView.setVisibility(View.GONE);
							}
							if (artistView != null) {
								artistView.setVisibility(View.GONE);
							}
						}

						// Album
						View albumHeadingView = activity.trackInfoView.findViewById(R.id.album_heading);
						View albumLineView = activity.trackInfoView.findViewById(R.id.album_line);
						TextView albumView = (TextView)activity.trackInfoView.findViewById(R.id.album_text);
						if (activity.trackInfoAlbum != null && activity.trackInfoAlbum.length() > 0) {
							if (albumHeadingView != null) {
								albumHeadingView.setVisibility(View.VISIBLE);
							}
							if (albumLineView != null) {
								albumLineView.setVisibility(View.VISIBLE);
							}
							if (albumView != null) {
								albumView.setText(activity.trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeadingView != null) {
								albumHeadingView.setVisibility(View.GONE);
							}
							if (albumLineView != null) {
								albumLineView.setVisibility(View.GONE);
							}
							if (albumView != null) {
								albumView.setVisibility(View.GONE);
							}
						}

						// Year
						View yearHeadingView = activity.trackInfoView.findViewById(R.id.year_heading);
						View yearLineView = activity.trackInfoView.findViewById(R.id.year_line);
						TextView yearView = (TextView)activity.trackInfoView.findViewById(R.id.year_text);
						if (activity.trackInfoYear != null && activity.trackInfoYear.length() > 0) {
							if (yearHeadingView != null) {
								yearHeadingView.setVisibility(View.VISIBLE);
							}
							if (yearLineView != null) {
								yearLineView.setVisibility(View.VISIBLE);
							}
							if (yearView != null) {
								yearView.setText(activity.trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeadingView != null) {
								yearHeadingView.setVisibility(View.GONE);
							}
							if (yearLineView != null) {
								yearLineView.setVisibility(View.GONE);
							}
							if (yearView != null) {
								yearView.setVisibility(View.GONE);
							}
						}

						// Shoutcast
						View shoutcastHeadingView = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLineView = activity.trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView = (TextView)activity.trackInfoView.findViewById(R.id.shoutcast_text);
						if (activity.trackInfoShoutcast != null && activity.trackInfoShoutcast.length() > 0) {
							if (shoutcastHeadingView != null) {
								shoutcastHeadingView.setVisibility(View.VISIBLE);
							}
							if (shoutcastLineView != null) {
								shoutcastLineView.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null) {
								shoutcastView.setText(activity.trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeadingView != null) {
								shoutcastHeadingView.setVisibility(View.GONE);
							}
							if (shoutcastLineView != null) {
								shoutcastLineView.setVisibility(View.GONE);
							}
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
							}
						}

						// Description
						View descriptionHeadingView = activity.trackInfoView.findViewById(R.id.description_heading);
						View descriptionLineView = activity.trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView = (TextView)activity.trackInfoView.findViewById(R.id.description_text);
						if (activity.trackInfoDescription != null && activity.trackInfoDescription.length() > 0) {
							if (descriptionHeadingView != null) {
								descriptionHeadingView.setVisibility(View.VISIBLE);
							}
							if (descriptionLineView != null) {
								descriptionLineView.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null) {
								descriptionView.setText(activity.trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView)activity.trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the scroll runs after the new text is laid out;
									// scrolling before that would be limited by the old content
									// height.
									scrollView.post(new Runnable() {
											public void run() {
												scrollView.scrollTo(0, activity.trackInfoScrollY);
											}
									}
									);
								}
							}
						} else {
							if (descriptionHeadingView != null) {
								descriptionHeadingView.setVisibility(View.GONE);
							}
							if (descriptionLineView != null) {
								descriptionLineView.setVisibility(View.GONE);
							}
							if (descriptionView != null) {
								descriptionView.setVisibility(View.GONE);
							}
						}
					}
				}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs on every showDialog, not only the first, so each request for the progress dialog
		// starts a new fetch.
		switch (id) {
			case DIALOG_TRACK_INFO:
				resetTrackInfoDialog(this);
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingTrackItem;
				// A null item, possible if a restored dialog outlives the pending field, only
				// removes the dialog and shows a toast.
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose address last failed with -1 or -3 is not fetched again;
						// the item's own fields are shown instead.
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;
							MetadataFetchTask.TrackListener callback = new MetadataFetchTask.TrackListener() {
								public void onMetadata(ShoutcastMetadata info) {
									showTrackInfo(item, info);
								}

								public void onError(String html, int code) {
									// A permanent error records the address, so later requests
									// for this stream skip the network fetch.
									if (code == -1 || code == -3) {
										// Remember the address that gave no metadata
										lastBadHtml = html;
									}
								}
							};
							// Stored in trackInfoTask so cancelling the dialog or destroying the
							// activity can cancel it.
							MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, ShoutcastMetadata.empty());
						}
					} else {
						pendingTrackItem = item;
						// Non-stream items get tag-style info; a null result falls back to
						// showTrackInfo with empty metadata, which shows only the title.
						TrackInfoCallback callback = new TrackInfoCallback() {
							public void onTrackInfo(final TrackInfo info) {
								// The dialog updates are posted through the handler.
								if (info != null) {
									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
												removeDialog(DIALOG_GETTING_TRACK_INFO);

												String newline = System.getProperty("line.separator");
												// With a tag title, the dialog title is the item
												// title, a blank line, then the tag title; empty
												// tags hide their sections.
												trackInfoTitle = info.title.length() > 0
														? item.title + newline + newline + info.title
														: item.title;
												trackInfoArtist = info.artist.length() > 0
														? info.artist : "";
												trackInfoAlbum = info.album.length() > 0
														? info.album : "";
												trackInfoYear = info.year.length() > 0
														? info.year : "";
												trackInfoShoutcast = "";
												trackInfoDescription = item.description;

												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
											}
										});
									}
								} else {
									showTrackInfo(item, ShoutcastMetadata.empty());
								}
							}
						};

						// Assets are opened inside the playlist folder when one is set: folder
						// "music" and uri "a.mp3" give "music/a.mp3".
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							trackInfoTask = assetTask;

							try {
								String assetPath = item.uri;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}

								assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
							} catch (IOException e) {
								// If the asset cannot be opened, the item's own title and
								// description are shown so the progress dialog does not stay open.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											// Copy track info from track item
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						} else {
							// Other items are handed to CacheDownloadTask by address.
							CacheDownloadTask streamTask = new CacheDownloadTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] {item.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio174711.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll row is saved on every pause, so updateAdapter can restore it after recreation
		// or a refresh.
		savePosition();
		retainingInstance = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the pending types sent by setAsWithPermission; on cancel the
		// grant array is empty, so nothing is set.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared in every case, including denial and the default branch.
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to a stopped screen refreshes an expandable playlist: EXPANDED status expands
		// again, SAVED reloads with a 24-hour limit, and any other status leaves it alone.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio174711_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the instance is being retained across a configuration change; onPause
		// resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only while a fetch is pending, so its absence restores as null.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog is showing; otherwise the
		// key is omitted and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Bind the activity to the service (if it exists)
		playerType = PodcastPreferences.getPlayerType(this);
		// BIND_AUTO_CREATE creates the service if needed; the START intent only binds, and
		// playback begins later through play intents.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop nulls them,
		// so every start registers once.
		if (audioServiceReceiver == null) {
			// Register for playback changes
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Register for ringtone results
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Register for playlist changes
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.Audio174711.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174711.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174711.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refresh the display
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio174711_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind the service
		if (serviceBinding) {
			// serviceBinding covers both a finished and a still-pending bind, so unbinding happens
			// whenever bindService was called since the last stop.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister the receivers
		if (audioServiceReceiver != null) {
			// LocalBroadcastManager needs the same receiver instance to unregister, hence the
			// fields.
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear the track title view cached reference
		trackTitleView = null;

		// Clear the SeekBar cached reference
		seekBar = null;

		// Also clears startProgressWhenReady so progress is not replayed on the next menu
		// creation.
		stopProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void refreshPlayerUi() {
		// The seek bar is looked up on every call; without one no controls are updated at all.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// Idle display when there is no service or it holds a different queue: bar disabled, times
		// "0:00", no_track title, no blinking, list redrawn.
		if (audioService == null || !isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayControls(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			// Make sure we're not blinking
			stopBlinking();

			// Update the list
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);

			// An unprepared service leaves the title and times unchanged and only zeroes the bar.
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when the view reference was cleared, nothing was set,
				// or it still reads no_track, so a status or error message set earlier stays.
				if (trackTitleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int audioCurrentTime = audioService.getCurrentPosition();
				String currentTime;

				// -1 means no position is known yet and is shown as 0:00; the same rule applies to
				// the duration.
				if (audioCurrentTime != -1) {
					seekBar.setProgress(audioCurrentTime);
					currentTime = TimeFormatter.format(audioCurrentTime);
				} else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}

				setCurrentTime(currentTime);

				int totalTime = audioService.getDuration();
				setTotalTime(totalTime != -1 ?
									 TimeFormatter.format(totalTime) : "0:00");

				if (audioService.isPlaying()) {
					// Starts the one-second seekUpdater loop, which reschedules itself only while
					// the service keeps playing.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A fresh listener replaces any earlier one; user drags move playback only when the
			// service holds this playlist, but the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}

						// Update the time label
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button appears only while the service is actually playing.
			updatePlayControls(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		// Save the playlist in a service
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174711.PlaylistManager.action.SAVE", null,
				this, Audio174711_PlaylistManager.class);
		// The manager writes to this file name, the same one loadPlaylist reads.
		intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174711_playlist.json");

		// Set the playlist where the manager will read it
		Audio174711_PlaylistManager.setCurrentPlaylist(playlist);
		// The static hand-off is done just before, so the service finds the current playlist when
		// it handles SAVE.
		startService(intent);
	}

	/**
	 * Stop blinking the current time label
	 */
	private void stopBlinking() {
		// The label is made visible after stopping because the blinker may have stopped on its
		// hidden phase.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hands the newly loaded playlist to the service, keeping the current track where possible
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new list nothing happens; with a service but no current queue, the
		// new list is handed over without adjusting its index or state.
		if (audioService != null && newPlaylist != null) {
			Playlist queue = audioService.getPlaylist();
			if (queue != null) {
				Playlist.initialize();
				// If the service queue isEqualTo the old local list, the new list is handed over
				// as is; otherwise it must at least be isSameAs the new list, or the service keeps
				// its own queue.
				if (!queue.isEqualTo(playlist)) {
					if (!queue.isSameAs(newPlaylist)) {
						return;
					}
					// The service queue's index is trusted only if its item is still the service's
					// current item; otherwise the current item is found in the new list by item,
					// then by address. Example: current item at queue index 2 but found at 5 in
					// the new list gives index 5.
					int index = queue.getCurrentIndex();
					if (index == -1
								|| !AudioItem.areSame(queue.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so list rows show it correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only with a bound cache service, a non-empty name, and an existing file at the
		// service's cache path.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Each tick flips the current-time label between visible and invisible, giving the paused
	 * blink; start and stop are called by the receivers and stopBlinking.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private Runnable seekUpdater = new Runnable() {
		// Polls once a second while playing; position broadcasts update the same bar between
		// polls.
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentTime = audioService.getCurrentPosition();
				// An unknown position (-1) is shown as 0:00.
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);

					// Show the time
					setCurrentTime(TimeFormatter.format(currentTime));
				} else {
					seekBar.setProgress(currentTime);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Reconciles the cache service's records for every track with the files on disk and with the
	 * player's state, off the UI thread; onPostExecute redraws the list if any record changed. It
	 * reads everything through the audio field.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		Audio174711 audio;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist list = audio.playlist;
			boolean updated = false;
			if (list != null && audio.audioCacheService != null) {
				// With caching disabled, every cached file counts as unavailable, so records are
				// reset below.
				boolean storageAvailable = CachePreferences.isCacheEnabled();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (audio.audioService != null) {
					boolean queueAvailable = audio.playlist.isSameAs(audio.audioService.getPlaylist());
					// When the service plays another queue, the current item is the empty item, so
					// no row matches the service.
					AudioItem currentItem = queueAvailable ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int count = audio.playlist.size();
					// The loop checks isCancelled each pass so onStop's cancel ends it early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String from = item.uri;
							boolean matchesService = item.isSameAs(currentItem);
							// Untracked addresses are skipped in the record checks, but the
							// current track's playback state below is still written.
							if (audio.audioCacheService.isTracked(from)) {
								CacheItem cacheItem = audio.audioCacheService.getItem(from);
								// A cached flag without its file is cleared; a DOWNLOADED record
								// without the flag gets it back if the file exists, or falls back
								// to NONE.
								if (cacheItem.cached) {
									if (!(storageAvailable && audio.isCachedFileAvailable(cacheItem.fileName))) {
										audio.audioCacheService.setItemFlag(from, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && audio.isCachedFileAvailable(cacheItem.fileName)) {
										audio.audioCacheService.setItemFlag(from, true);
									} else {
										audio.audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when the network allows; a
								// PLAYING or STREAMING record that is not the service's current
								// item is set to STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audio.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!queueAvailable || !matchesService)) {
									audio.audioCacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; in any other state the record is
							// left alone.
							if (queueAvailable && matchesService) {
								CacheItem.CacheState state;
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audio.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								audio.audioCacheService.setItemStatus(from, state);
								updated = true;
							}
						}
					}
				} else {
					// Without a player service only the file checks run: a cached flag whose file
					// exists, or a record that is neither cached nor DOWNLOADED, is skipped, and
					// other tracked records are corrected and counted as changed.
					int count = audio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String from = item.uri;
							if (audio.audioCacheService.isTracked(from)) {
								CacheItem cacheItem = audio.audioCacheService.getItem(from);
								if (cacheItem.cached) {
									if (storageAvailable && audio.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									audio.audioCacheService.setItemFlag(from, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && audio.isCachedFileAvailable(cacheItem.fileName)) {
										audio.audioCacheService.setItemFlag(from, true);
									} else {
										audio.audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (audio.playlist != null) {
				AudioCacheService acs = audio.audioCacheService;
			}
			// The Boolean tells onPostExecute whether any record changed.
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// No redraw after cancellation or when nothing changed.
			if (!isCancelled() && updated && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps066.Audio174711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service queue
				// with the previous local list; an empty service queue also counts as equal.
				boolean equalQueues = audioService != null
										  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// The persisted modes are read first and override whatever modes the loaded
				// playlist carried.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.PlaylistMode currentShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio174711_PlaylistManager.getCurrentPlaylist();

				// Check if the playlist is available
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.playlistMode = currentShuffleMode;
					// syncServicePlaylist runs first; when the queues matched, the service is then
					// given the new list directly and its start position reset.
					syncServicePlaylist(playlist);

					// Populate the list
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A successful load is saved again immediately.
					savePlaylist();
					if (equalQueues) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					// Restarts the blink when the service is paused on this playlist, as
					// refreshPlayerUi does not start it.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps066.Audio174711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist is usable, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.E.L.I.lab.dev3939.andapps066.Audio174711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as for PLAYLIST_LOADED, without the save (the expand request
				// already asked for one) and ending the refresh progress.
				boolean equalQueues = audioService != null
											  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.PlaylistMode currentShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio174711_PlaylistManager.getCurrentPlaylist();

				// Check if the playlist is available
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.playlistMode = currentShuffleMode;
					syncServicePlaylist(playlist);

					// Populate the list
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (equalQueues) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopProgress();
			} else if ("com.E.L.I.lab.dev3939.andapps066.Audio174711.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extra = intent
						.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS");
				if (extra != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus
							.valueOf(extra);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						// Only an expanding error ends the progress; saving and loading errors
						// change nothing here.
						case ERROR_EXPANDING:
							stopProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a different queue, or with no service bound, are ignored entirely.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.E.L.I.lab.dev3939.andapps066.broadcast.STATE_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.STATE");
				intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState name; after the switch the list redraws
				// for every state.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
				switch (state) {
					// Preparing shows the new title and the pause button and resets time and bar
					// before playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayControls(true);
						stopBlinking();

						// Reset the seek bar and time
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Stopped resets the bar and time, shows play, and blanks the title unless it
					// already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayControls(false);
						stopBlinking();
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Playing does a full refresh, which restarts the seek loop, then shows pause.
					case Playing:
						refreshPlayerUi();
						updatePlayControls(true);
						stopBlinking();
						break;

					// Paused shows play and starts the blinking time label.
					case Paused:
						updatePlayControls(false);

						// Make sure we start blinking
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}

				// Update the list view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps066.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while the seek bar reference is cleared, between
				// onStop and the next refreshPlayerUi.
				if (seekBar != null) {
					int currentTime = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentTime);

					// Show the time
					setCurrentTime(TimeFormatter.format(currentTime));
				}
			} else if ("com.E.L.I.lab.dev3939.andapps066.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.NOW_PLAYING_TEXT");

				// Show the now playing text
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					// Empty text shows no_track; while stopped, any other text is blanked so it
					// does not linger.
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.E.L.I.lab.dev3939.andapps066.broadcast.TRACK_CHANGED".equals(action)
					&& "com.E.L.I.lab.dev3939.andapps066.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED is excluded by this condition, so it changes nothing; only ERROR
				// shows its message as the title.
				String errorMessage =
					intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef; its get() result is stored and
			// may be null, which the checks below allow.
			audioService = (AudioService)((AudioBinder)service).serviceRef.get();
			serviceBound = true;

			// The display refreshes before the playlist is reconciled, so a service holding
			// another queue first shows the idle state.
			refreshPlayerUi();

			// Make sure we're blinking if we're paused
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Check if we have a new playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service queue that isSameAs ours replaces the local object, so
				// activity and service share one playlist; an empty or missing queue is given ours
				// instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Set the server queue
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// Unlike updateAdapter, a pending auto-play here starts regardless of the
				// service's current state.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					playTrack(0);
					playFirstTrack = false;
				}
			}

			// Update the playlist mode indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService is kept until onDestroy, so later calls may
			// still reach the disconnected instance.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is switched to the audio_cache.dat store, and this screen's own
			// cache file is passed to mergeAndDelete.
			audioCacheService = (AudioCacheService)((AudioBinder)service).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio174711_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Losing the cache service also drops the track info loader.
			cacheBound = false;
			trackInfoLoader = null;
		}
	};
}
