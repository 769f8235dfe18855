/*
 * Runs an audio player screen that lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors the service's state in play, pause,
 * seek, time and title controls. The playlist is built in place from resource arrays, or, when
 * those arrays call for expansion, it comes from Audio174877_PlaylistManager through LOAD, EXPAND
 * and SAVE intents whose answers arrive as local broadcasts. Playback commands go out as
 * startService intents. State comes back through AudioServiceReceiver and a progress runnable that
 * reposts itself once a second while audio plays. Shuffle and repeat choices are stored in shared
 * preferences and applied to both the screen's playlist and the service's playlist. Track info,
 * sharing, ringtone and alarm sounds, and cache actions are reached from the context and options
 * menus, and permission round trips are carried in permissionRequestCode and permissionTrackIndex.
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
 * Implements the list adapter's click and context-menu listener interfaces, so a tapped row
 * reaches onItemClick with its position and a long press reaches onCreateItemContextMenu. Both
 * paths work on the same playlist field the adapter shows.
 */
public class Audio174877 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group and the track position as its item id, and onContextItemSelected switches on the group
     * to choose the action. Only the track info, ringtone, notification, alarm and share groups
     * are added by this class; the remaining groups still have handlers in onContextItemSelected.
     */
    private static final int TRACK_LIST_CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int TRACK_LIST_CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int TRACK_LIST_CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int TRACK_LIST_CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int TRACK_LIST_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int TRACK_LIST_CONTEXT_MENU_GROUP_DOWNLOAD_THEN_PLAY = 11;
    private static final int TRACK_LIST_CONTEXT_MENU_GROUP_DOWNLOAD_NEXT = 12;
    private static final int TRACK_LIST_CONTEXT_MENU_GROUP_DELETE = 13;
    private static final int TRACK_LIST_CONTEXT_MENU_GROUP_ENQUEUE = 14;
    private static final int TRACK_LIST_CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int TRACK_LIST_CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int TRACK_LIST_CONTEXT_MENU_GROUP_STOP = 17;
    private static final int TRACK_LIST_CONTEXT_MENU_GROUP_REMOVE_FROM_QUEUE = 18;
    private static final int TRACK_LIST_CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 19;
    /**
     * Playlist file name sent with every LOAD, SAVE and EXPAND intent to the playlist manager, and
     * also used to build the load intent handed to the audio service for download-then-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio174877_playlist.json";
    /**
     * When the cache service connects it switches to this cache file first and then merges the
     * older file name below into it and deletes that older file. Doing the switch first means the
     * merge goes into the current file.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String PREVIOUS_VERSION_CACHE_FILENAME = "Audio174877_cache.dat";
    /**
     * Keys in the getPrefs() file. Values are stored with enum name() and read back with
     * valueOf(), so a stored string must match a constant name exactly or valueOf throws.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so track-info dialog
     * contents, the refresh menu flags and the status line survive recreation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_ARTIST_TEXT = "TrackInfoArtist";
    private static final String STATE_ALBUM_TEXT = "TrackInfoAlbum";
    private static final String STATE_YEAR_TEXT = "TrackInfoYear";
    private static final String STATE_SHOUTCAST_TEXT = "TrackInfoShoutcast";
    private static final String STATE_DESCRIPTION_TEXT = "TrackInfoDescription";
    private static final String STATE_FETCHING_METADATA = "GettingTrackInfo";
    /**
     * Holds lastBadHtml across recreation, so a stream whose earlier metadata fetch reported an
     * error is not fetched again after rotation.
     */
    private static final String STATE_SHOUTCAST_PLAYLIST_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_TITLE_TEXT = "TrackInfoTitle";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Name of the private preferences file that holds the shuffle and repeat modes. It is separate
     * from getPreferences(), which stores the list scroll position and player state.
     */
    private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps066.AudioActivity";
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog: one for the track info
     * dialog and one for the spinner shown while metadata loads.
     */
    static final int CONFIRM_TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;
    /**
     * Permission request codes, also used as a selector: setSoundWithPermission and
     * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types of
     * RingtoneManager.
     */
    private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks for it and
     * continues the pending sound request if the user granted access there.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;
    /**
     * Keys in the activity's own getPreferences() file, written by savePlaybackState. Within this
     * class only AUDIO_POSITION is read back, by refreshTrackList to restore the list's scroll
     * position.
     */
    private static final String AUDIO_POSITION = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String ID_PREFIX = "Audio";
    private static final String ID_TYPE = "Audio";
    /**
     * Asset folder given to every PlaylistBuilder here. onPrepareDialog also uses it as the prefix
     * when it opens a bundled asset to read its metadata.
     */
    private static final String DEFAULT_FOLDER = "Audio174877/playlist_613904_57219_174877";
    private static final int PLAYLIST_REFRESH_INTERVAL_MILLISECS = 86400000;
    private static boolean enabled = true;
    /**
     * One static helper shared by every instance, used only to answer isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Background color taken from the toolbar swatch and applied to the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle, and the no_track string in it
     * marks the title as empty, which lets updateControls and the receiver decide whether to
     * overwrite it.
     */
    private String statusText;
    /**
     * Null until audioConnection connects and set to null again in onDestroy. Nearly every caller
     * checks for null before sending commands through it.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only between registration in onStart and unregistration in
     * onStop. The null check in onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. While it is null, cache actions fall back to sending
     * startService intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Sweep task that reconciles cache entries with files on disk. It is cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio174877_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ID_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Label resource id, -1 until onCreate fills it with the default from LabelUtils. Share text
     * uses the label when it cannot describe a track.
     */
    int labelId = -1;
    /**
     * Content view of the track info dialog, created in onCreateDialog. prepareTrackInfoDialog
     * fills it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved while the dialog shows,
     * restored by a posted scrollTo, and reset to 0 each time new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track info dialog, filled by showTrackInfo and kept across recreation
     * through the bundle. A null or empty value hides that section's heading, divider line and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched. It is non-null while the progress dialog is up and is
     * saved as a parcelable, so after recreation onPrepareDialog starts the fetch again for the
     * same item.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. Its callbacks accept a result only while this field is still set, so
     * clearing it on cancel or destroy makes a late result be ignored.
     */
    AsyncTask<?, ?, ?> pendingTask;
    /**
     * Written from the MetadataFetchTask error callback and compared with a stream URI in
     * isNewBadHtml. Being volatile, a write made on another thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * decides whether onCreate loads through the manager, whether onStop saves, and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks to retain a non-configuration instance, and cleared again in
     * every onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null before the menu exists or when refresh was removed from it.
     * startRefreshSpinner needs it and otherwise sets startProgressWhenReady to defer.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was asked for before the menu existed. onCreateOptionsMenu starts the
     * spinner once the item is available, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh entry stays in the options menu. It is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible. Both dialog buttons and cancel clear it,
     * and after recreation it makes onCreate force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter. It may or may not be the same object as the service's
     * playlist, so code compares the two with isSameAs rather than by reference.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound request waiting on a permission step: the request code and the track position, each -1
     * when nothing is pending. Every exit path of the permission dialogs, the settings screen and
     * the permission result sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode toggles replace the shown text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls. applyToolbarColors recomputes both from the theme or the
     * swatch, and the shuffle and repeat icons switch between them by mode.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds only when serviceBinding
     * is set, so each bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates the context menu entries and their handlers. As set here, the ringtone, notification
     * and alarm entries are off and share is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share entry; when true, the entry is pinned to
     * the toolbar.
     */
    private boolean shareVisible = true;
    /**
     * Flipped by the blinker on each run, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built with no looper argument uses the constructing thread's looper, which for an
     * activity is the main thread. It is used to move dialog work out of task callbacks and
     * onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is used
     * once, by onServiceConnected or refreshTrackList, whichever finds both a playlist and a
     * service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, takes the service instance from the binder, refreshes the controls, reconciles
     * the screen's playlist with the service's playlist, and then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            AudioBinder binder = (AudioBinder) service;
            AudioService audioService = (AudioService) binder.serviceRef.get();
            Audio174877.this.audioService = audioService;
            Audio174877.this.serviceBound = true;
            // Controls are refreshed before the playlist checks below, so the bar shows the
            // service's state even when the playlist has not loaded yet.
            Audio174877.this.updateControls();
            // The time text starts blinking only when the service is paused on this screen's
            // playlist.
            if (Audio174877.this.audioService != null && Audio174877.this.isPlayingPlaylist() && Audio174877.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio174877.this.blinker != null) {
                    Audio174877.this.blinker.start();
                }
            }
            if (Audio174877.this.playlist != null && Audio174877.this.audioService != null) {
                Playlist playlist = Audio174877.this.audioService.getPlaylist();
                // The service has no list yet, so it is given this one with a start position of 0
                // and resume turned off.
                if (playlist == null || playlist.size() == 0) {
                    Audio174877.this.audioService.setPlaylist(Audio174877.this.playlist);
                    Audio174877.this.audioService.startPosition = 0;
                    Audio174877.this.audioService.setResumePlayback(false);
                } else if (Audio174877.this.playlist.isSameAs(playlist)) {
                    Audio174877.this.playlist = playlist;
                    Audio174877.this.audioService.startPosition = 0;
                    Audio174877.this.audioService.setResumePlayback(false);
                    AudioListAdapter adapter = (AudioListAdapter) Audio174877.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An explicit autoplay index takes priority over autoPlayPending, which starts
                // from track 0. Both are cleared after use so autoplay runs only once.
                if (Audio174877.this.autoPlayTrack >= 0) {
                    Audio174877.this.playTrack(Audio174877.this.autoPlayTrack);
                    Audio174877.this.autoPlayTrack = -1;
                    Audio174877.this.autoPlayPending = false;
                } else if (Audio174877.this.autoPlayPending) {
                    Audio174877.this.playTrack(0);
                    Audio174877.this.autoPlayPending = false;
                }
            }
            // Icons are set from the stored modes after the service is known.
            Audio174877.this.updateShuffleIcon(Audio174877.this.getPlaylistMode());
            Audio174877.this.updateRepeatIcon(Audio174877.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            Audio174877.this.serviceBound = false;
        }
    };
    private boolean autoPlayPending;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            AudioBinder binder = (AudioBinder) service;
            AudioCacheService cacheService = (AudioCacheService) binder.serviceRef.get();
            Audio174877.this.cacheService = cacheService;
            Audio174877.this.cacheBound = true;
            // The cache file is switched before merging, so entries from the older cache file are
            // merged into the current one.
            Audio174877.this.cacheService.switchCache(CACHE_FILENAME);
            Audio174877.this.cacheService.mergeAndDelete(PREVIOUS_VERSION_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The track info loader is dropped together with the cache connection.
            Audio174877.this.cacheBound = false;
            Audio174877.this.pendingInfoLoader = null;
        }
    };
    /**
     * Each run of the blinker sets the current-time view to the visibility held in blinkVisible
     * and then flips the flag, so repeated runs make the time flash. It does nothing until the
     * time view has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            TextView textView;
            if (Audio174877.this.currentTimeView != null) {
                if (Audio174877.this.blinkVisible) {
                    textView = Audio174877.this.currentTimeView;
                } else {
                    textView = Audio174877.this.currentTimeView;
                }
                textView.setVisibility(Audio174877.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio174877.this.blinkVisible = !Audio174877.this.blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time text, then reposts itself after one
     * second only while the service reports playing. The loop therefore ends on its own after a
     * pause or stop, and updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio174877.this.audioService != null) {
                String timeText;
                // seekBar is set to null in onStop, so a run that arrives after the screen stops
                // does nothing past this check.
                if (Audio174877.this.seekBar != null) {
                    int currentMS = Audio174877.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the text then shows "0:00".
                    if (currentMS != -1) {
                        Audio174877.this.seekBar.setProgress(currentMS);
                        timeText = TimeFormatter.format(currentMS);
                    } else {
                        Audio174877.this.seekBar.setProgress(currentMS);
                        timeText = "0:00";
                    }
                    Audio174877.this.setCurrentTime(timeText);
                    if (Audio174877.this.audioService.isPlaying()) {
                        Audio174877.this.seekBar.postDelayed(Audio174877.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returning from the write-settings screen. If the permission is now granted and a sound
     * request is pending, it continues to the storage-permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    setSoundWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches transport and mode buttons by view id. Clicks on views with any other id do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play pushes this screen's playlist to the service and resets its start
                    // position before sending the play action, so the service plays this list from
                    // the current index, or from 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ID_TYPE, "Play", "Audio174877");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this list, previous is sent to the service. Otherwise
                // only the local cursor moves and the list is redrawn, and with no playlist at all
                // a toast is shown.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                // Mirrors the previous button: a service command when this list is playing,
                // otherwise a MANUAL advance of the local cursor.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle. Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // for each step.
                switch (getRepeatMode()) {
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
            }
        }
    }

    /**
     * Wires the controls and list, restores saved state, then either asks the playlist manager for
     * the playlist or builds it in place. Colors and ads are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is fetched first because the receivers registered in onStart
        // depend on it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio174877_activity_title);
        // The music controls layout is inflated into the stub before any control lookups, so the
        // findViewById calls below can find the buttons.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already cached, and each gets this activity as its
        // click listener when it is found.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view, because this method and later ones use
        // recyclerView without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The default label is looked up only once, while labelId is still -1.
        if (this.labelId == -1) {
            this.labelId = LabelUtils.getDefaultLabelId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(STATE_SHOUTCAST_PLAYLIST_HTML);
            // A saved pendingItem means a metadata fetch was running. gettingTrackInfo then makes
            // the playlist load below use a max age of 0.
            this.pendingItem = savedInstanceState.getParcelable(STATE_FETCHING_METADATA);
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(STATE_TITLE_TEXT);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_ALBUM_TEXT);
            this.trackInfoArtist = savedInstanceState.getString(STATE_ARTIST_TEXT);
            this.trackInfoYear = savedInstanceState.getString(STATE_YEAR_TEXT);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_SHOUTCAST_TEXT);
            this.trackInfoDescription = savedInstanceState.getString(STATE_DESCRIPTION_TEXT);
            this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            // The saved status line is put back into the title view right away, before any service
            // is bound.
            this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay index from the launching intent, -1 when absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false on each create, so only an explicit AutoPlayTrack extra can
        // trigger autoplay from here.
        this.autoPlayPending = false;
        // When the playlist manager is not loading, this decides between a managed load and an
        // in-place build.
        if (!Audio174877_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio174877_track_types, R.array.Audio174877_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // PLAYLIST_REFRESH_INTERVAL_MILLISECS is 24 hours (86400000 ms). A
                // saved list older than that is treated as not loaded.
                long maxAgeMilliseconds = PLAYLIST_REFRESH_INTERVAL_MILLISECS;
                // Restoring a track info dialog or a pending fetch passes a max age of 0 instead,
                // so the saved list counts as out of date under the rule above.
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMilliseconds = 0;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A non-expandable playlist is built directly from the four track resource arrays,
                // using the stored modes and this class name as owner. refreshTrackList then
                // attaches the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = DEFAULT_FOLDER;
                builder = builder.addTracks(this, R.array.Audio174877_track_files, R.array.Audio174877_track_titles, R.array.Audio174877_track_descriptions, R.array.Audio174877_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // When the manager already holds state, the refresh flags are recomputed only on a
            // cold start. After recreation the saved values read above are kept. A cold start asks
            // for its load too: the status may be left by a process that ended mid-load, or its
            // answer went out before this screen listened.
            if (savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio174877_track_types, R.array.Audio174877_track_files);
                this.playlistExpandable = this.needRefreshAction;
                if (this.playlistExpandable) {
                    loadPlaylist(PLAYLIST_REFRESH_INTERVAL_MILLISECS);
                }
            }
            // A manager still expanding from an earlier run shows the spinner now. If the menu is
            // not built yet, the spinner is deferred until it is.
            if (Audio174877_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current display rotation is kept in the rotation field.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 means no swatch yet, so the toolbar theme's text color is used. onToolbarSwatchReady
        // applies the swatch colors later.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two dialogs. Both ways of closing the track info dialog clear showingTrackInfo,
     * so a later save does not bring it back. Cancelling the progress dialog cancels the fetch and
     * discards the dialog instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case CONFIRM_TRACK_INFO_DIALOG:
                // The inflated view is kept in a field so prepareTrackInfoDialog and
                // onSaveInstanceState can reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio174877.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio174877.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            case PROGRESS_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancel interrupts the running task and clears pendingTask and pendingItem, so
                // any callback that still arrives fails the pending check and is ignored.
                // removeDialog discards the cached instance.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio174877.this.pendingTask != null) {
                            Audio174877.this.pendingTask.cancel(true);
                            Audio174877.this.pendingTask = null;
                            Audio174877.this.pendingItem = null;
                            Audio174877.this.removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, then removes or keeps the share and refresh entries according to
     * the flags. The refresh item is cached for the spinner helpers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // Refresh stays only for expandable playlists. A spinner that was deferred before the menu
        // existed starts here.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // With refresh removed, refreshItem is set to null so the spinner helpers fall back to
            // the deferred flag.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the banner when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the running metadata task with interrupt and drops the references, so a later
     * callback finds nothing pending and the service object is released.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items and records in handled whether to stop there. The shuffle entries
     * change the mode but leave handled false, so those items are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the list scroll position and player state, then asks the manager
                // to expand the playlist again; the spinner runs until the answer arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ID_TYPE, "Refresh", "Audio174877");
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Each repeat entry needs a playlist. Without one nothing changes and the item
                // goes on to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            // Stop is reported handled even when no service is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Builds share text. Before the service is prepared it describes the local current
                // track. Afterwards it uses the service's now-playing text and adds the URI for a
                // remote track; for example, now-playing "Song" on a remote item gives the
                // listening_to text for "Song", then a space, then the item's URI.
                String text = "";
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        text = describeTrack(currentItem);
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    // A blank now-playing text, or one equal to the no_track string, counts as no
                    // title.
                    if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                    text = title;
                }
                // With nothing to describe, the share text falls back to the listening_to string
                // with the screen's label.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, LabelUtils.getLabel(this, labelId));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scroll position and player state are saved on every pause, so they survive even if the
     * process is ended while in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // The retain flag is cleared on each pause.
        this.retainingInstance = false;
    }

    /** Binds the trackInfo* fields into the track info dialog's views. */
    static void prepareTrackInfoDialog(final Audio174877 activity) {
        TextView textView;
            // Runs only while the dialog should show and its view exists. Each section (heading,
            // divider line, text) is shown or hidden as a group, depending on whether its field is
            // empty.
            if (activity.showingTrackInfo && activity.trackInfoView != null) {
                textView = (TextView) activity.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows the track_has_no_title string instead of a blank line.
                    textView.setText(activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0 ? activity.trackInfoTitle : activity.getString(R.string.track_has_no_title));
                }
                View artistHeading = activity.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = activity.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) activity.trackInfoView.findViewById(R.id.artist_text);
                if (activity.trackInfoArtist == null || activity.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(activity.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = activity.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = activity.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) activity.trackInfoView.findViewById(R.id.album_text);
                if (activity.trackInfoAlbum == null || activity.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(activity.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = activity.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = activity.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) activity.trackInfoView.findViewById(R.id.year_text);
                if (activity.trackInfoYear == null || activity.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(activity.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = activity.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) activity.trackInfoView.findViewById(R.id.shoutcast_text);
                if (activity.trackInfoShoutcast == null || activity.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(activity.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = activity.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = activity.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) activity.trackInfoView.findViewById(R.id.description_text);
                if (activity.trackInfoDescription == null || activity.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        // With no description the method returns here, so the saved scroll offset
                        // is restored only when the description section is shown.
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(activity.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) activity.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the current layout pass, when the
                        // text already has its size and the saved offset can be reached.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, activity.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
    }

    /**
     * For the progress dialog this starts the metadata fetch for pendingItem. Live streams use
     * MetadataFetchTask unless that URI is the one recorded in lastBadHtml, non-asset files go
     * through the cache downloader, and bundled assets are read from an asset descriptor. With no
     * pending item the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == CONFIRM_TRACK_INFO_DIALOG) {
            prepareTrackInfoDialog(this);
        } else if (id == PROGRESS_DIALOG) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream that matches lastBadHtml skips the network fetch and shows its info
                    // at once with empty metadata.
                    if (isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask.TrackListener callback = new MetadataFetchTask.TrackListener() {
                            @Override
                            public final void onError(String html, int code) {
                                // Only codes -1 and -3 record the value passed in, which
                                // isNewBadHtml later compares with a stream URI to skip fetching
                                // it again.
                                if (code == -1 || code == -3) {
                                    Audio174877.this.lastBadHtml = html;
                                }
                            }

                            @Override
                            public final void onMetadata(ShoutcastMetadata info) {
                                // The result is used only if this item is still the pending one
                                // and its task was not cleared by cancel or destroy; otherwise it
                                // is dropped.
                                if (item.isSameAs(Audio174877.this.pendingItem) && Audio174877.this.pendingTask != null) {
                                    Audio174877.this.pendingTask = null;
                                    Audio174877.this.pendingItem = null;
                                    Audio174877.this.showTrackInfo(item, info);
                                }
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo i) {
                            // Same stale-result guard as the stream path.
                            if (item.isSameAs(Audio174877.this.pendingItem) && Audio174877.this.pendingTask != null) {
                                Audio174877.this.pendingTask = null;
                                Audio174877.this.pendingItem = null;
                                Audio174877.this.showTrackInfo(item, ShoutcastMetadata.empty());
                            }
                        }
                    };
                    // Non-asset items are read through the cache downloader. Bundled assets are
                    // opened from the folder the playlist is built with, known even while a restored
                    // dialog's playlist still loads; a blank folder means the asset root.
                    if (!item.isAsset()) {
                        CacheDownloadTask downloadTask = new CacheDownloadTask(callback);
                        this.pendingTask = downloadTask;
                        downloadTask.execute(new String[]{item.uri});
                    } else {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        this.pendingTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String prefix = DEFAULT_FOLDER;
                            if (!(prefix == null || "".equals(prefix))) {
                                assetPath = prefix + "/" + assetPath;
                            }
                            // openFd needs the full asset path; for example, a track "a.mp3"
                            // becomes the default folder, then "/", then "a.mp3".
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and,
                            // on a later pass of the main loop, the spinner is replaced by an
                            // alert that names the track or uses track_has_no_title.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        item.type.isLiveStream();
                                        Audio174877.this.removeDialog(Audio174877.PROGRESS_DIALOG);
                                        String title = item.title;
                                        if (title == null || title.isEmpty()) {
                                            title = Audio174877.this.getString(R.string.track_has_no_title);
                                        }
                                        Dialog alertDialog = new AlertDialog.Builder(Audio174877.this).setMessage(Audio174877.this.getString(R.string.unable_to_read_metadata, title)).setPositiveButton(android.R.string.ok, null).create();
                                        alertDialog.setCanceledOnTouchOutside(true);
                                        alertDialog.show();
                                    }
                                });
                            }
                        }
                    }
                }
            } else if (this.handler != null) {
                // There is nothing to fetch, so the spinner is removed. The removal is posted so
                // it happens after the current dialog preparation returns.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio174877.this.removeDialog(Audio174877.PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. A repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null && (subMenu = shuffleItem.getSubMenu()) != null) {
            Playlist.PlaylistMode mode = getPlaylistMode();
            int selectedId = mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem list_item = subMenu.findItem(selectedId);
            if (list_item != null) {
                list_item.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null && (subMenu = repeatItem.getSubMenu()) != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int selectedId = R.id.repeat_mode_off;
            switch (mode) {
                case ONE_TRACK:
                    selectedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            MenuItem list_item = subMenu.findItem(selectedId);
            if (list_item != null) {
                list_item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a sound request after the storage permission dialog. Only the first result is
     * read, since each request asks for one permission. An empty result array, as after an
     * interrupted request, sets nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case PERMISSION_REQUEST_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case PERMISSION_REQUEST_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * When an expandable playlist comes back from the stopped state, it follows the manager's last
     * status: EXPANDED expands again, SAVED reloads with the daily age limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio174877_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_REFRESH_INTERVAL_MILLISECS);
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

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, fetch and menu state into the bundle for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only when present, so onCreate reads null and starts no
        // fetch otherwise.
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable(STATE_FETCHING_METADATA, this.pendingItem);
        }
        savedInstanceState.putString(STATE_SHOUTCAST_PLAYLIST_HTML, this.lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TITLE_TEXT, this.trackInfoTitle);
        savedInstanceState.putString(STATE_ALBUM_TEXT, this.trackInfoAlbum);
        savedInstanceState.putString(STATE_ARTIST_TEXT, this.trackInfoArtist);
        savedInstanceState.putString(STATE_YEAR_TEXT, this.trackInfoYear);
        savedInstanceState.putString(STATE_SHOUTCAST_TEXT, this.trackInfoShoutcast);
        savedInstanceState.putString(STATE_DESCRIPTION_TEXT, this.trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the audio service once, registers the three local receivers, and refreshes the
     * controls. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running, so binding alone brings
            // up the service.
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Service state, now-playing text, position, track change and error broadcasts are all
        // handled by AudioServiceReceiver, which ignores them unless the service is on this
        // playlist.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        // Playlist manager answers to LOAD, EXPAND and SAVE, plus its errors, arrive here.
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.Audio174877.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174877.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174877.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Controls are refreshed right away. If the service is not yet bound, they show the idle
        // state until onServiceConnected refreshes them again.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sweep,
     * unbinds and unregisters, and drops the cached seek and title views so the next
     * updateControls looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The isSaving check keeps onStop from queuing a second SAVE while one is still under way.
        if (this.playlistExpandable && !Audio174877_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding is keyed on serviceBinding rather than serviceBound, so a bind still waiting
        // for its connection is also released.
        if (this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner is collapsed and any deferred start is cancelled.
        stopRefreshSpinner();
    }

    /**
     * -1 means no swatch. Otherwise the swatch colors the controls bar, and its body text color
     * becomes the active tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRGBInt, int swatchBodyTextRGBInt) {
        LinearLayout musicControls;
        if (swatchRGBInt != -1) {
            this.toolbarColor = swatchRGBInt;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(swatchBodyTextRGBInt);
    }

    /**
     * Builds the event name from the id prefix: "Audio" lowercased plus "_event" gives
     * "audio_event".
     */
    private static String getEventName() {
        return new StringBuilder().append(ID_PREFIX.toLowerCase()).append("_event").toString();
    }

    /**
     * Sets the active tint from the swatch text color, or from the toolbar theme's text color when
     * given -1, and derives the inactive tint from the theme's secondary text color. Transport
     * buttons and time texts take the active tint; shuffle and repeat start inactive until their
     * update methods choose by mode.
     */
    private void applyToolbarColors(int swatchBodyTextRGBInt) {
        if (swatchBodyTextRGBInt == -1) {
            int style = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                this.activeColor = ThemeAttributes.getTextColor(ThemeAttributes.createThemedContext(this, style));
            }
        } else {
            this.activeColor = swatchBodyTextRGBInt;
        }
        // The inactive tint starts equal to the active one and keeps that value when the theme has
        // no toolbar style.
        this.inactiveColor = this.activeColor;
        int style = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            this.inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.createThemedContext(this, style), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * A negative position is ignored. Any other tap plays that track and logs a Play event.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(ID_TYPE, "Play", "Audio174877");
        }
    }

    /**
     * Builds the row's context menu. Each entry has its action as group and the row position as
     * item id, so onContextItemSelected can recover both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_LIST_CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a device with telephony, as isPhone reports.
            if (this.ringtoneAllowed && isPhone()) {
                menu.add(TRACK_LIST_CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(TRACK_LIST_CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(TRACK_LIST_CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(TRACK_LIST_CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles a context entry, with the track position taken from the item id. Every group it
     * recognises returns true even when its preconditions fail and nothing happens; unknown groups
     * and a position of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != TRACK_LIST_CONTEXT_MENU_GROUP_TRACK_INFO) {
                switch (groupId) {
                    case TRACK_LIST_CONTEXT_MENU_GROUP_RINGTONE:
                        if (this.ringtoneAllowed) {
                            // Write-settings access is checked first. With it, the flow moves to
                            // the storage permission; without it, the user is first sent to the
                            // system settings screen.
                            if (canWriteSettings()) {
                                setSoundWithPermission(PERMISSION_REQUEST_WRITE_RINGTONE, position);
                            } else {
                                setSoundAfterSettingsPermission(PERMISSION_REQUEST_WRITE_RINGTONE, position);
                            }
                            return true;
                        }
                        break;
                    case TRACK_LIST_CONTEXT_MENU_GROUP_NOTIFICATION:
                        if (this.notificationAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION, position);
                            } else {
                                setSoundAfterSettingsPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION, position);
                            }
                            return true;
                        }
                        break;
                    case TRACK_LIST_CONTEXT_MENU_GROUP_ALARM:
                        if (this.alarmAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(PERMISSION_REQUEST_WRITE_ALARM, position);
                            } else {
                                setSoundAfterSettingsPermission(PERMISSION_REQUEST_WRITE_ALARM, position);
                            }
                            return true;
                        }
                        break;
                    case TRACK_LIST_CONTEXT_MENU_GROUP_SHARE:
                        if (this.shareAllowed) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem trackItem = this.playlist.getItem(position);
                                if (trackItem != null) {
                                    String text = describeTrack(trackItem);
                                    // As in the options menu, an empty description falls back to
                                    // the label-based text.
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, LabelUtils.getLabel(this, this.labelId));
                                    }
                                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    // Download-then-play builds a play intent for this track and list, wraps it in
                    // a PendingIntent, and hands it to the cache service with the track URI. Live
                    // streams and items that cannot be downloaded are skipped.
                    case TRACK_LIST_CONTEXT_MENU_GROUP_DOWNLOAD_THEN_PLAY:
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(position);
                            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code, so the play and
                                // load intents, and those of earlier tracks, are kept apart
                                // instead of being matched and reused.
                                int requestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String title = trackItem.title;
                                Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", position);
                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_ID", playlist.id);
                                }
                                // The play intent carries the playlist id, the manager prefix, an
                                // optional title and a PendingIntent that reloads the playlist
                                // file, so the service has what it needs to find this list when
                                // the intent fires.
                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_MANAGER_PREFIX", Audio174877_PlaylistManager.getPrefixName());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio174877_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                // A null PendingIntent stops the action with an error toast.
                                PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                if (playIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // A bound cache service is called directly. Otherwise the same URI
                                // and play intent go out in a DOWNLOAD intent with AUTOPLAY set.
                                if (this.cacheService != null) {
                                    this.cacheService.download(trackItem.uri, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", trackItem.uri);
                                    cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent(ID_TYPE, "Play", "Audio174877");
                                return true;
                            }
                        }
                        break;
                    // Download-next queues the file without autoplay, either directly or through a
                    // DOWNLOAD intent with AUTOPLAY false.
                    case TRACK_LIST_CONTEXT_MENU_GROUP_DOWNLOAD_NEXT:
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(position);
                            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(trackItem.uri);
                                    return true;
                                }
                                Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break;
                    // This group calls cancelDownload for the track URI, and only when the cache
                    // service is bound.
                    case TRACK_LIST_CONTEXT_MENU_GROUP_DELETE:
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem trackItem = this.playlist.getItem(position);
                            if (trackItem != null) {
                                this.cacheService.cancelDownload(trackItem.uri);
                                return true;
                            }
                        }
                        break;
                    // Enqueue and play both start the track at once.
                    case TRACK_LIST_CONTEXT_MENU_GROUP_ENQUEUE:
                    case TRACK_LIST_CONTEXT_MENU_GROUP_PLAY:
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent(ID_TYPE, "Play", "Audio174877");
                        return true;
                    // Pause and stop apply only when the service is on this list and the position
                    // is its current track. Start position and resume are reset before the command
                    // is sent.
                    case TRACK_LIST_CONTEXT_MENU_GROUP_PAUSE:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);
                            Intent audioIntent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(audioIntent2);
                            return true;
                        }
                        break;
                    case TRACK_LIST_CONTEXT_MENU_GROUP_STOP:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);
                            Intent audioIntent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(audioIntent2);
                            return true;
                        }
                        break;
                    // Remove-from-queue rewinds saved progress. For the current track of the
                    // playing list it also seeks the service to 0. Either way the cache progress
                    // for the URI is set to 0, which needs the cache service, and the list is
                    // redrawn.
                    case TRACK_LIST_CONTEXT_MENU_GROUP_REMOVE_FROM_QUEUE:
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setResumePlayback(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress2(this.playlist.getUri(position), 0);
                                }
                                changed = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Removes the cached file, directly through the cache service or through a
                    // DELETE intent when it is not bound.
                    case TRACK_LIST_CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE:
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(position);
                            if (trackItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(trackItem.uri);
                                    return true;
                                }
                                Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(position);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    this.pendingItem = trackItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds share text as title plus "(album, artist, year)" for the fields present, and appends
     * the URI for remote items. For example, title "Intro" with artist "Band" and no album or
     * year gives "Intro (Band)". A blank title uses only the URI.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        String year;
        if (item != null) {
            text = item.title;
            // A blank title returns only the URI, or an empty string when there is none, and skips
            // the details.
            if (text == null || text.length() <= 0) {
                text = "";
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " inside the parentheses. For example, title "Intro"
                // with album "Live" and year "1999" gives "Intro (Live, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = new StringBuilder().append(text)
                                    .append(", ")
                                    .append(year)
                                    .toString();
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = new StringBuilder().append(text)
                                    .append(", ")
                                    .append(year)
                                    .toString();
                        }
                    } else if (hasYear) {
                        // A year alone needs no separator: "Intro (1999)".
                        text = new StringBuilder().append(text).append(year).toString();
                    }
                    text = text + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the pending request, then makes sure the storage permission is held. With the
     * permission it sets the sound at once and clears the request. Without it, it asks, after a
     * rationale dialog when the system calls for one, and onRequestPermissionsResult continues.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is reused as the permission request code, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio174877.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio174877.this.permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio174877.this.permissionRequestCode = -1;
                                Audio174877.this.permissionTrackIndex = -1;
                                break;
                            default:
                                Audio174877.this.permissionRequestCode = -1;
                                Audio174877.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio174877.this.permissionRequestCode = -1;
                        Audio174877.this.permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_RINGTONE:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_NOTIFICATION:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_ALARM:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Once the sound has been dispatched, the pending request is cleared.
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package. onActivityResult picks up from there, and declining or cancelling clears the
     * request.
     */
    private void setSoundAfterSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps066"));
                        Audio174877.this.startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio174877.this.permissionRequestCode = -1;
                        Audio174877.this.permissionTrackIndex = -1;
                        break;
                    default:
                        Audio174877.this.permissionRequestCode = -1;
                        Audio174877.this.permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio174877.this.permissionRequestCode = -1;
                Audio174877.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons, and it tells them apart by the button id it receives.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Before Android M no runtime check exists, so the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            canWrite = false;
        }
        return canWrite;
    }

    /**
     * Returns true when the device reports a phone type other than none, and also when no
     * telephony manager is available.
     */
    private boolean isPhone() {
        boolean isPhone = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
        }
        return isPhone;
    }

    /**
     * Null or empty messages are ignored. Otherwise the one toast is reused with new text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request
     * in startProgressWhenReady so onCreateOptionsMenu can start it later.
     */
    private void startRefreshSpinner() {
        boolean delayed;
        if (this.refreshItem != null) {
            delayed = false;
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            delayed = true;
        }
        this.startProgressWhenReady = delayed;
    }

    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174877.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio174877_PlaylistManager.class);
        // The manager's current playlist is set to a builder playlist with no tracks added,
        // carrying the folder, modes and owner name, before the expand request is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = DEFAULT_FOLDER;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio174877_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174877_track_files);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174877_track_titles);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174877_track_descriptions);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174877_track_types);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded list itself, which is why the EXPANDED handler does not
        // call savePlaylist.
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved playlist file no older than the given age. It answers
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expand.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174877.PlaylistManager.action.LOAD", null, this, Audio174877_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174877.PlaylistManager.action.SAVE", null, this, Audio174877_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves its current playlist, so this screen's list is set there before the
        // SAVE intent goes out.
        Audio174877_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, and runs pending
     * autoplay when both a playlist and a service exist.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            // The adapter is created once. Later calls only swap its playlist.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this,
                        this, this.playlist, R.layout.audio_list_row_audio174877));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int prevListIndex = prefs.getInt(AUDIO_POSITION, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(prevListIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Autoplay does not interrupt the service. It starts a track only when the
                    // service is stopped, or paused on a different list.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    // The explicit index is consumed even when autoplay was skipped, so it never
                    // fires later.
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With no autoplay pending, nothing more is needed.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the repeat mode from preferences, OFF when none is stored. The fallbacks through the
     * playlist and the service run only when getPrefs() gives null. A stored name that matches no
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String modeString = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode, with SEQUENTIAL as default.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String modeString = settings.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeString);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playlistMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible list row, plus the playlist's player state and current index
     * when a playlist exists. commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0 so scrollToPosition later
            // receives a valid index.
            int scrollListIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollListIndex == -1) {
                scrollListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(AUDIO_POSITION, scrollListIndex);
                    if (this.playlist != null) {
                        edit.putString(PLAYER_STATE, this.playlist.playerState.name());
                        edit.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True when the service holds a list that isSameAs this screen's list, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = false;
        if (!(this.audioService == null || this.playlist == null)) {
            isPlayingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        }
        return isPlayingPlaylist;
    }

    /**
     * Clears the pending fetch, then on the main thread removes the spinner, fills the track info
     * fields from the item and optional stream metadata, and shows the info dialog.
     */
    void showTrackInfo(AudioItem item, ShoutcastMetadata info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio174877.this.removeDialog(PROGRESS_DIALOG);
                    String shoutcastText;
                    // ShoutcastMetadata.empty() is compared by reference, as a marker for no
                    // metadata.
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        // A known song title goes two line breaks below the item title; for
                        // example, station "Radio" with song "Tune" gives "Radio", a blank line,
                        // then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            Audio174877.this.trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            Audio174877.this.trackInfoTitle = item.title;
                        }
                        // The stream section lists online status, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + eol + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + eol + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + eol + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        Audio174877.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    Audio174877.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are set to empty strings, so their sections stay
                    // hidden in the dialog.
                    Audio174877.this.trackInfoArtist = "";
                    Audio174877.this.trackInfoAlbum = "";
                    Audio174877.this.trackInfoYear = "";
                    Audio174877.this.trackInfoDescription = item.description;
                    Audio174877.this.trackInfoScrollY = 0;
                    Audio174877.this.showingTrackInfo = true;
                    Audio174877.this.showDialog(CONFIRM_TRACK_INFO_DIALOG);
                    Audio174877.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the pending fetch without touching any dialog.
     */
    void clearTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * Resets the dialog scroll so the next display starts at the top.
     */
    static void updateTrackInfo(Audio174877 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Moves the local cursor to the track, then, if the adapter has an item there and a service
     * exists, hands the list to the service and sends play for that index. A service that is not
     * yet bound is bound with the same intent; otherwise the controls are refreshed now.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);
            Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);
            // Setting the cached title view to null makes updateControls treat the title as stale
            // and overwrite it with the service's now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. With no service, or a service on another list,
     * everything resets to the idle state. Otherwise the seek bar, times and title follow the
     * prepared track, the progress loop starts while playing, and the seek listener is attached.
     */
    private void updateControls() {
        int duration;
        String timeString;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The idle state shows "0:00" for both times, the no_track title and the play button,
            // stops the blinking and redraws the list.
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when the view was just looked up or the current text
                // is empty or no_track, so a newer status or error text is kept.
                if (this.trackTitleView == null
                        || this.statusText == null
                        || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentMS = this.audioService.getCurrentPosition();
                if (currentMS != -1) {
                    this.seekBar.setProgress(currentMS);
                    timeString = TimeFormatter.format(currentMS);
                } else {
                    this.seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);
                duration = this.audioService.getDuration();
                if (duration != -1) {
                    timeString = TimeFormatter.format(duration);
                } else {
                    timeString = "0:00";
                }
                setTotalTime(timeString);
                // Starts the once-per-second progress loop, which stops itself when playback
                // stops.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar _seekBar, int progress, boolean fromUser) {
                    // Only user drags seek the service, and only when it is on this list. The time
                    // text follows the drag in either case.
                    if (fromUser && Audio174877.this.audioService != null) {
                        if (Audio174877.this.isPlayingPlaylist()) {
                            Audio174877.this.audioService.seekTo(progress);
                        }
                        Audio174877.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar _seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar _seekBar) {
                }
            });
            // Play and pause visibility follows the service's playing state.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Shows the pause button only when playback is running on this list and the play button
     * otherwise, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isNowPlaying = true;
        if (!isPlaying || !isPlayingPlaylist()) {
            isNowPlaying = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isNowPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isNowPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI differs from the recorded value. A null URI gives false.
     */
    private boolean isNewBadHtml(String playlistUrl) {
        return playlistUrl != null && !playlistUrl.equals(this.lastBadHtml);
    }

    private void setTrackTitle(String title) {
        // The text is kept even when the view is missing, so it can be saved and shown later.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * SHUFFLE tints the current icon with the active color. SEQUENTIAL and any other mode reset
     * the shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS keeps the plain repeat drawable
     * with the active tint, and OFF uses the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * The time view is made visible again on stop, since the blinker may have left it invisible.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the repeat mode to the service and the local list, updates the icon, stores the
     * choice synchronously, and shows the toast when there is text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the shuffle mode to the local list and the service's list, reshuffles where needed,
     * updates the icon, stores the choice, and shows the toast when there is text.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or its order now
                // differs from the local list's. When both share one instance, the local shuffle
                // above already changed it, so it is not shuffled twice.
                boolean isPlayingPlaylist = this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist);
                if (isPlayingPlaylist) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream, and, for a ringtone, that the device is a phone. Each failed check shows
     * its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * sound type.
     */
    private void setSoundForTrack(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem trackItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    trackItem = this.playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.AUDIO_ITEM", trackItem);
                        ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and services through
         * it.
         */
        Audio174877 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Needs both a playlist and a cache service, and returns false without changes
            // otherwise. With a service it also updates playback states; without one it only
            // checks cache flags against the files on disk.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean playingPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another list, the empty item stands in for the
                    // playing track, so no track of this list matches it.
                    AudioItem playingItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each track, so a cancelled sweep stops
                    // partway and onPostExecute skips the redraw.
                    for (int i = 0; i < count; i += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playing = item.isSameAs(playingItem);
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A flagged entry whose file is gone, or any flagged entry while
                                // caching is disabled, loses its flag.
                                if (cacheItem.cached) {
                                    boolean found = cachingEnabled && this.activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            ? new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists() : false;
                                    if (!found) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = cachingEnabled
                                            && this.activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            ? new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists() : false;
                                    if (found) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Items left QUEUED are queued again on every sweep while downloads
                                // are allowed. Live streams and items that cannot be downloaded are
                                // never queued.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                                state == CacheItem.CacheState.STREAMING) &&
                                        (!playingPlaylist || !playing)) {
                                    // A track marked as playing or streaming that is no longer the
                                    // service's current track is set to STOPPED.
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (playingPlaylist && playing) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; playback states are left as
                    // they are.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count; i += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                boolean change = false;
                                if (cacheItem.cached) {
                                    boolean found = cachingEnabled && this.activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            ? new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists() : false;
                                    if (!found) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        change = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = cachingEnabled
                                            && this.activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            ? new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists() : false;
                                    if (found) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    change = true;
                                }
                                if (change) {
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.cacheService;
            }
            // Tells onPostExecute whether any entry changed.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // The list is redrawn only for a sweep that was not cancelled and changed something.
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies playlist manager answers. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes and pass it to the service. NOT_LOADED starts an expand. ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSameAsPlaylist;
            Playlist stateManagerPlaylist;
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps066.Audio174877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // list with the previous local list. It is true when the service has no list or
                // that same list.
                isSameAsPlaylist = Audio174877.this.audioService != null && (Audio174877.this.audioService.getPlaylist() == null ||
                        Audio174877.this.audioService.getPlaylist().isSameAs(Audio174877.this.playlist));
                // The stored modes are applied to the manager's list, so a loaded file cannot
                // override the user's current choice.
                Playlist.RepeatMode repeatMode = Audio174877.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio174877.this.getPlaylistMode();
                stateManagerPlaylist = Audio174877_PlaylistManager.getCurrentPlaylist();
                if (stateManagerPlaylist != null) {
                    Audio174877.this.playlist = stateManagerPlaylist;
                    Audio174877.this.playlist.repeatMode = repeatMode;
                    Audio174877.this.playlist.playlistMode = playlistMode;
                    // The service receives the new list with its current track kept where
                    // possible, before the adapter is refreshed.
                    mergePlaylist(Audio174877.this.playlist);
                    Audio174877.this.refreshTrackList();
                    Audio174877.this.updateShuffleIcon(Audio174877.this.getPlaylistMode());
                    Audio174877.this.updateRepeatIcon(Audio174877.this.getRepeatMode());
                    // The loaded list is written back through the manager along with the modes
                    // just applied.
                    Audio174877.this.savePlaylist();
                    if (isSameAsPlaylist) {
                        Audio174877.this.audioService.setPlaylist(Audio174877.this.playlist);
                        Audio174877.this.audioService.startPosition = 0;
                    }
                    // The controls are refreshed, and the time text blinks if the service is
                    // paused on this list.
                    Audio174877.this.updateControls();
                    if (Audio174877.this.audioService != null && Audio174877.this.isPlayingPlaylist() &&
                            Audio174877.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio174877.this.blinker != null) {
                            Audio174877.this.blinker.start();
                        }
                    }
                }
            } else {
                // No usable saved list, so the playlist is rebuilt from the resource arrays.
                if ("com.E.L.I.lab.dev3939.andapps066.Audio174877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Audio174877.this.expandPlaylist();
                    return;
                }
                // Same adoption as LOADED, without saving, since the expand request saves on its
                // own, and followed by stopping the spinner.
                if ("com.E.L.I.lab.dev3939.andapps066.Audio174877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    isSameAsPlaylist = Audio174877.this.audioService != null && (Audio174877.this.audioService.getPlaylist() == null ||
                            Audio174877.this.audioService.getPlaylist().isSameAs(Audio174877.this.playlist));
                    Playlist.RepeatMode repeatMode = Audio174877.this.getRepeatMode();
                    Playlist.PlaylistMode playlistMode = Audio174877.this.getPlaylistMode();
                    stateManagerPlaylist = Audio174877_PlaylistManager.getCurrentPlaylist();
                    if (stateManagerPlaylist != null) {
                        Audio174877.this.playlist = stateManagerPlaylist;
                        Audio174877.this.playlist.repeatMode = repeatMode;
                        Audio174877.this.playlist.playlistMode = playlistMode;
                        mergePlaylist(Audio174877.this.playlist);
                        Audio174877.this.refreshTrackList();
                        Audio174877.this.updateShuffleIcon(Audio174877.this.getPlaylistMode());
                        Audio174877.this.updateRepeatIcon(Audio174877.this.getRepeatMode());
                        if (isSameAsPlaylist) {
                            Audio174877.this.audioService.setPlaylist(Audio174877.this.playlist);
                            Audio174877.this.audioService.startPosition = 0;
                        }
                    }
                    Audio174877.this.stopRefreshSpinner();
                    return;
                }
                if ("com.E.L.I.lab.dev3939.andapps066.Audio174877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                if ("com.E.L.I.lab.dev3939.andapps066.Audio174877.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // The status extra must name a PlaylistStatus constant. Only an expansion
                        // error changes the UI.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                            default:
                                return;
                            case ERROR_EXPANDING:
                                Audio174877.this.stopRefreshSpinner();
                                return;
                        }
                    }
                }
            }
        }

        // Hands the new playlist to the audio service, keeping the track the service is on.
        private void mergePlaylist(Playlist stateManagerPlaylist) {
            Playlist audioServicePlaylist;
            int newIndex;
            // Does nothing without a service or a new list. If the service's list is neither equal
            // to the screen's list nor the same list as the new one, the method returns before
            // anything is handed over.
            if (Audio174877.this.audioService != null && stateManagerPlaylist != null) {
                audioServicePlaylist = Audio174877.this.audioService.getPlaylist();
                if (audioServicePlaylist != null) {
                    Playlist.initialize();
                    // When the service's list is not equal to the screen's, its current position
                    // is carried over to the new list.
                    if (!audioServicePlaylist.isEqualTo(Audio174877.this.playlist)) {
                        if (!audioServicePlaylist.isSameAs(stateManagerPlaylist)) {
                            return;
                        }
                        AudioItem currentServiceItem;
                        // The service's index is kept if it still points at the service's current
                        // item. Otherwise the item is looked up in the new list, first as an item
                        // and then by URI. For example, an item that moved from index 4 to 6
                        // becomes index 6.
                        newIndex = audioServicePlaylist.getCurrentIndex();
                        if (newIndex == -1 ||
                                !AudioItem.areSame(audioServicePlaylist.getItem(newIndex),
                                        Audio174877.this.audioService.getCurrentItem())) {
                            currentServiceItem = Audio174877.this.audioService.getCurrentItem();
                            if (currentServiceItem != null) {
                                newIndex = stateManagerPlaylist.indexOf(currentServiceItem);
                                if (newIndex == -1) {
                                    newIndex = stateManagerPlaylist.indexOfUri(currentServiceItem.uri);
                                }
                            } else {
                                newIndex = -1;
                            }
                        }
                        // An index not found in the new list leaves the new list's current index
                        // unchanged.
                        if (stateManagerPlaylist.isValidIndex(newIndex)) {
                            stateManagerPlaylist.setCurrentIndex(newIndex);
                        }
                    }
                    // The new list takes over the service's playback state, so list rows show the
                    // right state.
                    stateManagerPlaylist.playerState = Audio174877.this.audioService.getState();
                }
                // The service gets the new list with its start position reset to 0.
                Audio174877.this.audioService.setPlaylist(stateManagerPlaylist);
                Audio174877.this.audioService.startPosition = 0;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            boolean isError = "com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts, and ignores them all unless the service is on
     * this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio174877.this.isPlayingPlaylist()) {
                if ("com.E.L.I.lab.dev3939.andapps066.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.STATE");
                    intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name; valueOf throws on
                    // anything else.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Stopped resets the seek bar and time, shows play, stops blinking, and
                        // blanks the title unless it already shows no_track.
                        case Stopped:
                            if (Audio174877.this.seekBar == null) {
                                Audio174877.this.seekBar = (SeekBar) Audio174877.this.findViewById(R.id.seekbar);
                            }
                            if (Audio174877.this.seekBar != null) {
                                Audio174877.this.seekBar.setProgress(0);
                            }
                            Audio174877.this.setCurrentTime("0:00");
                            Audio174877.this.updatePlayPauseButtons(false);
                            Audio174877.this.stopBlinking();
                            if (Audio174877.this.statusText == null ||
                                    Audio174877.this.statusText.equals(Audio174877.this.getString(R.string.no_track))) {
                            } else {
                                Audio174877.this.setTrackTitle("");
                                break;
                            }
                            break;
                        // Preparing shows the now-playing text and the pause button, and resets
                        // the progress.
                        case Preparing:
                            if (Audio174877.this.audioService != null) {
                                Audio174877.this.setTrackTitle(Audio174877.this.audioService.getNowPlayingText());
                            }
                            Audio174877.this.updatePlayPauseButtons(true);
                            Audio174877.this.stopBlinking();
                            if (Audio174877.this.seekBar != null) {
                                Audio174877.this.seekBar.setProgress(0);
                            }
                            Audio174877.this.setCurrentTime("0:00");
                            break;
                        // Playing runs a full refresh, which also starts the progress loop.
                        case Playing:
                            Audio174877.this.updateControls();
                            Audio174877.this.updatePlayPauseButtons(true);
                            Audio174877.this.stopBlinking();
                            break;
                        // Paused shows play and starts the time blinking.
                        case Paused:
                            Audio174877.this.updatePlayPauseButtons(false);
                            if (Audio174877.this.blinker != null) {
                                Audio174877.this.blinker.start();
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after each state change so row indicators follow it.
                    RecyclerView.Adapter adapter = Audio174877.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Position broadcasts move the seek bar and time, but only while the seek bar
                    // is cached.
                    if ("com.E.L.I.lab.dev3939.andapps066.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Audio174877.this.seekBar != null) {
                            int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.extra.SEEK_POSITION", 0);
                            Audio174877.this.seekBar.setProgress(seekPosition);
                            Audio174877.this.setCurrentTime(TimeFormatter.format(seekPosition));
                        }
                    } else {
                        if ("com.E.L.I.lab.dev3939.andapps066.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String statusText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.NOW_PLAYING_TEXT");
                            // An empty text becomes no_track.
                            if (statusText == null || statusText.length() == 0) {
                                statusText = Audio174877.this.getString(R.string.no_track);
                            } else if (Audio174877.this.audioService != null &&
                                    Audio174877.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                                    Audio174877.this.statusText != null &&
                                    !Audio174877.this.statusText.equals(Audio174877.this.getString(R.string.no_track))) {
                                // While stopped, a real title is blanked instead of shown,
                                // matching the Stopped handling above.
                                statusText = "";
                            }
                            Audio174877.this.setTrackTitle(statusText);
                        } else {
                            // Track changes need no action here. An error message, when present,
                            // replaces the title.
                            if (!"com.E.L.I.lab.dev3939.andapps066.broadcast.TRACK_CHANGED".equals(action)) {
                                if ("com.E.L.I.lab.dev3939.andapps066.broadcast.ERROR".equals(action)) {
                                    String statusText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.ERROR_MESSAGE");
                                    if (statusText != null) {
                                        Audio174877.this.setTrackTitle(statusText);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
