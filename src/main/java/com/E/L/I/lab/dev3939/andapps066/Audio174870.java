/*
 * Runs one audio playlist screen: it builds or loads the track list, binds to AudioService for
 * playback and keeps the list, seek bar, time labels and play, pause, shuffle and repeat controls
 * in step with it. Loading and expanding run in Audio174870_PlaylistManager, whose local
 * broadcasts PlaylistManagerReceiver turns into a new playlist, a refreshed adapter and a synced
 * service playlist. onStart binds and registers receivers and onStop undoes both, so cached views
 * and service callbacks are live only between them. Setting a tone chains the write-settings step,
 * the storage permission step and SetRingtoneService, with pendingRequestCode and
 * pendingRequestIndex carrying the choice across dialogs.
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
 * Acts as the row click and row context-menu listener of its own AudioListAdapter and as the click
 * listener of the control bar, so one onClick dispatches every control by view id.
 */
public class Audio174870 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * A single helper shared by all instances; isParentReachable asks it whether the first parent
     * class name resolves, which decides the toolbar's up arrow in AndromoActivity.onCreate.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track-info dialog (id 2) should be visible; it is saved and restored across
     * recreation and cleared by that dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * -1 means no label chosen yet; onCreate replaces it with LabelUtils' default, and share texts
     * fall back to that label when a track yields no text.
     */
    int labelId = -1;
    private int toolbarColor;
    private String statusText;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only when the playlist is
     * expandable. It is saved and restored with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * True when the track arrays describe a playlist the manager must load or expand; it gates the
     * write-back in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for row 0 to start once both the playlist and the service exist; the service connection
     * and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can show the spinner later; saved across recreation.
     */
    private boolean refreshSpinning;
    private boolean retainingInstance;
    private boolean cacheBound;
    private TrackInfoLoader cacheConnection;
    private TextView totalTimeView;
    private CacheSyncTask cacheSyncTask;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog live in fields rather than in its views, so
     * onSaveInstanceState can write them and a recreated screen shows the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means progress dialog 3 has work to do, and a
     * restored non-null value makes onCreate treat track info as being restored.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch, kept so the progress dialog's cancel handler and onDestroy can cancel it.
     */
    AsyncTask<?, ?, ?> trackInfoTask;
    /**
     * Compared with a stream URI by isNewBadHtml: a live stream whose URI equals it skips the
     * metadata fetch. volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * The playlist shown in the list. It can be a different object from the service's playlist;
     * isSameAs decides whether the service is playing this one.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView blinkView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Tone request waiting on a dialog or a system screen: the menu group (1 ringtone, 2
     * notification, 3 alarm) and the row index. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * The shifts pack alpha 0xDF and full red, green and blue in Android's ARGB order: a
     * translucent white used until applyToolbarColors derives both colours from the toolbar theme.
     */
    private int toolbarAccentColor = 0xDF << 24 | 0xFF << 16 | 0xFF << 8 | 0xFF;
    private int iconTintColor = 0xDF << 24 | 0xFF << 16 | 0xFF << 8 | 0xFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart skips a new bind while either is set, and onStop unbinds when
     * serviceBinding is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Which context-menu entries onCreateItemContextMenu offers; onContextItemSelected checks the
     * same flags again before acting on a tone or share entry.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once, by
     * the service connection or by refreshList.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioService = (AudioService) ((AudioBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused track of this playlist restarts the blinking time label, the same cue a
            // Paused state broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkAnimator != null) {
                        blinkAnimator.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's playlist. When the service already holds a
                // list isSameAs reports equal, the screen adopts the service's object so both
                // share one current index and state; any other list in the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested row wins over the pending start at row 0, and both flags are cleared
                // so auto-play happens once. Example: launched with AutoPlayTrack 3, the
                // connection plays row 3 and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the saved preferences via getShuffleMode and
            // getRepeatMode, not from the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName className) {
            // serviceBinding stays set here, so onStop still unbinds after a disconnect.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((AudioBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            // Runs once the cache service is connected: switchCache receives the shared cache file
            // name before mergeAndDelete receives this screen's own cache file name.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio174870_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnection = null;
        }
    };
    /**
     * Each tick flips the visibility of the current-time label. Paused playback uses this blink,
     * and stopBlinking stops it and forces the label visible.
     */
    private Blinker blinkAnimator = new Blinker(new Runnable() {
        public final void run() {
            if (blinkView != null) {
                // blinkState holds the visibility for the coming tick: true shows the label, false
                // hides it, and it flips after each tick, so the label alternates.
                if (blinkState) {
                    blinkView.setVisibility(TextView.VISIBLE);
                } else {
                    blinkView.setVisibility(TextView.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Reschedules itself every second through the seek bar only while the service is playing, so
     * updates stop by themselves once playback pauses or stops. A position of -1 means none is
     * known and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            // onDestroy clears audioService, so a tick queued before that returns without touching
            // views.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text as the listening_to string around a label. With a title the label is the
     * title plus the non-empty artist, album and year in brackets, and remote items add their URI;
     * without a title it is the URI alone. Example: title 'Song', artist empty, album 'LP', year
     * '1999' gives 'Song (LP, 1999)'. A null item or one with neither title nor URI gives an empty
     * label inside the string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                label = title;
                if (hasArtist || hasAlbum || hasYear) {
                    String inner = label + " (";
                    if (hasArtist) {
                        inner = inner + artist;
                        if (hasAlbum) {
                            inner = inner + ", " + album;
                        }
                        if (hasYear) {
                            inner = inner + ", " + year;
                        }
                    } else if (hasAlbum) {
                        inner = inner + album;
                        if (hasYear) {
                            inner = inner + ", " + year;
                        }
                    } else if (hasYear) {
                        inner = inner + year;
                    }
                    label = inner + ")";
                }
                // The URI follows the label after a single space; only titled items reach this
                // branch, untitled ones already use the URI as the whole label.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }
    /**
     * Storage step of setting a tone. It records the request so later callbacks can finish it,
     * then calls setAsSound at once when WRITE_EXTERNAL_STORAGE is granted, or asks for it, behind
     * a rationale dialog when the platform says one should be shown. A grant returns to
     * onRequestPermissionsResult with the same request code, which maps back to the sound type.
     */
    private void requestStoragePermissionAndSetTone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldExplain) {
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks the system for the permission; the negative button and
                                // any other answer drop the pending request, as a cancel does
                                // below.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio174870.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 select ringtone, notification and alarm; any other code
            // sets nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    // setAsSound takes the row index first and the sound type second.
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to load the saved Audio174870_playlist.json, passing
     * maxAgeMillisecs in its MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; the latter makes PlaylistManagerReceiver expand the list from
     * resources.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.action.LOAD",
                null, this, Audio174870_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174870_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }
    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }
    /**
     * Fills the track-info fields and opens dialog 2 after removing progress dialog 3. The dialog
     * work is posted to the handler created with the activity on the main thread, so callers need
     * not be on the UI thread. The fetch fields are cleared first, so the progress dialog's cancel
     * handler no longer finds a task.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata shoutcastMetadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Metadata other than the value ShoutcastMetadata.empty() returns, compared by
                    // reference, adds the song below the item title after a blank line, plus
                    // status, listener, peak, maximum and bitrate lines. Example: item 'Radio X'
                    // and song 'Tune' give 'Radio X', an empty line, then 'Tune'.
                    if (shoutcastMetadata != null && shoutcastMetadata != ShoutcastMetadata.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (shoutcastMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + shoutcastMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status selects the online string and zero the offline one.
                        shoutcast = getString(shoutcastMetadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + sep
                                + getString(R.string.metadata_current_listeners,
                                shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners)
                                + sep
                                + getString(R.string.metadata_peak_listeners,
                                shoutcastMetadata.peakListeners)
                                + sep
                                + getString(R.string.metadata_max_listeners,
                                shoutcastMetadata.maxListeners)
                                + sep
                                + getString(R.string.metadata_bitrate,
                                shoutcastMetadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so prepareTrackInfoDialog hides those
                    // three rows for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * Tints the shuffle button with the accent colour while shuffling and with the icon tint
     * otherwise. SEQUENTIAL and the default path reset the drawable; SHUFFLE keeps the drawable
     * already set.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTintColor;
                    break;
                case SHUFFLE:
                    color = toolbarAccentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies a shuffle mode to the screen's playlist and the service's, redraws the indicator,
     * saves it under PLAYLIST_MODE and shows the message if one is given. The service's list is
     * shuffled again only when hasSameOrder says it differs from the screen's freshly shuffled
     * list, so a list both share is shuffled once.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean playingCurrentPlaylist = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!playingCurrentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name so getShuffleMode can read it back with valueOf; commit
                // writes synchronously before the method returns.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * OFF uses the plain icon with the icon tint, ONE_TRACK the repeat-one icon with the accent,
     * ALL_TRACKS the plain icon with the accent. The colorPrimary filter set for ALL_TRACKS is
     * replaced by the accent filter applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTintColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = toolbarAccentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = toolbarAccentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Pushes a repeat mode to the service and the screen's playlist, redraws the indicator and
     * saves it under REPEAT_MODE, where getRepeatMode finds it on the next start.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    /**
     * One Toast is created lazily and reused, so quick mode changes update its text rather than
     * queueing new toasts.
     */
    private void showToast(String message) {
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
     * Write-settings step of setting a tone. It records the request, explains the need, and on OK
     * opens the system's write-settings screen for this package with request code 50;
     * onActivityResult then checks canWriteSettings and moves on to the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = trackIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps066"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                }
        );
    }
    /**
     * True when the URI is non-null and differs from lastBadHtml. Example: with lastBadHtml null,
     * any non-null URI counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    /**
     * False while the cache service isn't connected or the name is null or empty; otherwise asks
     * the file system whether the cache path for that name exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }
    /**
     * Shows play or pause, never both. Playing only counts when the service plays this screen's
     * playlist, so playback of a different list leaves the play button visible here. Buttons are
     * looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Derives the control colours and applies them. -1 means no colour given: the accent then
     * becomes the toolbar theme's text colour, or keeps its previous value when the theme
     * attribute is absent. The shuffle and repeat tint starts as the accent and becomes the
     * theme's secondary text colour when a toolbar theme exists. onCreate calls it with -1, and
     * onToolbarSwatchReady again with the text colour the base class passes.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int androidToolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (androidToolbarThemeId != 0) {
                accentColor = ThemeAttributes.getTextColor(ThemeAttributes.createThemedContext(this, androidToolbarThemeId));
                toolbarAccentColor = accentColor;
            }
        } else {
            toolbarAccentColor = accentColor;
        }
        iconTintColor = toolbarAccentColor;
        int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            iconTintColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.createThemedContext(this, toolbarThemeResId),
                    toolbarAccentColor);
        }
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarAccentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarAccentColor);
        }
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarAccentColor);
        }
    }
    /**
     * Last step of setting a tone: checks mounted external storage, the row and its stream type,
     * then hands item, playlist folder and sound type to SetRingtoneService. SetRingtoneReceiver
     * listens for that service's RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int toneType) {
        String sdState = Environment.getExternalStorageState();
        // Without mounted storage nothing is set; the toast names the sound type via
        // getSoundTypeName.
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Sound type 1 (ringtone) is refused unless hasTelephony reports a
                        // telephony radio. onCreateItemContextMenu also hides that entry on such
                        // devices.
                        if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_TYPE", toneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
        }
    }
    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }
    /**
     * Starts playback of a row: marks it current, gives the playlist to the service and sends the
     * play action with the row index. Nothing is sent when the adapter has no item there or the
     * service isn't connected. An unbound screen binds with the same intent; a bound one refreshes
     * its UI at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem nextAudio = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            nextAudio = adapter.getItem(index);
        }
        if (nextAudio != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            // The intent takes its action and target class from the connected service, so it
            // reaches whichever service instance is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio174870.this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    /**
     * blinkView is the current-time label, the same view the blinker toggles.
     */
    private void setCurrentTimeText(String timeStr) {
        if (blinkView == null) {
            blinkView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkView != null) {
            blinkView.setText(timeStr);
        }
    }
    /**
     * Always returns 'audio_event'.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Maps RingtoneManager types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }
    /**
     * statusText keeps the last title; other code compares it with the no_track string, and it is
     * saved and restored with the instance state.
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
     * Rebuilds the playlist from the track resource arrays through the manager service. A playlist
     * built with folder, modes and owner is placed in the manager's static slot via
     * setLoadedPlaylist before startService, and the SAVE_AFTER_EXPANDING extra asks for a save
     * afterwards. PlaylistManagerReceiver hides the spinner on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio174870_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio174870/playlist_613904_57219_174870";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio174870_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio174870_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio174870_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio174870_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio174870_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174870_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }
    /**
     * Points the adapter at the current playlist, creating it the first time, scrolls to the saved
     * listIndex and consumes pending auto-play. A track starts only when the service is stopped,
     * or paused on a different list, so it never replaces a playing track or a paused track of
     * this list. A pending request is cleared even when no track starts.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio174870));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's private file, separate from getPrefs;
        // savePlaylistState writes listIndex there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }
    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps066.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Returns the saved repeat mode, OFF when none is saved. valueOf throws
     * IllegalArgumentException for a stored name that isn't a RepeatMode constant. The playlist
     * and service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Saves the first fully visible row, storing 0 when the layout reports -1, plus the playlist's
     * player state and current track. refreshList reads listIndex back to restore the scroll
     * position.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True only while the service is connected and isSameAs reports its playlist equal to this
     * screen's; seek, prev and next routing and every AudioServiceReceiver action are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Before API 23 (M) writing system settings needs no runtime consent, so it reports true
     * there.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    private boolean hasTelephony() {
        TelephonyManager phoneTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true whenever the device reports any phone type other than NONE, and also when
        // no TelephonyManager exists.
        return phoneTelephonyManager == null
                || (phoneTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * With the refresh item present its action view is expanded at once; otherwise refreshSpinning
     * keeps the request and onCreateOptionsMenu calls back here once it finds the item.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }
    /**
     * Always clears the pending request, even when there is no item to collapse.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }
    /**
     * Brings seek bar, times, title and buttons in line with the service. When the service plays
     * this playlist and is prepared, the bar's maximum is the duration, the title is refreshed
     * only when unset or 'no track', and the progress updater is scheduled if playing. Otherwise
     * everything resets to 0:00 and 'no track', blinking stops and the list redraws.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Bar values are the service's positions as given, so the maximum is the
                    // duration and a dragged value goes straight to seekTo.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only when this playlist is the service's; the current-time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Places the current playlist in the manager's static slot and asks it to write
     * Audio174870_playlist.json; the PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.action.SAVE", null,
                this, Audio174870_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174870_playlist.json");
        Audio174870_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    /**
     * Does nothing until blinkView has been looked up, because the label is forced visible only
     * through that view.
     */
    private void stopBlinking() {
        if (blinkAnimator != null) {
            if (blinkView != null) {
                blinkAnimator.stop();
                blinkView.setVisibility(View.VISIBLE);
            }
        }
    }
    // Hands a freshly loaded playlist to the service, carrying over its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the new list goes to the service without carrying anything
            // over.
            if (servicePlaylist != null) {
                Playlist.initialize();
                // When the service still holds the screen's previous list (isEqualTo), only the
                // state is copied. Otherwise the new list must describe the service's playlist, or
                // the service keeps its own.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int curIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is reused if it still points at its current item; if
                    // not, that item is searched in the new list with indexOf, then by URI.
                    // Example: index 4 now shows a different item, the current one is found at 6,
                    // and 6 becomes current.
                    if (curIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(curIndex), audioService.getCurrentItem())) {
                        AudioItem curServiceAudio = audioService.getCurrentItem();
                        if (curServiceAudio != null) {
                            curIndex = newPlaylist.indexOf(curServiceAudio);
                            if (curIndex == -1) {
                                curIndex = newPlaylist.indexOfUri(curServiceAudio.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(curIndex)) {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }
                // The service's playback state is copied whenever the service had a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio174870");
    }
    /**
     * Each entry carries the row index as item id and the action as group id, which
     * onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * info entry appears only when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist == null || !playlist.isValidIndex(listIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(listIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio174870_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Parent screen class names; ActivityHelper checks only the first entry.
     */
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
    /**
     * Code 50 returns from the write-settings screen. With consent the stored request moves on to
     * the storage step; without it the request is dropped. canWriteSettings decides, not the
     * result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                        requestStoragePermissionAndSetTone(pendingRequestCode, pendingRequestIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Dispatches the control bar by view id. Play sends the screen's playlist and current index,
     * or 0 without a playlist. Prev and next go through the service while it plays this playlist;
     * otherwise they only move the screen's own current index and redraw. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Intent intent;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null,
                        Audio174870.this, audioService.getClass());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio174870");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        Audio174870.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        Audio174870.this, audioService.getClass());
                startService(intent);
            }
        } else {
            if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            Audio174870.this, audioService.getClass());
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
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            Audio174870.this, audioService.getClass());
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
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
    }
    /**
     * Item ids are row indexes and group ids actions, as onCreateItemContextMenu sets them. A
     * known group returns true even when its checks skip the action; unknown groups, and an item
     * id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent;
            int group = item.getGroupId();
            // Groups 1 to 3 act only when their flag allows; otherwise they break and still return
            // true.
            switch (group) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            // Writing system sound settings needs WRITE_SETTINGS first. The
                            // storage permission is then checked inside
                            // requestStoragePermissionAndSetTone. Here the request code is the
                            // group, and the second argument is the row index.
                            requestStoragePermissionAndSetTone(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                        return true;
                    }
                    break;
                // The same two-step flow for notification and alarm sounds, with request codes 2
                // and 3.
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetTone(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetTone(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                        return true;
                    }
                    break;
                // Shares buildTrackLabel's text for the row as plain text, with the default label
                // when it comes out empty. Without a playlist or item a toast explains and nothing
                // is sent.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareMessage = buildTrackLabel(audioItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to,
                                            LabelUtils.getLabel(this, labelId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Stores the row's item and opens progress dialog 3; onPrepareDialog for id 3
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download then play: a PendingIntent for the play action, carrying row index,
                // playlist id, manager prefix, title and a PendingIntent that reloads the saved
                // playlist, goes to the cache service, directly when connected or in a DOWNLOAD
                // intent with AUTOPLAY true. Each PendingIntent takes its own code from
                // RequestCodes.next, since PendingIntents with the same code and intent identity
                // would be shared.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist curPlaylist = playlist;
                            String currentTrackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
                            if (curPlaylist != null) {
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_ID", curPlaylist.id);
                            }
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio174870_PlaylistManager.getPrefix());
                            if (currentTrackTitle != null && !currentTrackTitle.isEmpty()) {
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TITLE", currentTrackTitle);
                            }
                            Intent playlistLoadIntent = Audio174870_PlaylistManager.createLoadIntent(this,
                                    "Audio174870_playlist.json");
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true,
                                            pendingPlayIntent);
                                } else {
                                    Intent playDownloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    playDownloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", audioItem.uri);
                                    playDownloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", true);
                                    playDownloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(playDownloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio174870");
                        }
                    }
                    break;
                // Download only; an intent sent without a connected cache service carries AUTOPLAY
                // false. Live streams and non-downloadable items are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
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
                // Cancelling needs the connected cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row and log a play event.
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio174870");
                    return true;
                case 16:
                    if (audioService != null && playlist != null) {
                        // sameList is true when the shown list is the one the service holds.
                        // Pause is sent only when the chosen row is also the current track there.
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = sameList && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    Audio174870.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Stop acts, like pause, only on the row that is the service's current track in
                // the same list.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = sameList && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    Audio174870.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Resets a row's saved progress to 0; for the service's current track it also
                // seeks to 0. resume ends true whenever something was reset, which redraws the
                // list.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        boolean resume = sameList && playlist.isCurrentIndex(trackIndex);
                        if (resume) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            resume = true;
                        } else {
                            resume = false;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                                resume = true;
                            }
                        }
                        if (resume) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file through the connected cache service, or a DELETE
                // intent without it.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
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
        return super.onContextItemSelected(item);
    }
    /**
     * Order matters: the base class sets the content view and toolbar, the control stub is
     * inflated before any control is looked up, and the list and layout manager exist before
     * refreshList runs. Saved state restores the track-info fields and menu flags, and the intent
     * may ask to auto-play a row. The playlist then comes straight from the resource arrays or,
     * when expandable, from the manager asynchronously.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio174870_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its layout file rather than taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (labelId == -1) {
            labelId = LabelUtils.getDefaultLabelId(this);
        }
        boolean restoringTrackInfo;
        // A saved fetch item counts as restoring track info even when the dialog flag was false,
        // which makes the load below use a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to start once the service connects; -1 when the intent
            // doesn't ask.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Skips starting a second load while the playlist manager is still loading or expanding
        // and the screen is recreated. The broadcast receiver picks up that result instead.
        if (!Audio174870_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio174870_track_types,
                    R.array.Audio174870_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is one day (86400000 ms) on a plain start and 0 while track info is
                // shown or being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio174870/playlist_613904_57219_174870";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio174870_track_files,
                        R.array.Audio174870_track_titles,
                        R.array.Audio174870_track_descriptions,
                        R.array.Audio174870_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio174870_track_types,
                        R.array.Audio174870_track_files);
                refreshNeeded = playlistExpandable;
                // A fresh start asks for its load too: the status may be left by a process that
                // ended mid-load, or its answer went out before this screen listened.
                if (playlistExpandable) startPlaylistLoad(86400000L);
            }
            // A screen recreated during an expand shows the spinner again; the answer arrives
            // through the receiver registered in onStart.
            if (Audio174870_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colours come from the theme now; onPostCreate later calls onToolbarSwatchReady with the
        // toolbar's own colour.
        applyToolbarColors(-1);
    }
    /**
     * Managed dialogs: 3 is the indeterminate progress while info loads, 2 the info dialog, built
     * once around trackInfoView and refilled by onPrepareDialog on every show. Cancelling dialog 3
     * during a fetch cancels it and removes the dialog, so the next showDialog(3) builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }
        return super.onCreateDialog(id);
    }
    /**
     * The refresh item survives only when refreshNeeded; its reference lets the spinner methods
     * expand and collapse its action view, and an earlier spinner request is honoured here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    /**
     * Runs a second after each resume via the base class's handler and loads the banner again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancelling the fetch keeps its result from reaching a destroyed screen, and clearing
     * audioService makes later progress ticks return early.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Refresh saves the scroll position before expanding so refreshList can restore it. Shuffle
     * items leave retVal false and still reach the superclass after changing the mode; repeat
     * items need a playlist. Share prefers the service's now-playing text plus URI for remote
     * items, then the screen's current item, then the default label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        boolean retVal = false;
        if (id == R.id.refresh) {
            retVal = true;
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio174870");
        } else if (id == R.id.stop) {
            retVal = true;
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        Audio174870.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                retVal = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                retVal = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                retVal = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (id == R.id.share) {
            retVal = true;
            String shareMessage = "";
            if (audioService != null && audioService.isPrepared()) {
                String track = audioService.getNowPlayingText();
                if (track != null
                        && track.length() > 0
                        && !track.equals(getString(R.string.no_track))) {
                    shareMessage = getString(R.string.listening_to, track);
                }
                AudioItem currentAudio = audioService.getCurrentItem();
                if (currentAudio != null) {
                    if (currentAudio.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + currentAudio.uri;
                    }
                }
            } else if (playlist != null) {
                int currentTrack = playlist.getCurrentIndex();
                if (currentTrack != -1) {
                    AudioItem currentAudio = playlist.getCurrentItem();
                    shareMessage = buildTrackLabel(currentAudio);
                }
            }
            if (shareMessage.length() == 0) {
                shareMessage = getString(R.string.listening_to,
                        LabelUtils.getLabel(this, labelId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(intent);
        } else if (id == R.id.goto_current_track) {
            // Only tells the user there is no current track; the list isn't scrolled.
            retVal = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
            if (retVal) {
                return true;
            }
            return false;
        }
        return true;
    }
    /**
     * Saves the scroll position and player state whenever the screen leaves the foreground, after
     * the base class has cancelled its pending ad load.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }
    /**
     * Binds the trackInfo* fields into the views of the track-info dialog (id 2).
     */
    void prepareTrackInfoDialog() {
        // Acts only while the dialog should show and onCreateDialog has inflated its view.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(R.string.track_has_no_title);
                }
            }
            // Each optional section shows heading, divider and text together when its field is
            // non-empty and hides all three otherwise; absent views are skipped.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // Posting lets the description lay out first; a scroll made before layout has
                    // no content height to move through.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
                return;
            }
            return;
        }
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields on each show.
        if (id == 2) {
            prepareTrackInfoDialog();
            return;
        } else if (id != 3) {
            return;
        }
        // Dialog 3 starts the fetch matching the item's source. Live streams fetch stream
        // metadata, assets read from their file descriptor, and other items go through the cache
        // download task. Every path ends in dialog 2, or in a toast when no item is pending.
        final AudioItem trackItem = gettingTrackInfo;
        if (trackItem != null) {
            if (trackItem.type.isLiveStream()) {
                // A URI equal to lastBadHtml skips the network fetch and shows the dialog with
                // empty metadata at once.
                boolean shouldUpdate = isNewBadHtml(trackItem.uri);
                if (shouldUpdate) {
                    gettingTrackInfo = trackItem;
                    MetadataFetchTask.TrackListener listener = new Audio174870ShoutcastListener(this, trackItem);
                    MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(new String[]{trackItem.uri});
                    return;
                }
                showTrackInfo(trackItem, ShoutcastMetadata.empty());
                return;
            }
            gettingTrackInfo = trackItem;
            TrackInfoCallback listener = new Audio174870TrackInfoCallback(this, trackItem);
            if (trackItem.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                trackInfoTask = assetTask;
                try {
                    // The folder the playlist is built with: a restored dialog comes here while
                    // an expandable playlist still loads.
                    String folder = "Audio174870/playlist_613904_57219_174870";
                    String filename = trackItem.uri;
                    if (folder != null && !"".equals(folder)) {
                        filename = folder + "/" + filename;
                    }
                    // openFd needs an asset stored uncompressed in the package; its IOException,
                    // as for a missing file, posts the no-track-info runnable instead.
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    gettingTrackInfo = null;
                    if (handler != null) {
                        handler.post(new Audio174870NoTrackInfoRunnable(this, trackItem));
                        return;
                    }
                    return;
                }
            }
            CacheDownloadTask urlTask = new CacheDownloadTask(listener);
            trackInfoTask = urlTask;
            urlTask.execute(new String[]{trackItem.uri});
            return;
        }
        // With no pending item the error runnable is posted instead of a fetch.
        if (handler != null) {
            handler.post(new Audio174870TrackInfoErrorRunnable(this));
        }
    }
    /**
     * Checks the submenu entries matching the saved modes each time the menu opens; any mode other
     * than SEQUENTIAL counts as shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                boolean isShuffleOn = getShuffleMode() != Playlist.PlaylistMode.SEQUENTIAL;
                MenuItem shuffleChoiceMenuItem;
                if (isShuffleOn) {
                    shuffleChoiceMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                } else {
                    shuffleChoiceMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                }
                if (shuffleChoiceMenuItem != null) {
                    shuffleChoiceMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatChoiceId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatChoiceMenuItem = repeatSubMenu.findItem(repeatChoiceId);
                if (repeatChoiceMenuItem != null) {
                    repeatChoiceMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Finishes a tone request after the storage dialog. An empty result array, which Android
     * delivers when the request is interrupted, counts as refused. The pending request is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingRequestIndex holds the row index stored before the dialog. Request
                    // codes 1, 2 and 3 again map to sound types 1, 2 and 4.
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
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
     * Returning from stopped, an expandable playlist follows the manager's stored status: EXPANDED
     * expands again from resources, SAVED reloads the JSON with a one-day max age, and other
     * statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio174870_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
     * The platform calls this only for a configuration-change restart, so the flag marks that kind
     * of recreation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Keys must match those onCreate reads. The dialog's scroll offset is saved only while it is
     * open; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds to AudioService with a START action unless a bind is pending or live, then registers
     * the three local receivers once each; the null checks pair with onStop, which unregisters and
     * clears them. updatePlaybackUi runs at once, so the controls show the known state before the
     * connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.audio.action.START", null, this,
                    AudioService.class);
            audioServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are written back through the manager when the activity stops,
        // unless a save, or an expand that saves after it, is already running.
        if (playlistExpandable) {
            if (!Audio174870_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToService();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding stays set while connected, so it alone decides the unbind; both flags
        // reset so onStart binds afresh.
        if (serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }
    /**
     * Called from the base class's onPostCreate, after the control bar was inflated. A real colour
     * becomes the bar's background; the second value, -1 from the base class, makes
     * applyToolbarColors read the accent from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int lightColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(lightColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Mirrors service broadcasts onto the controls, but only while the service plays this screen's
     * playlist, so events for another list leave the screen unchanged. Preparing and Playing stop
     * the blink, Paused starts it, and Stopped resets the time and clears a real title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps066.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked while the 'no track' text stays, so a stopped
                        // screen shows either nothing or that text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps066.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int val = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(val);
                    setCurrentTimeText(TimeFormatter.format(val));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps066.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. Non-empty text is blanked while the service is
                // stopped and a real title shows, matching the Stopped handling.
                if (npText == null || npText.length() == 0) {
                    npText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                npText = "";
                            }
                        }
                    }
                }
                setTrackTitle(npText);
            } else if ("com.E.L.I.lab.dev3939.andapps066.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps066.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Applies manager results. Loaded and expanded playlists replace the screen's list, keep the
     * saved modes, are synced into the service and redisplayed; a failed load falls back to
     * expanding from resources, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service gets the new list again only
                // when it has none or holds the old one.
                boolean useForService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    useForService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio174870_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back at once; the expand path skips this, since
                    // expandPlaylist asked the manager to save after expanding.
                    savePlaylistToService();
                    if (useForService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean useForService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    useForService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio174870_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (useForService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps066.Audio174870.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The ERROR extra carries a PlaylistStatus name; only ERROR_EXPANDING needs
                    // the spinner hidden.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Registered in onStart for the ringtone service's results; both actions are accepted without
     * a UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Reconciles the cache service's records with files on disk and with playback, off the UI
     * thread, then redraws the list if anything may have changed. It reads the screen through its
     * activity field, which must be set before execute. For each tracked row a cached flag is
     * cleared when caching is off or the file is gone, a DOWNLOADED record becomes cached or NONE,
     * queued downloads restart when the network allows, and the service's current row gets
     * STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio174870 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean mayChange = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean serviceIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentTrack has no effect, since every
                    // use below is also gated on serviceIsPlaying.
                    AudioItem currentItem = serviceIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    // A cached flag survives only when caching is enabled and the
                                    // file exists. With caching disabled, every cached flag is
                                    // cleared.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        mayChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    mayChange = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Downloads restart only for entries already queued. Playing or
                                // streaming marks left on rows the service isn't playing become
                                // STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!serviceIsPlaying || !currentTrack)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    mayChange = true;
                                }
                            }
                            if (serviceIsPlaying && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused: the row's status stays untouched
                                    // and mayChange keeps its value.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                }
                                mayChange = true;
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only cached flags and DOWNLOADED records
                    // are reconciled; play states are left alone.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                mayChange = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Any write sets mayChange, including the current row's status written on every run,
            // so a run during playback or pause always redraws.
            return new Boolean(mayChange);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean reRender = (Boolean) result;
            // Redraws only when the task wasn't cancelled, the run reported a change and the list
            // still exists.
            if (!isCancelled() && reRender && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
