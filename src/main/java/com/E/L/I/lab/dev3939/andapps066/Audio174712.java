/*
 * Runs the screen for one audio playlist: a RecyclerView of tracks above play, pause, seek,
 * shuffle and repeat controls that drive a bound AudioService through start intents. The playlist
 * comes from Audio174712_PlaylistManager, which loads a saved JSON copy or expands the resource
 * arrays and answers with local broadcasts. PlaylistManagerReceiver adopts each new playlist,
 * syncs it into the service and redraws the list, while AudioServiceReceiver mirrors playback
 * state into the controls. onStart binds the service and registers the receivers and onStop undoes
 * both, so broadcasts reach this screen only between those calls. Shuffle and repeat modes live in
 * a named preference file, and context-menu actions cover sharing, caching, track info dialogs and
 * setting sounds.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.Manifest;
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.E.L.I.lab.dev3939.andapps066.AudioService.PlaybackState;
import com.E.L.I.lab.dev3939.andapps066.Playlist.AdvanceReason;
import com.E.L.I.lab.dev3939.andapps066.Playlist.RepeatMode;
import com.E.L.I.lab.dev3939.andapps066.Playlist.PlaylistMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens for its own control buttons (wired in onCreate) and passes itself to
 * AudioListAdapter in refreshPlaylistView, so row taps and row context menus arrive in onItemClick
 * and onCreateItemContextMenu.
 */
public class Audio174712 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener

{	// Options
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Holds the last text given to setTrackTitle, even when no title view was found. It is
	 * compared with the no_track string to decide whether a title may be overwritten, and it is
	 * saved under "StatusText".
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set to null after onStop cancels it with interruption allowed, so a later sync needs a fresh
	 * task instance.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader cacheObserver;

	/**
	 * Computed in onCreate from Playlist.isExpandable or restored from saved state. When true,
	 * onRestart reloads or re-expands the playlist and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the audio service are available. The
	 * flag is cleared after one attempt, whether or not playback started.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Stays null until onCreateOptionsMenu keeps the refresh item, and it is null again when
	 * needRefreshAction is false and the item is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-animation request made before the menu existed. onCreateOptionsMenu
	 * replays it, and it is saved under "StartProgressWhenActionReady" so it survives recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * The playlist shown in the list. Manager broadcasts replace it, and onServiceConnected swaps
	 * in the service's own object when both describe the same playlist, so the two then share
	 * index and mode changes.
	 */
	private Playlist playlist;

	/**
	 * Reconciles the cache service's record for each playlist track with the files on disk and,
	 * when the audio service is bound, with live playback state. doInBackground returns a Boolean
	 * saying whether any record changed, and onPostExecute redraws the list only in that case. The
	 * activity field must be assigned before execute, because the background thread reads the
	 * activity's playlist and services through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{	// Parent activity
		Audio174712 activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			// This local copy only serves the null test below; every later read goes back through
			// activity.playlist.
			Playlist playlist = activity.playlist;
			
			boolean updated = false;

			// Without both a playlist and a cache service nothing is touched and the task reports
			// false.
			if (playlist != null && activity.audioCacheService != null)
			{
				// Both settings are read once, so every track in this pass is judged by the same
				// cache and network rules.
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{	// Ask the audio service for its playlist (so we can also check if it is currently playing)
					// When the service is playing another playlist, tracks are compared with
					// AudioItem.empty() rather than with a track from that other list.
					Playlist currentPlaylist = activity.audioService.getPlaylist();
					boolean isCurrentPlaylist = activity.playlist.isSameAs(currentPlaylist);
					AudioItem currentTrack = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size; i++)
					{
						// Checked before each track, so cancel(true) from onStop ends the loop
						// within one iteration. The changes made so far are still reported.
						if (isCancelled())
						{
							return new Boolean(updated);
						}

						AudioItem track = activity.playlist.getItem(i);
						if (track == null)
						{
							continue;
						}
						// Cache records are keyed by the track URI.
						String cacheKey = track.uri;
						boolean isCurrentTrack = track.isSameAs(currentTrack);

						// An untracked track skips the file checks but still reaches the
						// current-track status update further down.
						if (activity.audioCacheService.isTracked(cacheKey))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
							// A record flagged as cached is kept only if its file name is
							// non-empty, caching is enabled and the file exists at the service's
							// cache path.
							if (cacheItem.cached)
							{
								boolean cacheFileExists = false;
								// The file check runs only while external storage is mounted;
								// without it, cacheFileExists stays false and every cached entry
								// is marked uncached.
								if (cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
								{
									File cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
									if ((cacheFile != null) && cacheFile.exists())
										cacheFileExists = true;
								}

								if (!cacheFileExists)
								{	// Marked as cached but the file is not usable
									activity.audioCacheService.setItemFlag(cacheKey, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean cacheFileExists = false;
								if (cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
								{
									File cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
									if ((cacheFile != null) && cacheFile.exists())
										cacheFileExists = true;
								}

								if (cacheFileExists)
								{
									activity.audioCacheService.setItemFlag(cacheKey, true);
								}
								else
								{	// Not set and file does not exist
									activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
								}
								updated = true;
							}

							// Example: a QUEUED, downloadable, non-live track on a network where
							// downloads are allowed gets downloadFile again. A STREAMING record
							// whose track is not the service's current one is set to STOPPED.
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads are started again only on a connected network that
							// is not metered, and never for live streams or tracks that cannot be
							// downloaded.
							if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
							{
								if (track.isDownloadable() && !track.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(track.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
							{
								// A PLAYING or STREAMING record is left alone only for the
								// service's current track of this same playlist; anywhere else it
								// is stale.
								if ((!isCurrentPlaylist) || !isCurrentTrack)
								{
									activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}
						// The live service state overrides whatever the record says for the
						// current track. A stopped service leaves newState at NONE, so that record
						// is not rewritten.
						if (isCurrentPlaylist && isCurrentTrack)
						{
							CacheItem.CacheState newState = CacheItem.CacheState.NONE;
							// Playing while streaming maps to STREAMING, playing from a file maps
							// to PLAYING, and paused maps to PAUSED.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									newState = CacheItem.CacheState.STREAMING;
								else
									newState = CacheItem.CacheState.PLAYING;
							}
							else if (activity.audioService.isPaused())
							{
								newState = CacheItem.CacheState.PAUSED;
							}

							if (newState != CacheItem.CacheState.NONE)
							{
								activity.audioCacheService.setItemStatus(cacheKey, newState);
								updated = true;
							}
						}
					}
				}
				else
				{	// Audio service is not bound
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++)
					{
						if (isCancelled())
						{
							return new Boolean(updated);
						}

						AudioItem track = activity.playlist.getItem(i);
						if (track == null)
						{
							continue;
						}
						String cacheKey = track.uri;
						if (!activity.audioCacheService.isTracked(cacheKey))
						{
							continue;
						}
						CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);

						if (cacheItem.cached)
						{
							boolean cacheFileExists = false;
							if (cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
							{
								File cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
								if ((cacheFile != null) && cacheFile.exists())
									cacheFileExists = true;
							}

							if (!cacheFileExists)
							{	// Marked as cached but the file is not usable
								activity.audioCacheService.setItemFlag(cacheKey, false);
								updated = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean cacheFileExists = false;
							if (cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
							{
								File cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
								if ((cacheFile != null) && cacheFile.exists())
									cacheFileExists = true;
							}

							if (cacheFileExists)
							{
								activity.audioCacheService.setItemFlag(cacheKey, true);
							}
							else
							{	// Not set and file does not exist
								activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
							}
							updated = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			// The task is raw-typed, so the result travels as an Object and onPostExecute casts it
			// back to Boolean.
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean result = (Boolean)o;
			if (!isCancelled())
			{
				if (result && (activity.recyclerView != null))
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled()
		{
		}
	};

	// SHOW TRACK INFO - MODAL DIALOG

	int shareAttributionId = -1;

	/**
	 * Builds the share text for one track and wraps it in the listening_to string. Example: title
	 * "Song", artist "Ann" and album "Live" give "Song (Ann, Live)", and a remote track then adds
	 * a space and its URI. With no title the label is just the URI, and a null track leaves an
	 * empty label inside the format.
	 */
	private String buildTrackLabel(AudioItem track)
	{String label = "";
		if (track != null)
		{
			String title = track.title;
			if ((title != null) && (title.length() > 0))
			{
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				String artist = track.artist;
				if ((artist != null) && (artist.length() > 0))
					hasArtist = true;
				String album = track.album;
				if ((album != null) && (album.length() > 0))
					hasAlbum = true;
				String year = track.year;
				if ((year != null) && (year.length() > 0))
					hasYear = true;

				// Present fields are listed in artist, album, year order and joined by ", ". When
				// all three are empty no parentheses are added.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				boolean isRemote = false;
				if (track.isRemote())
					isRemote = true;

				if (isRemote)
				{
					if (title.length() > 0)
						title += " ";
					title += track.uri;
				}

				label = title;
			}
			else
			{
				// With a null or empty URI as well, the label stays the empty string.
				String uri = track.uri;
				if ((uri != null) && (uri.length() > 0))
					label = track.uri;
			}
		}

		return getString(R.string.listening_to, label);
	}

	/**
	 * Together with pendingTrackIndex, carries a context-menu choice across the asynchronous
	 * dialogs and permission callbacks: code 1 is ringtone, 2 notification, 3 alarm. The value -1
	 * means nothing is pending, and onActivityResult only continues when both fields are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * If storage permission is already granted, the sound is applied at once and the pending pair
	 * cleared. Otherwise the same request code goes to requestPermissions, so
	 * onRequestPermissionsResult cases 1 to 3 finish the job using pendingTrackIndex.
	 */
	private void requestStorageThenSet(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// WRITE_EXTERNAL_STORAGE is a dangerous protection level permission, so we need to request it from the user if it has not already been granted
		int writeExtStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writeExtStoragePermission != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog comes first when the platform reports it should be shown. OK
			// sends the request, while Cancel or back clears the pending pair so a stale choice is
			// not applied later.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio174712.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								// pendingRequestCode & pendingTrackIndex not reset until grant / deny callback
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				// pendingRequestCode & pendingTrackIndex not reset until grant / deny callback
			}
			return;
		}

		// A request code outside 1 to 3 sets nothing and just clears the pending pair.
		switch (requestCode)
		{
			case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON copy, passing the age limit through. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs)
	{
		Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.action.LOAD", null, this, Audio174712_PlaylistManager.class);
		loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174712_playlist.json");
		loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Along with the trackInfo fields below, holds the track-info dialog's state.
	 * setTrackInfoMetadata fills them, onSaveInstanceState and onCreate carry them across
	 * recreation, and dismissGettingTrackInfoDialog binds them into trackInfoView.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * With stream metadata, the title gains the current song after a blank line and the stream
	 * section lists status, listeners, peak, maximum and bitrate. Artist, album and year are
	 * cleared in both branches, so those dialog sections end up hidden.
	 */
	private void setTrackInfoMetadata(AudioItem item, ShoutcastMetadata metadata)
	{
		// The test is by reference against the object ShoutcastMetadata.empty() returns.
		if ((metadata != null) && (metadata != ShoutcastMetadata.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;

			// A status of zero counts as offline and any other value as online.
			trackInfoShoutcast = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
			trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The track whose info is being fetched. It is saved under "GettingTrackInfo", so a recreated
	 * activity treats the progress dialog as still open.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch task, cancelled by the progress dialog's cancel listener or in onDestroy.
	 */
	AsyncTask<?, ?, ?> pendingMetadataTask;

	/**
	 * Receives the result of a metadata or track-info fetch. The pending fields are cleared at
	 * once, and the dialog swap is posted to the handler so it runs on the main thread after the
	 * callback returns.
	 */
	void showTrackInfoCall(final AudioItem item, final ShoutcastMetadata metadata)
	{	// Remove the dialog once metadata task has completed
		pendingMetadataTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog is shown, so the next
					// request builds a fresh one.
					removeDialog(GETTING_TRACK_INFO_ID);

					setTrackInfoMetadata(item, metadata);

					// The dialog opens at the top; a non-zero scroll comes only from restored
					// instance state.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_ID);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Drops the pending task and track without cancelling the task.
	 */
	void resetTrackInfo()
	{
		pendingMetadataTask = null;
		pendingTrackItem = null;
	}

	void dismissTrackInfoDialog()
	{
		// The next time the dialog is bound, its description scrolls back to the top.
		trackInfoScrollY = 0;
	}

	// Private

	private void setShuffleMode(PlaylistMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.playlistMode = mode;
			if ((mode == PlaylistMode.SHUFFLE))
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.playlistMode = mode;
			if ((mode == PlaylistMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * Shuffle-on keeps the current drawable and tints it with the accent color. Sequential and any
	 * other mode reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(PlaylistMode mode)
	{
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the accent tint,
	 * while OFF and anything else use the inactive tint.
	 */
	private void updateRepeatIcon(RepeatMode mode)
	{
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			switch (mode)
			{
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then to the local playlist, the icon and the
	 * "REPEAT_MODE" preference read by getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * Both buttons get the same click listener, which tells them apart by the which argument. Back
	 * or an outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
	 * and the service holds this playlist. Buttons are looked up lazily and cached in their
	 * fields.
	 */
	private void updatePlayControls(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for a non-null URI that differs from the last one recorded as failing. onPrepareDialog
	 * uses it to skip a stream metadata fetch that already failed with code -1 or -3.
	 */
	private boolean isNewBadHtml(String html)
	{
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * Offers the system screen where this package can be allowed to modify system settings. The
	 * result returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which moves on to the
	 * storage step.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps066"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						// pendingRequestCode & pendingTrackIndex not reset until onActivityResult
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Reuses one Toast and changes its text, so quick taps on shuffle or repeat update a single
	 * toast instead of queuing several.
	 */
	private void showToast(String toastMessage)
	{
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * The view is cached after its first successful lookup.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private int toolbarBackgroundColor;

	/**
	 * A swatch of -1 means the accent comes from the toolbar theme's text color. The inactive
	 * color is the theme's secondary text color, falling back to the accent. onCreate calls this
	 * with -1, and onToolbarSwatchReady calls it with the swatch text color, which also falls back
	 * to the theme when it is -1.
	 */
	private void applyThemeColors(int swatchRgb)
	{
		if (swatchRgb == -1)
		{	// Take the color from the toolbar theme
			int toolbarStyleRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyleRes != 0)
			{
				accentColor = ThemeAttributes.getTextColor(ThemeAttributes.createThemedContext(this, toolbarStyleRes));
			}
		}
		else
			accentColor = swatchRgb;

		// Initially inactive icons are accent color
		inactiveColor = accentColor;
		int toolbarStyleRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyleRes != 0)
		{
			inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.createThemedContext(this, toolbarStyleRes), accentColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(accentColor);

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(accentColor);

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(accentColor);
	}

	/**
	 * Created lazily by showToast and reused afterwards.
	 */
	private Toast toast = null;

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and telephony when a ringtone is requested. Each failure shows its own long toast and stops.
	 * Otherwise SetRingtoneService receives the track, playlist folder and sound type, and its
	 * result broadcasts go to SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem track = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
			if (track != null)
			{
				if (track.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				// Setting a ringtone is refused here whenever hasTelephony returns false.
				if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.AUDIO_ITEM", track);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Marks the track as current, then asks the service to play that index through a start intent.
	 * When the service is not bound yet, the same intent binds it and onServiceConnected refreshes
	 * the controls; otherwise they refresh here. Nothing is played without an adapter item and a
	 * bound service.
	 */
	private void playTrack(int track)
	{
		if (playlist != null)
			playlist.setCurrentIndex(track);

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(track) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playbackIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", track);
			startService(playbackIntent);
			// A null title view makes the check in refreshPlayerControls true, so the title is
			// reloaded from the service's now-playing text.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlayerControls();
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Records the text before touching the view, so statusText holds it even when the view is
	 * absent.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds a playlist holding only its path, expand mode, modes and owner class, and hands it to
	 * the manager through the static setter. The EXPAND intent then points the manager at the four
	 * resource arrays and asks it to save the result. The refresh animation runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void startPlaylistExpand()
	{	// Start the PlaylistManager to expand the playlist 
		Intent expandIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio174712_PlaylistManager.class);
		boolean saveAfterExpanding = true;
		Playlist.PlaylistBuilder builder;
		builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio174712/playlist_613904_57219_174712";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The built playlist goes to the manager through a static setter before the
		// service starts, so the EXPAND action can find it.
		Audio174712_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174712_track_files);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174712_track_titles);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174712_track_descriptions);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174712_track_types);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174712_playlist.json");
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. The scroll position comes
	 * back from "listIndex", saved by savePlaylistState. A pending autoplay is then attempted
	 * once.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio174712);
			recyclerView.setAdapter(adapter);
		}
		else
		{	// Playlist probably changed
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// getPreferences is this activity's private file, separate from the named file returned by
		// getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if ((playlist != null) && (audioService != null))
		{
			// Plays when the service is stopped, or paused on a different playlist. Example: an
			// intent with AutoPlayTrack 3 while the service is stopped calls playTrack(3), and
			// autoPlayTrack returns to -1 either way.
			if (autoPlayTrack >= 0)
			{
				boolean restored = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !restored))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst)
			{
				boolean restored = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !restored))
					playTrack(0);
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * The named preference file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.E.L.I.lab.dev3939.andapps066.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * valueOf either returns a constant or throws for an unknown stored name, so the fallback runs
	 * only when getSharedPreferences returns null. A missing key yields OFF.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

		if (mode == null)
		{	// fall back
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same as getRepeatMode, with SEQUENTIAL as the default when the key is missing.
	 */
	private PlaylistMode getShuffleMode()
	{
		PlaylistMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));

		if (mode == null)
		{	// fall back
			if (playlist != null)
				mode = playlist.playlistMode;
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = PlaylistMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Saves the first fully visible row, with 0 when no row is fully visible, plus the playlist's
	 * player state and current index. onPause and the refresh action call it.
	 */
	private void savePlaylistState()
	{
		if (layoutManager == null)
			return;

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
			listIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				if (playlist != null)
				{	// CURRENT TRACK
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Binding the audio service lands here. It stores the service, refreshes the controls and
	 * restarts the paused blink. It then reconciles playlists: an empty service gets ours, and a
	 * matching service copy replaces ours so both share one object. Any pending autoplay runs
	 * last, and the icons are reset from the stored modes.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			AudioBinder binder = (AudioBinder) service;
			//get service
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlayerControls();
			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Paused)
					{
						if (blinkController != null)
							blinkController.start();
					}
				}
			}
			
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{	// Use the service's copy of the playlist
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}

				// Unlike refreshPlaylistView, this path plays the requested track without checking
				// the service's state first.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Compares playlists only, so it is true while the service holds this playlist even when
	 * playback is stopped or paused.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean playing = false;
		if ((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist))
			{
				playing = true;
			}
		}
		return playing;
	}

	/**
	 * Written by the metadata task's error callback and carried across recreation under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Before Android M there is no per-app write-settings permission, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	// Services

	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Set by the connection callback and cleared when it disconnects or onStop unbinds.
	 */
	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called and kept after the connection completes. onStart uses
	 * it to avoid a second bind, and onStop uses it to decide whether to unbind.
	 */
	private boolean serviceBinding = false;

	// Menu

	// Supported ring tone types
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled gates the per-track share entry; shareMenuVisible keeps the toolbar share
	 * action.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * On connection, switches the cache service to "audio_cache.dat" and then merges
	 * "Audio174712_cache.dat" into it and deletes it, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			AudioBinder binder = (AudioBinder) service;
			//get service
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio174712_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheObserver = null;
		}
	};

	@Override
	protected boolean isParentReachable()
	{
		// Parent navigation is decided by the shared helper for the "material" style.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	// AndromoActivity

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Both buttons are cached after their first lookup in onCreate or updatePlayControls.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Toggles the current time display on and off while paused
	private Blinker blinkController = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Managed dialog ids: 2 is the info dialog built in onCreateDialog and filled in
	 * onPrepareDialog; 3 is the progress dialog shown while the fetch runs.
	 */
	static final int TRACK_INFO_ID = 2;
	static final int GETTING_TRACK_INFO_ID = 3;

	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * These colors are used until applyThemeColors resolves them from the theme or toolbar swatch.
	 */
	private int accentColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private boolean blinkOn = false;

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service once a second through the seek bar's queue and reschedules itself only
	 * while the service reports playing. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private int lastRotation = -1;

	/**
	 * Codes 1 to 3 come from requestStorageThenSet. Only the first result is checked because one
	 * permission was requested, and an empty result (an interrupted request) applies nothing. The
	 * pending pair is cleared for every code, including ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// WRITE_EXTERNAL_STORAGE
			case 1:
				{
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
						setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
			case 2:
				{
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
						setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
			case 3:
				{
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
						setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * If write-settings access was granted, the choice continues into requestStorageThenSet, which
	 * may apply the sound at once or ask for storage next. Denial clears the pending pair.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_WRITE_SETTINGS:
				{
					if (canWriteSettings())
					{
						if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
						{
							requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
						}
					}
					else
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the playlist manager's results; the manager passes playlists through its static
	 * getter, not in the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service with
				// the list being replaced. A service with no playlist also qualifies.
				boolean useForService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio174712_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// The stored preference modes override whatever the loaded copy carried.
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist goes back to the manager to be saved as the new copy.
					savePlaylistFile();
					if (useForService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerControls();
					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							PlaybackState state = audioService.getState();
							if (state == PlaybackState.Paused)
							{
								if (blinkController != null)
									blinkController.start();
							}
						}
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved copy, the playlist is rebuilt from the resource arrays.
				startPlaylistExpand();
			}
			else if ("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean useForService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio174712_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (useForService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the screen, by stopping the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	};

	/**
	 * Receives the ringtone service's success and error broadcasts, but takes no action for
	 * either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Looks up the seek bar again on every call. When the service holds this playlist, it fills
	 * the bar, times and title from the service once prepared, then installs the seek listener.
	 * Otherwise everything is reset to zero, "no_track" and stopped blinking, and the list is
	 * redrawn.
	 */
	private void refreshPlayerControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when no title view is
					// cached, no title is recorded, or the placeholder is shown, so a title set by
					// a broadcast is kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					String currentTime;
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);

					int duration = audioService.getDuration();
					String totalTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(totalTime);
					// Progress polling starts only while audio is playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags react: the service seeks only when it holds this
						// playlist, but the time label follows the drag either way.
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayControls(audioService.isPlaying());
			}
			else
			{	// Not playing this playlist; set up default controls
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist goes through the manager's static setter before the SAVE intent starts, so the
	 * service finds it when it handles the action.
	 */
	private void savePlaylistFile()
	{
		// Start the PlaylistManager to save the playlist 
		Intent saveIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.action.SAVE", null, this, Audio174712_PlaylistManager.class);
		saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174712_playlist.json");

		Audio174712_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void stopBlinking()
	{
		if ((blinkController != null) && (currentTimeView != null))
		{
			blinkController.stop();
			// The blink may have left the view invisible.
			currentTimeView.setVisibility(View.VISIBLE);  // in case the blink rendered it invisible
		}
	}

	/**
	 * If the menu is not built yet, the request is remembered in progressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{	// Start once the menu item exists
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	// Music player controls UI

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio174712_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio174712");
	}

	/**
	 * Each entry's group id names the action and its item id carries the track position, which is
	 * how onContextItemSelected recovers both. Without a playlist or valid index the menu stays
	 * empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Play restarts at the playlist's current index (or 0) with player type 0. Prev and next go to
	 * the service when it holds this playlist; otherwise they only move the local index and
	 * redraw. Shuffle toggles between sequential and shuffle, and repeat cycles OFF to ONE_TRACK
	 * to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{	// Handle click events
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio174712");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			PlaylistMode currentMode = getShuffleMode();
			if (currentMode == PlaylistMode.SEQUENTIAL)
				setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			RepeatMode currentMode = getRepeatMode();
			switch (currentMode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The item id is the track index and the group id is the action set in
	 * onCreateItemContextMenu. Most cases return true at once. Only cases 14 and 15, and case 11
	 * after starting a download, reach the analytics event at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch (group)
		{
			// Setting a sound needs system-settings write access first, and requestStorageThenSet
			// then handles storage permission.
			case 1:  // Ringtone
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageThenSet(1, trackIndex);
					}
					else
					{
						requestWriteSettingsThenSet(1, trackIndex);
					}
				}
				return true;

			case 2:  // Notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageThenSet(2, trackIndex);
					}
					else
					{
						requestWriteSettingsThenSet(2, trackIndex);
					}
				}
				return true;

			case 3:  // Alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageThenSet(3, trackIndex);
					}
					else
					{
						requestWriteSettingsThenSet(3, trackIndex);
					}
				}
				return true;

			case 4:  // Share track
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							String label = buildTrackLabel(track);
							// Fallback share text uses the default label id.
							if (label.length() == 0)
								label = getString(R.string.listening_to, LabelUtils.getLabel(this, shareAttributionId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, label);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;

			case 6:  // Track info
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						track.type.isLiveStream();
						pendingTrackItem = track;
						// onPrepareDialog reads pendingTrackItem to start the fetch, so it must be
						// set before showDialog.
						showDialog(GETTING_TRACK_INFO_ID);
					}
				}
				return true;

			case 14:  // Play track
			case 15:
				playTrack(trackIndex);
				break;

			case 16:  // Pause track
				// Pause and stop act only on the service's current track of this same playlist.
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;

			case 17:  // Stop track
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;

			case 18:  // Reset track progress
				if ((audioService != null) && (playlist != null))
				{
					boolean updated = false;
					// The service's current track is also rewound in place. For any other track
					// only the cached progress for its URI is zeroed.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						updated = true;
					}
					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;

			case 11:  // Download and play track
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Two request codes from RequestCodes.next keep the playback and load
						// PendingIntents distinct.
						int playIntentRequestCode = RequestCodes.next();

						Playlist p = playlist;
						String title = track.title;

						Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
						if (p != null)
						{
							playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_MANAGER_PREFIX", Audio174712_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
							playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TITLE", title);
						Intent loadIntent = Audio174712_PlaylistManager.createLoadIntent(this, "Audio174712_playlist.json");

						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// Delivered to the audio service once the download has completed
						PendingIntent autoPlayIntent = PendingIntent.getService(this, playIntentRequestCode, playIntent, 0);
						if (autoPlayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly. Otherwise a DOWNLOAD intent
						// with the same URI and autoplay intent starts it.
						if (audioCacheService != null)
						{
							audioCacheService.download(track.uri, false, true, autoPlayIntent);
						}
						else
						{
							Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", track.uri);
							serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(serviceIntent);
						}
						// break rather than return, so a started download is logged as a play
						// event below.
						break;
					}
				}
				return true;

			case 12:  // Fetch track
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Fetch only caches the file; unlike case 11 there is no autoplay intent.
						if (audioCacheService != null)
							audioCacheService.downloadFile(track.uri);
						else
						{
							Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", track.uri);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

			case 19:  // Delete track
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(track.uri);
						else
						{
							Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				return true;

			// Cancelling a download needs the bound cache service; without it nothing happens.
			case 13:  // Cancel download
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
						audioCacheService.cancelDownload(track.uri);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio174712");

		return true;
	}

	/**
	 * -1 means no request. Otherwise it is read from the launching intent's "AutoPlayTrack" extra
	 * and used once by refreshPlaylistView or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Inflates the controls stub, wires the buttons and the list, restores dialog and title state
	 * from the bundle, and then picks the playlist source. An idle manager either loads the saved
	 * copy of an expandable playlist or builds a fixed one from resource arrays on the spot. A
	 * busy manager's result will come by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio174712_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler; it is used here without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareAttributionId == -1)
			shareAttributionId = LabelUtils.getDefaultLabelId(this);

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The bundle keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending track means the progress dialog was open, so this counts as
			// restoring track info.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		if (!Audio174712_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio174712_track_types, R.array.Audio174712_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Accept a day-old cached playlist unless the track info dialog is being restored
				startPlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio174712/playlist_613904_57219_174712";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio174712_track_files,
						R.array.Audio174712_track_titles, R.array.Audio174712_track_descriptions, R.array.Audio174712_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.playlistMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				// A fixed playlist is ready at once. With no service bound yet, autoplay is left
				// to onServiceConnected.
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{	// A fresh start asks for its load too: the status may be left by a process that
				// ended mid-load, or its answer went out before this screen listened.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio174712_track_types, R.array.Audio174712_track_files);
				if (playlistExpandable)
					startPlaylistLoad(86400000L);
			}
			// The animation resumes only when an expansion is in progress; refreshMenuItem is
			// still null, so the request waits in progressWhenReady.
			if (Audio174712_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			lastRotation = defaultDisplay.getRotation();

		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs are created once per id until removeDialog. The info dialog keeps its
	 * inflated view in trackInfoView so each onPrepareDialog can refill it, and OK or cancel
	 * clears showingTrackInfo so it is not reshown after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

			case GETTING_TRACK_INFO_ID:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancel acts only while a fetch is pending. It interrupts the task
							// and removes the dialog so the next request builds a new one.
							if (pendingMetadataTask != null)
							{
								pendingMetadataTask.cancel(true);
								pendingMetadataTask = null;
								pendingTrackItem = null;
								removeDialog(GETTING_TRACK_INFO_ID);
							}
						}
					});
					return progressDialog;
				}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The refresh item is kept only for expandable playlists, and a remembered animation request
	 * is started now that the item exists. Without the flag the item is removed and
	 * refreshMenuItem stays null.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Interrupts an unfinished fetch so its callback does not run after destruction.
		if (pendingMetadataTask != null)
		{
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text plus the URI of a remote track. Next comes the
	 * label of the playlist's current item, and last the default label. Shuffle items leave
	 * handled false, so super also sees them, and the repeat items count as handled only when a
	 * playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				savePlaylistState();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio174712");
				handled = true;
				break;

			case R.id.share:
				String text = "";
				// A prepared service is used even when it is playing another playlist.
				if ((audioService != null) && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);

					AudioItem track = audioService.getCurrentItem();
					if ((track != null) && track.isRemote())
					{
						if (text.length() > 0)
							text += " ";
						text += track.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem track = playlist.getCurrentItem();
					text = buildTrackLabel(track);
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, LabelUtils.getLabel(this, shareAttributionId));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);

				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		if (handled)
			return handled;

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Scroll position and current track are saved on every pause, ready for
		// refreshPlaylistView.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Binds the trackInfo fields into the track-info dialog's views while it is showing; the
	 * dialog's prepare step, TrackInfoHandler and TrackInfoRunnable call it.
	 */
	void dismissGettingTrackInfoDialog()
	{
		TextView titleTextView;
		View headingView;
		View lineView;
		TextView textView;
		View descriptionHeadingView;
		View descriptionLineView;
		TextView descriptionTextView;

				// Nothing is bound unless the dialog is showing and its view exists. Each section
				// shows its heading, divider and text when its value is non-empty and is set to
				// GONE otherwise, leaving no blank gap. An empty title shows the
				// track_has_no_title string.
				if (showingTrackInfo)
				{
					if (trackInfoView == null)
						return;
					titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) 
							titleTextView.setText(trackInfoTitle);
						else
							titleTextView.setText(getString(R.string.track_has_no_title));
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// scroll description text to proper location
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the new text is laid out;
								// trackInfoScrollY is zero unless restored from saved state.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
	}

	/**
	 * Preparing the info dialog binds the stored fields. Preparing the progress dialog starts the
	 * fetch that fits the track: a stream metadata task for live streams not yet marked failing,
	 * an asset task for assets, and a cache download task otherwise. Successful fetches end in
	 * showTrackInfoCall.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_ID:
				dismissGettingTrackInfoDialog();
				break;

			case GETTING_TRACK_INFO_ID:
				{
					final AudioItem item = pendingTrackItem;
					if (item != null)
					{
						if (item.type.isLiveStream())
						{
							if (isNewBadHtml(item.uri))
							{
								pendingTrackItem = item;
								MetadataFetchTask.TrackListener callback = new MetadataFetchTask.TrackListener()
								{
									@Override
									public void onMetadata(ShoutcastMetadata metadata)
									{
										showTrackInfoCall(item, metadata);
									}

									@Override
									public void onError(String html, int code)
									{
										// Codes -1 and -3 record the URI as failing, so later
										// requests for it show the dialog without a fetch.
										if (code == -1 || code == -3)
											lastBadHtml = html;
									}
								};
								MetadataFetchTask task = new MetadataFetchTask(callback);
								pendingMetadataTask = task;
								task.execute(new String[]{item.uri});
							}
							else
								showTrackInfoCall(item, ShoutcastMetadata.empty());
						}
						else
						{	// URI-based mp3, network or asset
							pendingTrackItem = item;
							TrackInfoCallback callback = new TrackInfoCallback()
							{
								@Override
								public void onTrackInfo(TrackInfo info)
								{
									showTrackInfoCall(item, ShoutcastMetadata.empty());
								}
							};

							if (item.isAsset())
							{
								AssetMetadataTask task = new AssetMetadataTask(callback);
								pendingMetadataTask = task;
								try
								{
									String fileName = item.uri;
									// The folder the playlist is built with: a restored dialog comes
									// here while an expandable playlist still loads.
									String folder = "Audio174712/playlist_613904_57219_174712";
									// Example: an asset URI "a.mp3" opens
									// "Audio174712/playlist_613904_57219_174712/a.mp3".
									String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
									task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
								}
								catch (IOException e)
								{
									e.printStackTrace();

									pendingMetadataTask = null;
									pendingTrackItem = null;
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												showTrackInfoCall(item, ShoutcastMetadata.empty());
											}
										});
									}
								}
							}
							else
							{
								CacheDownloadTask task = new CacheDownloadTask(callback);
								pendingMetadataTask = task;
								task.execute(new String[]{item.uri});
							}
						}
					}
					else
					{
						if (handler != null)
						{
							// Posted rather than removed inline, so the removal runs after this
							// prepare call returns.
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(GETTING_TRACK_INFO_ID);
								}
							});
						}
					}
				}
				break;
		}
	}

	/**
	 * Hands a new playlist to the service while keeping the service's position. Callers assign the
	 * field first, so the isEqualTo test compares the service with the new list. If they differ
	 * and are not the same playlist, the service keeps its own and nothing changes. Otherwise the
	 * current index carries over: kept when its item still matches the service's current item,
	 * else found by item and then by URI.
	 */
	private void syncPlaylist(Playlist newPlaylist)
	{
		if ((audioService == null) || (newPlaylist == null))
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.initialize();
			if (!servicePlaylist.isEqualTo(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;

				// Carry the service's current track over to the new playlist
				int currentTrack = servicePlaylist.getCurrentIndex();
				if ((currentTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
				{
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null)
					{
						currentTrack = newPlaylist.indexOf(trackItem);
						// Example: the service is on index 4, but its item there no longer matches
						// its current item. The current item is looked up in the new playlist, say
						// at 2, and 2 becomes the new index. A miss leaves the index untouched.
						if (currentTrack == -1)
							currentTrack = newPlaylist.indexOfUri(trackItem.uri);
					}
					else
						currentTrack = -1;
				}
				if (newPlaylist.isValidIndex(currentTrack))
					newPlaylist.setCurrentIndex(currentTrack);
			}
			// The new playlist takes the service's player state.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu is prepared;
	 * unknown repeat modes check the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null)
			{
				PlaylistMode currentMode = getShuffleMode();
				int currentId;
				if (currentMode == PlaylistMode.SEQUENTIAL)
					currentId = R.id.shuffle_mode_off;
				else
					currentId = R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(currentId);
				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode currentMode = getRepeatMode();
				int currentId;
				switch (currentMode)
				{
					case OFF:
						currentId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						currentId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						currentId = R.id.repeat_mode_all;
						break;
					default:
						currentId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = subMenu.findItem(currentId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists reload: an EXPANDED status expands again and a SAVED status
		// loads the copy. Other statuses leave the current list.
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Audio174712_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load the saved copy if it is no older than a day
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that this instance is being retained across a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// A pending track is saved so onCreate treats the progress dialog as still open.
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog and its scroll view exist; otherwise
		// onCreate falls back to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent unless a bind is already under way. It then
	 * registers the three local receivers and refreshes the controls. The null guards keep a
	 * second onStart from registering the same receivers twice, since onStop clears them.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			//start and bind the service
			Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; playback commands later go through
			// startService.
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174712.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		refreshPlayerControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable)
		{
			if (!Audio174712_PlaylistManager.isSavingOrExpanding(this))
				savePlaylistFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding stays true after the connection completes, so both pending and completed
		// binds are released here.
		if (serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared views are looked up again next time, and the null title view lets
		// refreshPlayerControls reload the title on return.
		trackTitleView = null;
		seekBar = null;

		// The animation stops when the screen leaves; onCreate or a later expand starts it again.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A swatch of -1 leaves the controls background as it is, but the text color is still
		// applied.
		if (color != -1)
		{
			toolbarBackgroundColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Mirrors the service's broadcasts into the controls. Every broadcast is ignored while the
	 * service holds another playlist, and each state change also redraws the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
			{	// Playing a different playlist, so not relevant
				return;
			}

			if ("com.E.L.I.lab.dev3939.andapps066.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.STATE");
				intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayControls(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayControls(false);
						stopBlinking();
						// On stop, a real title is blanked but the no_track placeholder is left in
						// place.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						refreshPlayerControls();
						updatePlayControls(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayControls(false);
						if (blinkController != null)
							blinkController.start();
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.E.L.I.lab.dev3939.andapps066.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps066.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.NOW_PLAYING_TEXT");
				if ((trackTitle == null) || (trackTitle.length() == 0))
					trackTitle = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped))
				{	// Service broadcasts track info even once playback has stopped
					// A title arriving after playback has stopped is blanked, unless the
					// placeholder is already shown.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						trackTitle = "";
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.E.L.I.lab.dev3939.andapps066.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.E.L.I.lab.dev3939.andapps066.broadcast.ERROR".equals(action))
			{
			   // A non-null error message replaces the track title.
			   String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.ERROR_MESSAGE");
			   if (errorMessage != null)
			   {
				   setTrackTitle(errorMessage);
			   }
			}
		}
	}

	/**
	 * Receives cache-service broadcasts but takes no action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
