/*
 * Runs a playlist screen: a RecyclerView of tracks plus a control bar for play, pause, previous,
 * next, seek, shuffle and repeat, all driven through a bound AudioService. The playlist comes
 * straight from resource arrays, or, when those arrays need expanding, from
 * Audio174703_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * through local broadcasts to PlaylistManagerReceiver. onStart binds the audio service and
 * registers three local receivers; onStop saves, unbinds and unregisters them, and the playlist
 * object is shared with the service whenever both describe the same list. Playback changes come
 * back from the service as broadcasts to AudioServiceReceiver, which updates the seek bar, the
 * title and the blinking time label. Row context menus set ringtones through a two-step permission
 * flow, share tracks, manage cached downloads through AudioCacheService, and open a track info
 * dialog filled by background metadata tasks.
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
 * The activity is its own click listener for the control bar buttons, its own row tap listener and
 * its own row context menu builder, so onClick, onItemClick and onCreateItemContextMenu all see
 * the same playlist and service fields.
 */
public class Audio174703 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /**
   * One helper shared by every instance of this screen; isParentReachable asks it whether the
   * parent screen can be reached.
   */
  private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

  /**
   * Dialog ids for showDialog. The progress dialog stays up while track metadata is fetched, and
   * each fetch path removes it and then shows the basic dialog with the result.
   */
  static final int TRACK_INFO_BASIC_DIALOG = 2;
  static final int TRACK_INFO_PROGRESS_DIALOG = 3;

  // Context menu groups.
  private static final int RINGTONE = 1;
  /**
   * RINGTONE, NOTIFICATION and ALARM serve as context menu group ids and also as the permission
   * request codes that setRingtoneWithPermission passes to requestPermissions.
   * onRequestPermissionsResult switches on them, so their values must stay distinct from any
   * request code handled by the superclass.
   */
  private static final int NOTIFICATION = 2;
  private static final int ALARM = 3;
  private static final int SHARE = 4;
  /**
   * Each group is the action of a context menu item, and the item id carries the track position,
   * so onContextItemSelected reads the action from getGroupId and the track from getItemId.
   */
  private static final int TRACK_INFO = 6;
  private static final int DOWNLOAD_AND_PLAY = 11;
  private static final int DOWNLOAD = 12;
  private static final int CANCEL_DOWNLOAD = 13;
  private static final int PLAY = 14;
  private static final int PLAY_NOW = 15;
  private static final int PAUSE = 16;
  private static final int STOP = 17;
  private static final int RESTART = 18;
  private static final int DELETE_CACHED_FILE = 19;

  /**
   * Request code for the system write-settings screen; onActivityResult matches it and then
   * carries on with the pending ringtone request.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  /**
   * The same saved file name goes to the manager for LOAD, SAVE and EXPAND, and into the load
   * intent attached to download-and-play.
   */
  private static final String SAVED_PLAYLIST_FILENAME = "Audio174703_playlist.json";
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, passed as the maximum age extra of a LOAD.
   * onCreate passes 0 instead while track info is shown or being restored.
   */
  private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
  /**
   * On connection the cache service is switched to this shared file, and the activity-specific
   * file name is handed to mergeAndDelete.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";

  /**
   * Both modes are stored as enum names in the getPrefs file and read back with valueOf, so
   * renaming an enum constant makes an old stored value fail to parse.
   */
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  /**
   * Launch intent extra holding a track index to start automatically; -1 means none.
   */
  private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
  private static final String FROM_NOTIFICATION_KEY = "fromNotification";
  /**
   * Written with the scroll index into the activity's own preferences by savePositionState.
   */
  private static final String PLAYER_STATE_KEY = "playerState";
  private static final String CURRENT_TRACK_KEY = "currentTrack";

  /**
   * Last toolbar swatch color other than -1, painted behind the music controls.
   */
  private int toolbarColor;
  /**
   * Mirrors the title text even when the view is missing, so it survives recreation.
   * refreshControls overwrites the title only while this is null or still the no_track
   * placeholder.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
   * an unbind; every use checks it for null.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop, so a running reconciliation ends when the screen stops.
   */
  private CacheStatusTask cacheStatusTask;
  /**
   * Inflated in onCreateDialog. refreshTrackInfoView and onSaveInstanceState look up the dialog's
   * child views through it.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track info description. It is saved from the live view, restored in
   * onCreate, and set to 0 whenever new info is loaded.
   */
  int trackInfoScrollY;
  /**
   * The five texts shown in the track info dialog. A metadata path fills them,
   * refreshTrackInfoView renders them, and onSaveInstanceState keeps them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is set before the progress dialog is shown, parcelled
   * into the saved state so the lookup can restart after recreation, and cleared when results
   * arrive or the dialog is cancelled.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  AsyncTask<?, ?, ?> metadataTask;
  /**
   * Value reported by a metadata fetch that failed with code -1 or -3. isNewBadHtml compares a
   * stream uri against it, and a match makes onPrepareDialog show empty metadata instead of
   * fetching again. It is volatile, so a write from any thread is seen by later reads.
   */
  volatile String lastBadHtml;
  /**
   * True when the track arrays need the manager to expand them. It decides between loading and
   * building in onCreate, saving in onStop, and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Asks for the first track to play once both the service and the playlist are ready.
   * onServiceConnected and refreshList consume it, whichever runs with both present.
   */
  private boolean autoPlayPending;
  private boolean retainedInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item whose action view is expanded as a progress indicator. It is null before the
   * menu exists or when the refresh entry was removed.
   */
  private MenuItem refreshItem;
  /**
   * Records a progress request made before the menu existed; onCreateOptionsMenu replays it once
   * refreshItem is found.
   */
  private boolean progressPending;
  /**
   * Keeps the refresh entry in the options menu. It is set for expandable playlists and restored
   * from saved state.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * This screen's playlist. It may be replaced by the service's own instance when both describe
   * the same list, so index and state changes are then shared.
   */
  private Playlist playlist;
  private TrackInfoLoader cacheObserver;
  /**
   * Views looked up lazily on first use. onStop clears trackTitleView and seekBar so they are
   * found again after the next start.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resolved once in onCreate; LabelUtils turns it into the share text used when a track has
   * nothing to describe.
   */
  int labelId = -1;
  /**
   * Ringtone type (RINGTONE, NOTIFICATION or ALARM) and track index waiting on a permission, or -1
   * when nothing waits. Every outcome of the permission flows resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused, so a new message replaces the text on screen instead of queueing behind
   * the previous one.
   */
  private Toast toast = null;
  /**
   * Placeholder colors until applyToolbarColor replaces them, which onCreate does at once.
   */
  private int accentColor = -536870913;
  private int tintColor = -536870913;
  /**
   * serviceStarted means bindService was called and must be paired with unbindService in onStop;
   * serviceBound means onServiceConnected has been delivered and not yet lost.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareVisible = true;
  /**
   * Visibility the blinker applies on its next tick; it flips after every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Built on the thread that constructs the activity, so the posted runnables that swap dialogs
   * and fill track info run on that thread's looper.
   */
  private final Handler mHandler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the launch intent, played once the service and the playlist are both
   * available, then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Adopts the service's playlist when it matches this one, hands this playlist over when the
   * service has none, and otherwise leaves the service playing its own list. After that it runs
   * any pending auto play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder holds the service in serviceRef; the later checks allow the result to be null.
      audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
      serviceBound = true;
      // Controls are drawn first so startBlinking acts on the looked-up time view.
      refreshControls();
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Using the service's instance makes later index and mode changes visible to both sides,
          // and the adapter is pointed at the same object so row highlights follow playback.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            // Start position and resume flag are reset each time the service is handed a playlist
            // here.
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service had no playlist or an empty one, so this screen's list becomes the
          // service's list.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
        }
        // An explicit track from the launch intent wins over autoPlayPending; both are cleared so
        // the auto play happens once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Mode icons are drawn from preferences after the playlist may have changed.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
      cacheServiceBound = true;
      // The shared cache file is selected first, then the old file named after this activity is
      // handed to mergeAndDelete.
      cacheService.switchCache(CACHE_FILENAME);
      cacheService.mergeAndDelete("Audio174703_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // The observer is dropped together with the service it watched.
      cacheObserver = null;
    }
  };

  // Toggles the current time label while playback is paused.
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // Does nothing until the time view has been looked up. Starting from blinkVisible false, the
      // first tick hides the label, the second shows it, and so on.
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Moves the seek bar and the time label to the service's position, then reposts itself after
   * 1000 ms only while the service reports playing, so the chain ends on pause or stop.
   * refreshControls starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int trackPosition = audioService.getCurrentPosition();
          // A position of -1 shows the label as 0:00 rather than formatting -1.
          if (trackPosition != -1) {
            seekBar.setProgress(trackPosition);
            setTimeCurrent(TimeFormatter.format(trackPosition));
          } else {
            seekBar.setProgress(trackPosition);
            setTimeCurrent("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for a track. Title, album, artist and year give, for example, title
   * "Song", album "A", no artist, year "2001" becoming "Song (A, 2001)". A remote item then gets a
   * space and its uri, an untitled item shows only its uri, and the label is always wrapped in the
   * listening_to string, even when it is empty.
   */
  private String describeItem(AudioItem audioItem) {
    String labelString = "";
    if (audioItem != null) {
      if (audioItem.title != null && audioItem.title.length() > 0) {
        labelString = audioItem.title;
        final String album = audioItem.album;
        final String artist = audioItem.artist;
        final String year = audioItem.year;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        // The parenthesis is added only when at least one detail is present, and a comma precedes
        // each detail after the first.
        if (hasAlbum || hasArtist || hasYear) {
          labelString += " (";
          if (hasAlbum) {
            labelString += album;
            if (hasArtist) {
              labelString += ", " + artist;
            }
            if (hasYear) {
              labelString += ", " + year;
            }
          } else if (hasArtist) {
            labelString += artist;
            if (hasYear) {
              labelString += ", " + year;
            }
          } else if (hasYear) {
            labelString += year;
          }
          labelString += ')';
        }
        if (audioItem.isRemote()) {
          if (labelString.length() > 0) {
            labelString += ' ';
          }
          labelString += audioItem.uri;
        }
      } else {
        final String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          labelString = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, labelString);
  }

  /**
   * The ringtone type doubles as the permission request code. When storage write access is
   * missing, the code either explains via a dialog whose OK requests it or requests it directly,
   * and onRequestPermissionsResult finishes the job with the saved index. When access is already
   * granted, the type is mapped to a RingtoneManager type here and the pending state is cleared.
   */
  private void setRingtoneWithPermission(final int type, final int trackIndex) {
    pendingRequestCode = type;
    pendingRequestIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(final DialogInterface dialog, final int which) {
                // Only OK keeps the pending values, because the permission result callback still
                // needs the track index; Cancel, any other button and dismissal all clear them.
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                    return;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio174703.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    return;
                  default:
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                    return;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this,
          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      return;
    }
    // Maps the menu group to the RingtoneManager type; any other value sets nothing but still
    // clears the pending state.
    switch (type) {
      case RINGTONE:
        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case NOTIFICATION:
        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case ALARM:
        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingRequestIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved playlist file with the given maximum age.
   * The answer arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which
   * falls back to expandPlaylist.
   */
  private void startPlaylistLoad(final long maxAgeMillis) {
    final Intent loadIntent = new Intent(
        "com.E.L.I.lab.dev3939.andapps066.Audio174703.PlaylistManager.action.LOAD", null,
        this, Audio174703_PlaylistManager.class);
    loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME",
        SAVED_PLAYLIST_FILENAME);
    loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Fills the dialog fields for a live stream. With metadata that is not the same object as
   * ShoutcastMetadata.empty(), a non-empty song title is appended after two line separators, for
   * example "Radio" then a blank line then "Song", and the status, listener counts and bitrate
   * form the stream section. Artist, album and year are cleared because this path has no tag data
   * for them.
   */
  private void setTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
    String shoutcastText;
    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
      final String newline = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + newline + newline + metadata.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(metadata.status != 0
              ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(newline)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
          .append(newline)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
          .append(newline)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
          .append(newline)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
          .toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called from the metadata task's listener. The pending fields are cleared at once, and the
   * dialog swap is posted to the handler: the progress dialog is removed, the fields are filled,
   * the scroll is reset to the top, and the basic dialog is shown.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
    metadataTask = null;
    pendingItem = null;
    if (mHandler != null) {
      mHandler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(TRACK_INFO_PROGRESS_DIALOG);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_BASIC_DIALOG);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  // Clears the pending lookup: its task and its item.
  void resetTrackInfo() {
    metadataTask = null;
    pendingItem = null;
  }

  // A freshly filled dialog starts at its top.
  void refreshTrackInfoFields() {
    trackInfoScrollY = 0;
  }

  /**
   * SHUFFLE only recolors the current drawable with the accent color; every other mode resets the
   * shuffle drawable and uses the muted tint.
   */
  private void updateShuffleIcon(Playlist.PlaylistMode mode) {
    final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The local list is shuffled first. The service's list is shuffled only when there is no local
   * list or hasSameOrder reports a different order, so when both fields hold one shared object it
   * is not shuffled twice. The mode is then saved with commit, which writes synchronously, and any
   * message is shown as a toast.
   */
  private void setPlaylistMode(final Playlist.PlaylistMode mode, final String message) {
    if (playlist != null) {
      playlist.playlistMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    final Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.playlistMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE
          && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PLAYLIST_MODE_KEY, mode.name());
        prefsEditor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS are drawn in the accent
   * color, while OFF and anything else use the plain drawable with the muted tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      switch (mode) {
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
          repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The mode goes to the service, the local playlist, the icon and the preferences in that order;
   * a null or empty message skips the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(REPEAT_MODE_KEY, mode.name());
        prefsEditor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which argument, while
   * the cancel listener covers back presses and touches outside the dialog.
   */
  private void showConfirmDialog(final String msg,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Pause is shown only when playback was requested and the service holds this playlist; otherwise
   * play is shown. For example, show true while the service plays another screen's list still
   * leaves play visible, and the two buttons are never visible together.
   */
  private void updatePlayPauseButtons(boolean show) {
    if (show && isPlayingThisPlaylist()) {
      show = true;
    } else {
      show = false;
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False without a bound cache service or for a null or empty name; otherwise the cache service
   * resolves the path and the file must exist.
   */
  private boolean isCachedFileOnDisk(final String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getCachePath(fileName)).exists();
  }

  /**
   * True for any non-null uri that differs from the last failing value; a null uri gives false.
   */
  private boolean isNewBadHtml(final String newHtml) {
    return newHtml != null && !newHtml.equals(lastBadHtml);
  }

  /**
   * From API 23 on, changing system settings needs the user to switch it on in a system screen. OK
   * opens that screen for this package, and onActivityResult resumes with the stored type and
   * index; any other outcome clears them.
   */
  private void requestWriteSettingsPermission(final int type, final int trackIndex) {
    pendingRequestCode = type;
    pendingRequestIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                settingsIntent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps066"));
                startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                return;
              default:
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
          }
        });
  }

  // Hands the newly loaded playlist to the audio service, keeping the current track.
  private void syncServicePlaylist(final Playlist newPlaylist) {
    // Callers assign the new list to playlist first, so isEqualTo compares the service's list with
    // the new one. When the service holds a different list that isSameAs also rejects, the method
    // returns and the service keeps its list. Otherwise the service's current track is located in
    // the new list, the player state is copied, and the new list is handed to the service.
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.initialize();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's index is kept only while its item still matches the service's current
          // item. Otherwise the current item is searched in the new list by item, then by uri; for
          // example, index 3 pointing at a different item might become 5, and the result is
          // applied only if isValidIndex accepts it.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Null or empty messages are ignored. The single Toast is created lazily and reused, so its text
   * is replaced each time.
   */
  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * -1 means no swatch color, so the accent comes from the text color of the toolbar theme, when
   * one is defined. The tint is that theme's secondary text color, with the accent passed as
   * fallback. Playback buttons, the title and the times get the accent; shuffle and repeat get the
   * tint until updateShuffleIcon or updateRepeatIcon recolors an active mode.
   */
  private void applyToolbarColor(final int darkToolbarColor) {
    if (darkToolbarColor == -1) {
      final int toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        accentColor = ThemeAttributes.getTextColor(ThemeAttributes.createThemedContext(this, toolbarThemeId));
      }
    } else {
      accentColor = darkToolbarColor;
    }
    tintColor = accentColor;
    final int toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      tintColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.createThemedContext(this, toolbarThemeId), accentColor);
    }
    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  /**
   * Checks run in a fixed order, each ending with its own long toast: external storage mounted, a
   * playlist present, a valid index with an item, not a live stream, and telephony present when
   * the type is ringtone. Only then are the item, the playlist folder and the type handed to
   * SetRingtoneService.
   */
  private void setRingtone(final int trackIndex, final int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        } else {
          audioItem = null;
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          }
          // A device reporting PHONE_TYPE_NONE cannot take a ringtone, but notification and alarm
          // sounds are still allowed.
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.AUDIO_ITEM", audioItem);
          ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
          ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_TYPE", type);
          startService(ringtoneIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
        Toast.LENGTH_LONG).show();
  }

  private void setTimeTotal(String duration) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(duration);
    }
  }

  /**
   * The local current index moves even when nothing can play. Playback starts only when the
   * adapter has an item at that position and the service reference exists: the playlist is handed
   * over and a play intent with the index is started. When not yet bound, the same intent is
   * bound, and onServiceConnected refreshes the controls.
   */
  private void playTrack(final int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the cached title view makes the next setTrackTitle look it up again.
      trackTitleView = null;
      if (!serviceBound) {
        serviceStarted = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshControls();
    }
  }

  private void setTimeCurrent(String position) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(position);
    }
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only the three RingtoneManager types are valid; anything else throws IllegalArgumentException,
   * so callers must pass those constants, not the menu group ids.
   */
  private String getRingtoneTypeName(final int type) {
    final int typeNameResId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeNameResId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeNameResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeNameResId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(typeNameResId);
  }

  /**
   * The text is stored even when the view cannot be found, so it can be saved and restored.
   */
  private void setTrackTitle(String status) {
    statusText = status;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(status);
    }
  }

  /**
   * An empty playlist with the same path, modes and owner is registered with the manager before
   * EXPAND starts, along with the resource array ids for files, titles, descriptions and types.
   * The manager is told to save after expanding, and its PLAYLIST_EXPANDED or ERROR broadcast ends
   * the refresh progress shown here.
   */
  private void expandPlaylist() {
    final Intent expandIntent = new Intent(
        "com.E.L.I.lab.dev3939.andapps066.Audio174703.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio174703_PlaylistManager.class);
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio174703/playlist_613904_57219_174703";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.playlistMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio174703_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio174703_track_files);
    expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio174703_track_titles);
    expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio174703_track_descriptions);
    expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio174703_track_types);
    expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME",
        SAVED_PLAYLIST_FILENAME);
    expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    updateRefreshState();
  }

  /**
   * The adapter is created on first use and later only given the new playlist. The scroll index
   * saved by savePositionState is restored, then any auto play runs.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio174703));
    } else {
      final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Restore scroll position.
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    // The scroll index lives in the activity's own preferences, separate from the getPrefs file
    // that holds the modes.
    if (prefs != null) {
      final int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // The && binds tighter than ||, so auto play runs when the service is stopped, or paused
        // on a different list. A paused or playing service on this list is never interrupted, and
        // neither is playback of another list.
        if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
          playTrack(autoPlayTrack);
        }
        // The launch track is consumed whether or not it played.
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        final boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Named preferences file that holds the shuffle and repeat modes; the scroll state uses
   * getPreferences instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.E.L.I.lab.dev3939.andapps066.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads the stored name, with OFF as the default. valueOf throws IllegalArgumentException on an
   * unknown stored name. The playlist, service and OFF fallbacks apply only when getPrefs returns
   * null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    final SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode;
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same as getRepeatMode but for shuffle, with SEQUENTIAL as the default and as the last
   * fallback.
   */
  private Playlist.PlaylistMode getShuffleMode() {
    final SharedPreferences prefs = getPrefs();
    Playlist.PlaylistMode mode;
    if (prefs != null) {
      mode = Playlist.PlaylistMode.valueOf(
          prefs.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.playlistMode;
      }
      if (audioService != null) {
        return audioService.getPlaylistMode();
      }
      mode = Playlist.PlaylistMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
   * player state and current index when a playlist exists. onPause and the refresh action call it.
   */
  private void savePositionState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", listIndex);
          if (playlist != null) {
            prefsEditor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
            prefsEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * The common test for whether the service's list is this screen's list; the controls and the
   * service receiver act only when it holds.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before API 23 the system-settings permission is granted at install, so the check passes.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as having telephony, and PHONE_TYPE_NONE marks a device
   * without a phone radio.
   */
  private boolean hasTelephony() {
    final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expanding the refresh item's action view shows progress. Without the item yet, progressPending
   * remembers the request, and onCreateOptionsMenu replays it.
   */
  private void updateRefreshState() {
    boolean pending;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    } else {
      pending = true;
    }
    progressPending = pending;
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeCurrent("0:00");
  }

  /**
   * Collapsing the action view ends the progress; the pending request is dropped as well, so a
   * later menu creation does not restart it.
   */
  private void hideRefresh() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressPending = false;
  }

  /**
   * The seek bar is looked up again on each call. With this list playing, it is enabled, sized to
   * the duration once the service is prepared, moved to the position, given a seek listener, and
   * the updater is started if playback runs. Otherwise every control is reset to 0:00 and
   * no_track, blinking stops, and the rows are redrawn so no row stays marked as playing.
   */
  private void refreshControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // A title already set by a broadcast is kept; only a missing title or the no_track
          // placeholder is replaced.
          if (trackTitleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          final int trackPosition = audioService.getCurrentPosition();
          String currentTime;
          if (trackPosition != -1) {
            seekBar.setProgress(trackPosition);
            currentTime = TimeFormatter.format(trackPosition);
          } else {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setTimeCurrent(currentTime);
          final int trackDuration = audioService.getDuration();
          // A duration of -1 is shown as 0:00.
          setTimeTotal(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek, so the updater's own setProgress calls do not loop back into
            // seekTo. The label follows the drag even when the service holds another list.
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setTimeCurrent(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setTimeCurrent("0:00");
      setTimeTotal("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      final RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The playlist is handed over through setCurrentPlaylist before the SAVE intent starts, so the
   * manager has it when it handles the request.
   */
  private void savePlaylist() {
    final Intent saveIntent = new Intent(
        "com.E.L.I.lab.dev3939.andapps066.Audio174703.PlaylistManager.action.SAVE", null,
        this, Audio174703_PlaylistManager.class);
    saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME",
        SAVED_PLAYLIST_FILENAME);
    Audio174703_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Visibility is restored because a stop can land on a hidden tick; nothing happens before the
   * time view has been looked up.
   */
  private void stopBlinking() {
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both icons come from the stored preferences, not from the playlist object.
   */
  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio174703");
  }

  /**
   * Adds an entry per enabled action, each with the row position as item id. Track info appears
   * only when the item exists, and the ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio174703_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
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
    // Reachability of the parent screen is decided by the shared helper with the "material"
    // argument.
    return parentHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The permission is checked again rather than read from resultCode. When granted, the pending
    // request continues into the storage permission step; otherwise it is dropped.
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
          setRingtoneWithPermission(pendingRequestCode, pendingRequestIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Clicks from the control bar buttons registered in onCreate arrive here.
   */
  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int id = view.getId();
      switch (id) {
        case R.id.play:
          if (audioService != null) {
            // Play hands this playlist to the service and starts at the playlist's current index,
            // or 0 without a playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio174703");
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case R.id.prev:
          // With this list playing, the service moves tracks. Otherwise only the local cursor
          // moves and the rows are redrawn, so the highlight changes without starting playback.
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.previous();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.next:
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.indicator_shuffle:
          // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged from the stored mode.
          if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        case R.id.indicator_repeat:
          final Playlist.RepeatMode repeatMode = getRepeatMode();
          // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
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
            default:
              break;
          }
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final int trackIndex = item.getItemId();
    // Item id -1 means no track position, so the item goes to the superclass.
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    final int groupId = item.getGroupId();
    // Track info only records the item and shows the progress dialog; onPrepareDialog starts the
    // fetch.
    if (groupId == TRACK_INFO) {
      if (playlist != null) {
        final AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          pendingItem = audioItem;
          showDialog(TRACK_INFO_PROGRESS_DIALOG);
        }
      }
      return true;
    }
    switch (groupId) {
      case RINGTONE:
        if (ringtoneEnabled) {
          // Setting a sound is a two-step chain: the system settings permission first, through a
          // system screen when missing, then the storage permission, then setRingtone. Disabled
          // actions are consumed without doing anything.
          if (canWriteSettings()) {
            setRingtoneWithPermission(RINGTONE, trackIndex);
          } else {
            requestWriteSettingsPermission(RINGTONE, trackIndex);
          }
        }
        return true;
      case NOTIFICATION:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(NOTIFICATION, trackIndex);
          } else {
            requestWriteSettingsPermission(NOTIFICATION, trackIndex);
          }
        }
        return true;
      case ALARM:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(ALARM, trackIndex);
          } else {
            requestWriteSettingsPermission(ALARM, trackIndex);
          }
        }
        return true;
      case SHARE:
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              String text = describeItem(audioItem);
              // Falls back to the screen label when the description is empty.
              if (text.length() == 0) {
                text = getString(R.string.listening_to, LabelUtils.getLabel(this, labelId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;
      case DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // The play intent for AudioService carries the track, the playlist id, the manager
            // prefix, the title and a pending LOAD intent. It is wrapped in a PendingIntent with a
            // fresh request code, so separate downloads do not share one PendingIntent. The cache
            // service runs it when the download completes, either directly or through a DOWNLOAD
            // intent with AUTOPLAY set when the cache service is not bound.
            final int requestCode = RequestCodes.next();
            final Playlist pl = playlist;
            final String title = audioItem.title;
            // Intent to be executed upon completion of the download.
            final Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
            if (pl != null) {
              playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_ID", pl.id);
            }
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_MANAGER_PREFIX",
                Audio174703_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TITLE", title);
            }
            final Intent loadIntent = Audio174703_PlaylistManager.createLoadIntent(this,
                SAVED_PLAYLIST_FILENAME);
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            final PendingIntent downloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (downloadIntent != null) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, downloadIntent);
              } else {
                final Intent autoPlayIntent = new Intent(
                    "com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", audioItem.uri);
                autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", true);
                autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY_INTENT",
                    downloadIntent);
                startService(autoPlayIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Audio", "Play", "Audio174703");
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        return true;
      case DOWNLOAD:
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(trackIndex);
          // Only downloadable items that are not live streams are queued; without a bound cache
          // service the request goes through a DOWNLOAD intent with AUTOPLAY false.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.downloadFile(audioItem.uri);
              return true;
            }
            final Intent queueIntent = new Intent(
                "com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            queueIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", audioItem.uri);
            queueIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", false);
            startService(queueIntent);
            return true;
          }
        }
        return true;
      case CANCEL_DOWNLOAD:
        // Cancelling needs the bound cache service; there is no intent path for it.
        if (playlist != null && cacheService != null) {
          final AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        return true;
      case PLAY:
      case PLAY_NOW:
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio174703");
        return true;
      case PAUSE:
        // Pause and stop act only when the service holds this list and the row is its current
        // track, so another row's menu cannot stop playback.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;
      case STOP:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;
      case RESTART:
        // For the current track of this list, the service seeks to 0 and the stored progress
        // resets; for any other row, only the stored progress resets. Either change redraws the
        // rows.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(trackIndex), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
            changed = true;
          }
          if (changed) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      case DELETE_CACHED_FILE:
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // The bound cache service deletes directly; otherwise a DELETE intent with the uri
            // reaches the cache service.
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
              return true;
            }
            final Intent deleteIntent = new Intent(
                "com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
            return true;
          }
        }
        return true;
      // Handled groups return true even when nothing happened, which consumes the selection.
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * The order is: inflate the controls, wire the buttons and the list, restore saved state, read
   * the auto play extra, then pick the playlist source. Service binding and receivers wait for
   * onStart, so broadcasts answering a LOAD started here are received only once onStart has
   * registered the receiver.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio174703_activity_title);
    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The label id is set once. -1 means it is not known yet.
    if (labelId == -1) {
      labelId = LabelUtils.getDefaultLabelId(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A parcelled pending item means a lookup was interrupted, so the load below runs as if
      // track info were shown, and the restored progress dialog starts the fetch again in
      // onPrepareDialog.
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    final Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
      intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
    }
    autoPlayPending = false;
    // When the manager is not loading, expandable playlists load from the saved file
    // asynchronously, while fixed playlists are built from resources at once.
    if (!Audio174703_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio174703_track_types,
          R.array.Audio174703_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The maximum age is 0 while track info is shown or being restored, and MAX_AGE_MILLISECS
        // otherwise.
        startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? MAX_AGE_MILLISECS : 0L);
      } else {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio174703/playlist_613904_57219_174703";
        final Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Audio174703_track_files,
            R.array.Audio174703_track_titles,
            R.array.Audio174703_track_descriptions,
            R.array.Audio174703_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.playlistMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();
        // A fixed playlist is complete at once, with modes from preferences, so the list can be
        // shown without waiting for the manager.
        playlist = loaded.build();
        refreshList();
      }
    } else {
      // While the manager is busy, a fresh start computes the flags; a restored start already has
      // them from the saved state.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio174703_track_types, R.array.Audio174703_track_files);
      }
      // A running expansion shows the refresh progress, and its PLAYLIST_EXPANDED broadcast
      // delivers the playlist later.
      if (Audio174703_PlaylistManager.isExpanding(this)) {
        updateRefreshState();
      }
    }
    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
    applyToolbarColor(-1);
  }

  /**
   * Managed dialogs: OK or cancel on the info dialog clears showingTrackInfo, so it is not
   * restored after recreation. Cancelling the progress dialog cancels a running task and removes
   * the dialog, so the next showDialog creates it anew.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case TRACK_INFO_BASIC_DIALOG:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(final DialogInterface dialog, final int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(final DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
      case TRACK_INFO_PROGRESS_DIALOG: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
   * The share entry is pinned to the toolbar with an icon or removed. The refresh entry stays only
   * for expandable playlists, and a progress request made before the menu existed is replayed
   * here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareVisible) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        updateRefreshState();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running metadata fetch and drops the service reference. The unbind and receiver
   * removal happen in onStop.
   */
  @Override
  protected void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean actionTaken;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // Always answers with the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        actionTaken = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding, so refreshList can restore it when the
        // expanded list arrives.
        savePositionState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Refresh", "Audio174703");
        actionTaken = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat entries act only with a playlist; without one they fall through to the
        // superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          actionTaken = true;
          break;
        }
        actionTaken = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          actionTaken = true;
          break;
        }
        actionTaken = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          actionTaken = true;
          break;
        }
        actionTaken = false;
        break;
      case R.id.share: {
        String messageText = "";
        // A prepared service supplies its now-playing text, unless it is the no_track placeholder,
        // and a remote current item adds its uri. Otherwise the playlist's current item is
        // described, and an empty result falls back to the screen label.
        if (audioService != null && audioService.isPrepared()) {
          final String titleString = audioService.getNowPlayingText();
          if (titleString != null && titleString.length() > 0
              && !titleString.equals(getString(R.string.no_track))) {
            messageText = getString(R.string.listening_to, titleString);
          }
          final AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (messageText.length() > 0) {
              messageText += " ";
            }
            messageText += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          messageText = describeItem(playlist.getCurrentItem());
        }
        final String text = messageText.length() == 0
            ? getString(R.string.listening_to, LabelUtils.getLabel(this, labelId)) : messageText;
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        actionTaken = true;
        break;
      }
      case R.id.shuffle_mode_off:
        // After applying, the shuffle entries report actionTaken false, so the item is also passed
        // to super.onOptionsItemSelected.
        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        actionTaken = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
        actionTaken = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        actionTaken = true;
        break;
      default:
        actionTaken = false;
        break;
    }
    if (!actionTaken) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here, the last callback certain to run before the process may be killed, keeps the
    // scroll and track for the next refreshList.
    savePositionState();
    retainedInstance = false;
  }

  // Binds the track info fields into the views of the track info dialog.
  void refreshTrackInfoView() {
      // Runs only while the dialog is marked as shown and its view exists. The title falls back to
      // track_has_no_title; each other field shows its heading, divider and text together when
      // non-empty and hides all three with GONE otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
              ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out; before
              // layout the view has no height to scroll within.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
  }

  /**
   * Runs on every showDialog. The basic dialog is rebound from the fields; the progress dialog
   * starts the fetch that matches the pending item, and without a pending item it is removed again
   * through the handler.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_BASIC_DIALOG) {
      refreshTrackInfoView();
    } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
      final AudioItem audioItem = pendingItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          // A live stream is fetched only when its uri differs from the last failing value; a
          // match shows empty stream metadata at once.
          if (isNewBadHtml(audioItem.uri)) {
            pendingItem = audioItem;
            final MetadataFetchTask task = new MetadataFetchTask(
                new MetadataFetchTask.TrackListener() {
                  @Override
                  public void onMetadata(final ShoutcastMetadata metadata) {
                    showTrackInfo(audioItem, metadata);
                  }

                  @Override
                  public void onError(final String html, final int code) {
                    // Only codes -1 and -3 are remembered, and the stored value is what later uris
                    // are compared against.
                    if (code == -1 || code == -3) {
                      lastBadHtml = html;
                    }
                  }
                });
            metadataTask = task;
            task.execute(new String[] {audioItem.uri});
            return;
          }
          showTrackInfo(audioItem, ShoutcastMetadata.empty());
          return;
        }
        pendingItem = audioItem;
        // Shared by the asset and cache paths. It clears the pending fields, then posts the swap
        // from the progress dialog to the filled info dialog.
        final TrackInfoCallback callback = new TrackInfoCallback() {
          @Override
          public void onTrackInfo(final TrackInfo result) {
            // Without readable tags the item's own fields are shown.
            final TrackInfo info = result != null ? result
                : new TrackInfo(audioItem.title, audioItem.artist, audioItem.album, audioItem.year);
            metadataTask = null;
            pendingItem = null;
            if (mHandler != null) {
              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                  trackInfoTitle = info.title;
                  trackInfoAlbum = info.album;
                  trackInfoArtist = info.artist;
                  trackInfoYear = info.year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = audioItem.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_BASIC_DIALOG);
                }
              });
            }
          }
        };
        // Assets are read through a file descriptor from the asset manager; openFd throws
        // IOException when the asset cannot be opened that way, for example when it is missing.
        if (audioItem.isAsset()) {
          final AssetMetadataTask task = new AssetMetadataTask(callback);
          metadataTask = task;
          try {
            final String fromUri = audioItem.uri;
            // Assets may be placed in the playlist's subfolder.
            final String folder = playlist.folder;
            // A non-empty folder prefixes the uri: folder "music" and uri "a.mp3" give
            // "music/a.mp3".
            final String resourceFileName = folder != null && !"".equals(folder)
                ? folder + "/" + fromUri : fromUri;
            task.execute(new AssetFileDescriptor[] {getAssets().openFd(resourceFileName)});
            return;
          } catch (final IOException e) {
            e.printStackTrace();
            // On failure the item's own title, artist, album and year are shown, so the dialog
            // still opens.
            metadataTask = null;
            pendingItem = null;
            if (mHandler != null) {
              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                  trackInfoTitle = audioItem.title;
                  trackInfoAlbum = audioItem.album;
                  trackInfoArtist = audioItem.artist;
                  trackInfoYear = audioItem.year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = audioItem.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_BASIC_DIALOG);
                }
              });
            }
            return;
          }
        }
        // Any other item is looked up by uri through CacheDownloadTask.
        final CacheDownloadTask task = new CacheDownloadTask(callback);
        metadataTask = task;
        task.execute(new String[] {audioItem.uri});
        return;
      }
      if (mHandler != null) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored modes each time the menu is shown; any repeat
   * mode other than ONE_TRACK and ALL_TRACKS checks off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      final SubMenu submenu = menuItem.getSubMenu();
      if (submenu != null) {
        final MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      final SubMenu submenu = menuItem.getSubMenu();
      if (submenu != null) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        final MenuItem checkedItem = submenu.findItem(menuItemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the ringtone type used in requestPermissions. An empty grantResults, as
   * from an interrupted request, sets nothing, and the pending state is cleared for every code,
   * including those passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRequestIndex = -1;
  }

  /**
   * For expandable playlists, the manager's status picks the action on return: EXPANDED expands
   * again from resources, SAVED reloads the file with the 24-hour age, and any other status does
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reset();
      final PlaylistStatus status = Audio174703_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(MAX_AGE_MILLISECS);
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
    // Marks that the activity is being recreated for a configuration change; onPause clears it
    // again.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Every key written here must match the key read in onCreate, including "LastBad7Html" and
   * "GettingTrackInfo".
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // The scroll is taken from the live view so the restored dialog reopens at the same place.
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds the service with a START intent once per start; serviceStarted keeps a second bind from
   * happening before onStop unbinds. The three local receivers are registered only while their
   * fields are null, which onStop restores, and refreshControls draws whatever the held service
   * reference reports.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceStarted) {
      serviceStarted = true;
      final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected completes the
      // setup.
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.broadcast.STATE_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.POSITION_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.TRACK_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.E.L.I.lab.dev3939.andapps066.Audio174703.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174703.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174703.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    refreshControls();
  }

  /**
   * Saves an expandable playlist, cancels the cache task, unbinds only when a bind was made, and
   * unregisters and clears each receiver so onStart registers it again. The cached title and seek
   * bar views are dropped, and refresh progress is hidden.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved before the activity stops, unless a save is running.
    if (playlistExpandable && !Audio174703_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }
    if (serviceStarted) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceStarted = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefresh();
  }

  @Override
  protected void onToolbarSwatchReady(final int toolbarColor, final int darkToolbarColor) {
    // -1 means no swatch color; the controls keep their background, while applyToolbarColor still
    // runs with the dark color.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColor(darkToolbarColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!"com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives the manager's results. LOADED and EXPANDED install the manager's current playlist
   * while keeping the stored modes; NOT_LOADED starts an expansion; ERROR ends refresh progress
   * only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.E.L.I.lab.dev3939.andapps066.Audio174703.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        boolean useForService = true;
        // Decided before the playlist field is replaced: the service takes the new list only when
        // it exists and either has no list or its list matches the old one. For example, a null
        // service gives false, a service without a list gives true, and one playing another
        // screen's list gives false.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          useForService = false;
        }
        // Modes are read before the swap, so stored preferences override whatever the loaded file
        // carries.
        final Playlist.RepeatMode origRepeatMode = getRepeatMode();
        final Playlist.PlaylistMode origPlaylistMode = getShuffleMode();
        final Playlist pl = Audio174703_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = origRepeatMode;
          playlist.playlistMode = origPlaylistMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIcons();
          // The loaded list is saved again right away.
          savePlaylist();
          if (useForService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshControls();
          // A paused service on this list resumes the blinking time label.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps066.Audio174703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps066.Audio174703.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean useForService = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          useForService = false;
        }
        final Playlist.RepeatMode origRepeatMode = getRepeatMode();
        final Playlist.PlaylistMode origPlaylistMode = getShuffleMode();
        final Playlist pl = Audio174703_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = origRepeatMode;
          playlist.playlistMode = origPlaylistMode;
          // No save follows, because the EXPAND request asked the manager to save after expanding.
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIcons();
          if (useForService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefresh();
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps066.Audio174703.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String status = intent.getStringExtra(
            "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a status name PlaylistStatus does not
          // define.
          final PlaylistStatus enumStatus = PlaylistStatus.valueOf(status);
          switch (enumStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefresh();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {}
  }

  /**
   * Every broadcast is ignored unless the service holds this playlist, so another screen's
   * playback never drives these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps066.broadcast.STATE_CHANGED".equals(action)) {
        final String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.STATE");
        intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
        // Preparing shows pause and resets the time; Stopped resets the seek bar and blanks a real
        // title; Playing reruns refreshControls, which restarts the updater; Paused shows play and
        // blinks the time. The rows are redrawn after every state change.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps066.broadcast.POSITION_CHANGED".equals(action)) {
        // The position is applied directly, without waiting for the updater's next tick.
        if (seekBar != null) {
          final int seekPosition = intent.getIntExtra(
              "com.E.L.I.lab.dev3939.andapps066.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeCurrent(TimeFormatter.format(seekPosition));
        }
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps066.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track placeholder. A non-empty text arriving while stopped,
        // with a real title already shown, blanks the title instead.
        if (message != null && message.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            message = "";
          }
        } else {
          message = getString(R.string.no_track);
        }
        setTrackTitle(message);
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps066.broadcast.ERROR".equals(action)) {
        final String errorMessage = intent.getStringExtra(
            "com.E.L.I.lab.dev3939.andapps066.extra.ERROR_MESSAGE");
        // Errors replace the title text; a missing message leaves the title as it is.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache state of each playlist item in line with the files and the player.
  final class CacheStatusTask extends AsyncTask {
    /**
     * Source of the playlist and both services; it must be assigned before execute.
     */
    Audio174703 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      final Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        final boolean storageAvailable = CachePreferences.isCacheEnabled();
        final boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          // Outside this playlist, the current item is AudioItem.empty(), so that no row is
          // expected to match it.
          final boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          final AudioItem currentItem = playingThisPlaylist
              ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            final AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              final String uri = audioItem.uri;
              final boolean isCurrent = audioItem.isSameAs(currentItem);
              if (activity.cacheService.isTracked(uri)) {
                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  // A row flagged as cached loses the flag when caching is disabled or its file is
                  // gone. A DOWNLOADED row without the flag gains it if the file exists, or falls
                  // back to NONE otherwise.
                  if (!(storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                    activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                final CacheItem.CacheState state = cacheItem.state;
                // Queued items are queued again only while downloads are allowed, and only for
                // items that can be cached and are not live.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.downloadFile(audioItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!playingThisPlaylist || !isCurrent)) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row is marked STREAMING or PLAYING while playing, or PAUSED while
              // paused; any other service state leaves it untouched through continue.
              if (playingThisPlaylist && isCurrent) {
                final CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a service, only the cached flag is reconciled with the disk; continue skips
          // unchanged rows, so changed is set only after an update.
          final int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            final AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              final String uri = audioItem.uri;
              if (activity.cacheService.isTracked(uri)) {
                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      // The Boolean from doInBackground is unboxed here, and the rows are redrawn only when
      // something changed.
      final Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
