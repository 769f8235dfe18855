/*
 * Shows one fixed audio playlist as a scrolling list with play, pause, previous, next, seek,
 * shuffle and repeat controls, and lets the user share a track, view its details or set it as a
 * ringtone, notification or alarm sound. Playback runs in AudioService, bound in onStart and
 * unbound in onStop; the activity's playlist field and the service's own playlist are compared
 * with isSameAs throughout, and the controls follow the service only when both describe the same
 * list. A fixed playlist is built straight from resource arrays in onCreate, while an expandable
 * one is loaded or expanded by Audio174866_PlaylistManager through startService intents, whose
 * answers come back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver mirrors
 * playback state into the controls, and shuffle, repeat and list position persist in preferences
 * between runs.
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
 * The list adapter calls back into onItemClick and onCreateItemContextMenu through its two
 * listener interfaces, while onClick serves the control buttons that onCreate wires to this
 * activity.
 */
public class Audio174866 extends AndromoActivity
        implements View.OnClickListener,
                AudioListAdapter.ItemClickListener,
                AudioListAdapter.ContextMenuListener {

    /**
     * Name of the preferences file holding the PLAYLIST_MODE and REPEAT_MODE strings written by
     * setShuffleMode and setRepeatMode; scroll position, player state and current track go to
     * getPreferences instead, which is a separate file.
     */
    public static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps066.AudioActivity";

    /**
     * Ids for the managed dialogs passed to showDialog and handled in onCreateDialog and
     * onPrepareDialog: GET_TRACK_INFO is the progress dialog shown while details load,
     * TRACK_INFO_DIALOG the dialog with the result. They share numbers with menu group ids below,
     * but the two sets are never compared with each other.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO = 3;

    /**
     * Context menu group ids: the group tells onContextItemSelected which action was picked, while
     * the item id carries the row index. SET_RINGTONE, SET_NOTIFICATION and SET_ALARM also serve
     * as permission request codes, so onRequestPermissionsResult switches on these same values and
     * they must stay distinct from other request codes.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    private static final int SHARE_THIS_TRACK = 4;
    private static final int VIEW_TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY_THIS_TRACK = 11;
    private static final int DOWNLOAD_THIS_TRACK = 12;
    private static final int CANCEL_THIS_DOWNLOAD = 13;
    private static final int PLAY_THIS_TRACK_LOCAL = 14;
    private static final int PLAY_THIS_TRACK_STREAM = 15;
    private static final int PAUSE_THIS_PLAYLIST = 16;
    private static final int STOP_THIS_PLAYLIST = 17;
    private static final int RESTART_THIS_TRACK = 18;
    private static final int DELETE_THIS_ITEM = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * sound change that was waiting for that grant.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabledByDefault = true;

    /**
     * Static, so shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last swatch colour from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache sync task, if any; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the track-info dialog's content between fetching and display.
     * onSaveInstanceState stores them and onCreate reads them back, so a dialog that was showing
     * survives recreation; they are package-private so the static prepareTrackInfoDialog can read
     * them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; non-null means a fetch is in flight, which
     * onSaveInstanceState records so onCreate can start it again after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running detail-fetch task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    AsyncTask<?, ?, ?> trackInfoTask;
    /**
     * URL for which the metadata fetch last reported error code -1 or -3; isFetchableUrl refuses
     * that URL afterwards. It is volatile so a write from whichever thread runs the fetch listener
     * is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resource
     * arrays; it decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are available;
     * refreshPlaylistView and the player connection each clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can show it once the menu is built; it is also saved across recreation.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader cacheInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Label resource used in share text when no track text is available; -1 means not chosen yet,
     * and onCreate fills in the default label.
     */
    int labelId = -1;
    /**
     * Permission flow state: the chosen SET_ code and row index wait here across the rationale
     * dialog, the system permission prompt and the write-settings screen. -1 in both means nothing
     * is pending, and onActivityResult resumes only when both are set.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so quick successive messages replace each other's
     * text instead of queueing up.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive control icons; applyToolbarTheme replaces both from the
     * toolbar theme or the swatch colour.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks. serviceStarting is set whenever bindService
     * is called: it stops onStart from binding twice and tells onStop that an unbindService call
     * is owed.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is played once
     * the playlist and service are both present, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connection the controls are refreshed, the pause blink restarts if the service is paused
     * on this playlist, and the two playlists are reconciled: a non-empty service list that
     * isSameAs ours replaces the local instance so both share current index and state, and a
     * service with no list receives ours. A different list in the service is left playing. Pending
     * auto-play runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef may give null; the later checks on audioService allow for that case.
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopting the service's object rather than keeping an equal copy means index
                    // and state changes made by the service show up directly in this list and its
                    // adapter.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // Zero start position with resume off makes the next play command begin at
                        // the start of the track.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // An explicit track index wins over the first-track request, and both flags are
                // cleared so auto-play fires once. While the playlist is still null both flags
                // stay set, for refreshPlaylistView to act on when the playlist arrives.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is told to use the shared cache file first and then to
     * merge in and delete the per-playlist file. Several context actions and CacheSyncTask use
     * cacheService directly when it is present and fall back to startService intents when it is
     * null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio174866_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheInfo = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private Blinker blinkHandler = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips blinkVisible, so successive runs alternate the time label between
            // visible and invisible; stopBlink forces it back to visible. Nothing happens until
            // the label has been looked up.
            if (currentTimeView != null) {
                final int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run shows the position on the seek bar
     * and time label, then reposts itself only if the service is still playing, so the loop ends
     * by itself on pause or stop. updateControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item from whichever of artist, album and year are non-empty,
     * bracketed after the title, and wraps it in the listening_to string. For title "Song", artist
     * "A" and album "B" the inner text is "Song (A, B)"; with only an album it is "Song (B)".
     * Remote items get their URI appended after a space, and an item without a title uses its URI
     * alone.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String text = "";
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    text = audioItem.uri;
                }
            }
            nowPlaying = text;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a sound, reached once write-settings access is present: it records
     * the request, then asks for storage write permission if missing, through a confirm dialog
     * first when a rationale is due. The prompting paths return with the pending values kept, and
     * onRequestPermissionsResult finishes the job. Only when permission is already granted does
     * this method call setRingtone itself and clear the pending state.
     */
    private void requestSetSoundWithPermission(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write the file.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code passed is pendingPermissionCode, so the result
                                // arrives under the same SET_ value the user picked.
                                ActivityCompat.requestPermissions(Audio174866.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            // Cancel or any other button drops the pending request, so a later
                            // permission result finds nothing to apply.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, okCancelListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Maps the SET_ code to its RingtoneManager type; any other code falls through and simply
        // clears the pending state.
        switch (requestCode) {
            case SET_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is younger than
     * maxAgeMillis. The answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.action.LOAD",
                null, this, Audio174866_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174866_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Metadata counts only when it is not the shared
     * empty instance, compared by identity. With a non-empty song title, the dialog title becomes
     * the item title, a blank line, then the song title. The stream block lists status, current
     * and unique listeners, peak, maximum and bitrate, one per line, while artist, album and year
     * are blanked so prepareTrackInfoDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata fetch listener. The task and item fields are cleared at once, so
     * cancelling the progress dialog or saving state no longer treats a fetch as running; the
     * dialog swap itself is posted to the handler, which was created with the activity on the main
     * thread, so the dialog calls run there.
     */
    void showShoutcastInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isFetchableUrl(item.uri);
                }
            });
        }
    }

    /**
     * Marks no detail fetch as running, for callers that only hold the activity; the progress
     * dialog is left in place.
     */
    static void hideTrackInfoProgress(Audio174866 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    /**
     * Only resets the remembered dialog scroll offset, so the next dialog opens at the top.
     */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle icon: active colour for SHUFFLE, inactive for SEQUENTIAL. Any other mode
     * gets the plain icon in the inactive colour and returns before the shared tint below.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, stores the mode name under PLAYLIST_MODE with a synchronous commit, and shows
     * toastText when it is non-empty. Turning shuffle on reshuffles the local list.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = shuffleMode;
            // The service list is shuffled separately only when its order does not already match
            // the local list, so a list that already follows the local order is not reshuffled;
            // with no local playlist it is always shuffled.
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE
                    && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Picks icon and tint for a repeat mode: ONE_TRACK uses the repeat-one icon, OFF the plain
     * icon in the inactive colour, ALL_TRACKS the plain icon in the active colour. Unknown modes
     * get the plain icon in the inactive colour and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and the local playlist, each skipped when null, updates
     * the icon, stores the name under REPEAT_MODE with a synchronous commit, and shows the toast
     * only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissal by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okCancelListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, okCancelListener)
            .setNegativeButton(android.R.string.cancel, okCancelListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * The pause button shows only when playing is true and the service's list is this activity's;
     * every other case shows the play button. Both buttons are looked up lazily and cached in
     * their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean ours = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ours) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ours) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Track info is fetched only for URLs that did not previously return bad HTML.
    private boolean isFetchableUrl(String url) {
        // A null URL is never fetchable; any other URL is, unless it equals the last one recorded
        // as bad.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when the app lacks write-settings access: it records the
     * request and asks for confirmation. OK opens the system screen for this package with
     * startActivityForResult, and onActivityResult then goes on to the storage step; cancel clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Explain to the user why we need to change system settings.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps066"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, okCancelListener, cancelListener);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. When the service holds no list, the
        // index work is skipped and the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.initialize runs before the comparisons below.
                Playlist.initialize();
                // When the service list equals the old local list there is no index to carry over,
                // and only the player state is copied.
                if (!serviceList.isEqualTo(playlist)) {
                    // A list the service holds for some other playlist is left alone, and the
                    // service is not given the new one at all.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The preferred index is the service list's current index, kept when its item
                    // is still the service's current item. Otherwise the current item is looked up
                    // in the new list by identity, then by URI. Example: the service plays URI X
                    // at index 3 of the old list and the new list has X at index 5, so index 5
                    // becomes current; an item not found leaves the new list's index unchanged.
                    int position = serviceList.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audio = audioService.getCurrentItem();
                        if (audio != null) {
                            position = newPlaylist.indexOf(audio);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(audio.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Derives the control colours. A color of -1 means none supplied: the active colour is then
     * read from the text colour of the theme named by the toolbar_theme attribute, and stays
     * unchanged if that attribute is absent. The inactive colour is that theme's secondary text
     * colour, falling back to the active one. Shuffle and repeat start in the inactive tint until
     * updateModeIndicators recolours them; onCreate passes -1 and onToolbarSwatchReady the primary
     * colour.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int styleRef = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (styleRef != 0) {
                color = ThemeAttributes.getTextColor(ThemeAttributes.createThemedContext(this, styleRef));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        inactiveColor = this.activeColor;
        int styleRef = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (styleRef != 0) {
            inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.createThemedContext(this, styleRef),
                    this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks run in order, each failure ending in a long toast: external storage mounted, a
     * playlist present, a valid index, an item that is not a live stream, and for the ringtone
     * type a phone radio. When all pass, SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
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
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the local current index, then starts playback only if the adapter has an item there and
     * the service is bound: the service gets this playlist with start position 0 and a play action
     * carrying the index. titleView is dropped so the next title update looks it up again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // With no binding recorded the service is bound again, and the connection callback
            // refreshes the controls; otherwise they are refreshed right away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneUse) {
        int stringId;
        if (ringtoneUse != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneUse) {
                case RingtoneManager.TYPE_RINGTONE:
                    stringId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    stringId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneUse);
            }
        } else {
            stringId = R.string.alarm_sound;
        }
        return getString(stringId);
    }

    /**
     * statusText keeps the shown title so updateControls can tell a real title from the no_track
     * text, and onSaveInstanceState can restore it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the playlist manager. A playlist
     * description holding the folder path, stored modes and owner class is handed over first
     * through setCurrentPlaylist, then the EXPAND intent names the four resource arrays and asks
     * for the result to be saved to the JSON file. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio174866_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio174866/playlist_613904_57219_174866";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio174866_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio174866_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio174866_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio174866_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio174866_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174866_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist,
     * then scrolls to the row stored by savePlaylistState. Pending auto-play is handled here when
     * the playlist and service both exist; otherwise the flags wait for the player connection.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio174866));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only while the service is stopped, or is paused on a
                // different playlist, so a track already playing here is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isOurPlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without an explicit index, only a pending first-track request can start playback
                // here.
                if (!autoPlayPending) {
                    return;
                }
                boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isOurPlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored; the stored text must be a RepeatMode
     * constant name, as setRepeatMode writes. The fallback through playlist, service and OFF is
     * used only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeat;
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeat = null;
        }
        if (repeat == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode shuffle;
        if (prefs != null) {
            shuffle = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            shuffle = null;
        }
        if (shuffle == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            shuffle = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state and current index in the activity's own preferences. It runs from onPause and before a
     * refresh, and refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * The central test for whether service events concern this screen: it compares playlists with
     * isSameAs and says nothing about whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 on, changing system sounds needs the write-settings grant; earlier versions have
     * no such check and always pass.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules out
     * the ringtone entry.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before the options menu exists
     * the item is null, so progressStarted is set instead and onCreateOptionsMenu repeats this
     * call.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressStarted = pending;
    }

    /**
     * Zeroes the seek bar and time label, looking the bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Syncs every control with the service. The seek bar is looked up on each call because onStop
     * drops it. While the service plays this playlist the bar is enabled, and with a prepared
     * track its range, position and total time are filled in; the title comes from the service
     * only when none or the no_track text is showing, and polling starts while playing. Otherwise
     * everything resets to zero and no_track, the time label stops blinking, and the rows redraw.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call; only drags by the user seek the service,
                // and only while it plays this playlist, though the time label follows the drag in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to write the JSON file; the
     * manager answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.action.SAVE",
                null, this, Audio174866_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174866_playlist.json");
        Audio174866_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    private void stopBlink() {
        // Stopping needs the time label, which is also made visible again so it never stays hidden
        // after a pause ends.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes from preferences, so the icons show what was stored.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio174866");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the long-press menu for one row: the group id names the action and the item id is
        // the row index, so onContextItemSelected can decode both. Track info appears only for a
        // real item, the ringtone entry only with phone service, and the other sound and share
        // entries only when their flags are on.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(VIEW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_THIS_TRACK, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio174866_activity_title);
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
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen: when access is now granted and a request waits, the
     * storage-permission step runs with the saved code and index; when still denied, the request
     * is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestSetSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) return;

        switch (view.getId()) {
            // Play hands the local playlist to the service and starts its current track, or track
            // 0 when there is no playlist, then logs a play event.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio174866");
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
            // When the service plays this list, previous is done by the service; otherwise only
            // the local cursor moves and the rows redraw, with no playback started. Next below
            // works the same way.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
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
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles shuffle from the stored mode and confirms the new state with a toast.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast at each
            // step.
            case R.id.indicator_repeat:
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
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        // Item id -1 cannot be a row index, so such items go to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the chosen item is stored and the progress dialog shown; onPrepareDialog
        // then starts the fetch for trackInfoItem.
        if (groupId == VIEW_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(GET_TRACK_INFO);
                }
            }
            return true;
        }
        Intent serviceIntent = null;
        AudioItem audioItem;
        switch (groupId) {
            // Each sound action first checks write-settings access: with it, the storage step
            // runs; without it, the user is sent to grant it first. A disabled action is consumed
            // without effect.
            case SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundWithPermission(SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE, index);
                    }
                }
                return true;
            case SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundWithPermission(SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION, index);
                    }
                }
                return true;
            case SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundWithPermission(SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM, index);
                    }
                }
                return true;
            // Share builds plain text from the item, falling back to the activity label, and
            // starts ACTION_SEND with it; missing playlist or item gives a toast instead.
            case SHARE_THIS_TRACK:
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            String shareText = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, LabelUtils.getLabel(this, labelId))
                                    : nowPlaying;
                            serviceIntent = new Intent(Intent.ACTION_SEND);
                            serviceIntent.setType("text/plain");
                            serviceIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (serviceIntent != null) {
                        startActivity(serviceIntent);
                    }
                }
                return true;
            // Download and play: only downloadable, non-live items qualify. A PLAY intent for this
            // row is wrapped in a PendingIntent and given to the cache service, which can fire it
            // once the download is done. The intent carries the playlist id, the manager's action
            // prefix and a pending LOAD intent, so the service can reload this playlist.
            case DOWNLOAD_AND_PLAY_THIS_TRACK:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play and load intents do not replace each other.
                        final int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio174866_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio174866_PlaylistManager.createLoadIntent(this,
                                "Audio174866_playlist.json");
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            // Without a bound cache service the same download goes through
                            // startService, with AUTOPLAY and the pending play intent as extras.
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", true);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        // This break, like the two play cases, leaves the switch and reaches the
                        // analytics event below; every other action returns directly.
                        break;
                    }
                }
                return true;
            case DOWNLOAD_THIS_TRACK:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    // Plain download: same eligibility as above, without autoplay.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case CANCEL_THIS_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case PLAY_THIS_TRACK_LOCAL:
            case PLAY_THIS_TRACK_STREAM:
                playTrackAt(index);
                break;
            case PAUSE_THIS_PLAYLIST:
                // Pause and stop act only on the row that is the current track of the list the
                // service plays.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case STOP_THIS_PLAYLIST:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case RESTART_THIS_TRACK:
                // Restart on the current track of the playing list seeks to 0 and zeroes the
                // cached progress; on any other row it only zeroes the stored progress, which
                // needs the cache service. Rows redraw when anything changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case DELETE_THIS_ITEM:
                // Delete removes the cached copy, directly through the bound service or else
                // through a DELETE intent.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio174866");
        return true;
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio174866_activity_title);

        // The control bar comes from a ViewStub; NO_ID as the inflated id leaves the inflated root
        // with the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each control button gets this activity as click listener; buttons missing from the
        // layout are skipped.
        View clickTarget;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        clickTarget = playButton;
        if (clickTarget != null) {
            clickTarget.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        clickTarget = pauseButton;
        if (clickTarget != null) {
            clickTarget.setOnClickListener(this);
        }
        clickTarget = (ImageButton) findViewById(R.id.prev);
        if (clickTarget != null) {
            clickTarget.setOnClickListener(this);
        }
        clickTarget = (ImageButton) findViewById(R.id.next);
        if (clickTarget != null) {
            clickTarget.setOnClickListener(this);
        }
        clickTarget = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (clickTarget != null) {
            clickTarget.setOnClickListener(this);
        }
        clickTarget = (ImageButton) findViewById(R.id.indicator_repeat);
        if (clickTarget != null) {
            clickTarget.setOnClickListener(this);
        }

        final RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
        playlistView = list;

        // Row updates do not change the RecyclerView's own size, so it can skip relayout for them.
        list.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        if (labelId == -1) {
            labelId = LabelUtils.getDefaultLabelId(this);
        }

        boolean needFetch;
        // A restored bundle brings back the dialog fields and UI flags. needFetch becomes true
        // when the info dialog was showing or a fetch was in flight, and it changes the age limit
        // passed to loadPlaylistIfStale below to 0.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            needFetch = showingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");

            trackInfoItem = state.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needFetch = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These keys must match the ones written in onSaveInstanceState.
            progressStarted = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            needFetch = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launching intent may name a track to start with.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file if
        // younger than one day (86400000 ms), while a fixed one is built at once from the four
        // resource arrays and shown.
        if (!Audio174866_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio174866_track_types,
                R.array.Audio174866_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(!showingTrackInfo && !needFetch ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio174866/playlist_613904_57219_174866";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio174866_track_files,
                        R.array.Audio174866_track_titles,
                        R.array.Audio174866_track_descriptions,
                        R.array.Audio174866_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (state == null) {
                // During a load that is already in progress, fresh launches still work out whether
                // the refresh action is needed; recreated instances keep the flag restored from
                // the bundle. A fresh launch asks for its load too: the status may be left by a
                // process that ended mid-load, or its answer went out before this screen listened.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio174866_track_types, R.array.Audio174866_track_files);
                if (playlistExpandable) loadPlaylistIfStale(86400000L);
            }
            // An expansion already running keeps the refresh spinner visible.
            if (Audio174866_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdView);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the colours from the toolbar theme;
        // onToolbarSwatchReady may call it again with a real colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so prepareTrackInfoDialog can fill it
                // and onSaveInstanceState can read its scroll. OK and cancel both clear
                // showingTrackInfo, which stops the dialog being restored.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case GET_TRACK_INFO: {
                // The progress dialog's cancel aborts the running fetch, and removeDialog discards
                // the managed instance so the next showDialog builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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

        // The refresh item is kept only for expandable playlists, and a progress request made
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshProgress();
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
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled and the fetch state dropped, and the service reference is
        // released, as the activity ends.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        String shareTitle;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh stores list position first, then rebuilds the playlist and logs a refresh
            // event.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio174866");
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item goes on to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text when a track is prepared,
                // adding the URI for remote items; otherwise the local current item; otherwise a
                // listening_to line with the activity label.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    shareTitle = getString(R.string.listening_to,
                            LabelUtils.getLabel(this, labelId));
                } else {
                    shareTitle = nowPlaying;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items set result to false after applying the mode, so the superclass
                // also receives them.
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                result = false;
                break;
        }
        if (result) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps list position and player state even if the process is later killed in
        // the background.
        savePlaylistState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    // Fills the track-info dialog (2) from the trackInfo fields; onPrepareDialog and the small
    // track-info classes call it.
    static void prepareTrackInfoDialog(final Audio174866 activity) {
            // Nothing is filled while the dialog is not showing or its view is not inflated. Each
            // section, artist, album, year, stream details and description, shows its heading,
            // rule and text only when its field is non-empty, and is hidden whole otherwise; the
            // title falls back to track_has_no_title.
            if (activity.showingTrackInfo && activity.trackInfoView != null) {
                TextView titleText = (TextView) activity.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0 ? activity.trackInfoTitle
                            : activity.getString(R.string.track_has_no_title));
                }
                View artistHeader = activity.trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = activity.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) activity.trackInfoView.findViewById(R.id.artist_text);
                if (activity.trackInfoArtist != null && activity.trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(activity.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeader = activity.trackInfoView.findViewById(R.id.album_heading);
                View albumRule = activity.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) activity.trackInfoView.findViewById(R.id.album_text);
                if (activity.trackInfoAlbum != null && activity.trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(activity.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeader = activity.trackInfoView.findViewById(R.id.year_heading);
                View yearRule = activity.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) activity.trackInfoView.findViewById(R.id.year_text);
                if (activity.trackInfoYear != null && activity.trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(activity.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRule = activity.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) activity.trackInfoView.findViewById(R.id.shoutcast_text);
                if (activity.trackInfoShoutcast != null && activity.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(activity.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = activity.trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = activity.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) activity.trackInfoView.findViewById(R.id.description_text);
                if (activity.trackInfoDescription != null && activity.trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(activity.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) activity.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted so it runs after the new text is laid
                            // out; scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, activity.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled from the fields; the progress dialog starts the fetch for
        // trackInfoItem by one of three routes.
        if (id == TRACK_INFO_DIALOG) {
            prepareTrackInfoDialog(this);
        } else if (id == GET_TRACK_INFO) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams use the metadata fetch unless the URL earlier returned bad HTML, in
                // which case the dialog appears straight away with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isFetchableUrl(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        MetadataFetchTask.TrackListener shoutcastListener = new MetadataFetchTask.TrackListener() {
                            @Override
                            public void onMetadata(ShoutcastMetadata metadata) {
                                showShoutcastInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -1 and -3 mark the URL as bad; other errors leave it
                                // fetchable next time.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showShoutcastInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }
                trackInfoItem = audioItem;
                // For other items the result fills title, artist, album and year, using the item's
                // own title when the fetched one is empty, and the progress dialog is swapped for
                // the info dialog. A null result still shows the dialog with the item title and
                // empty fields.
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(GET_TRACK_INFO);
                        String title = info != null ? info.title : null;
                        String artist = info != null ? info.artist : "";
                        String album = info != null ? info.album : "";
                        String year = info != null ? info.year : "";
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };
                // Assets: the path is the playlist folder, a slash, then the item URI, so "a.mp3"
                // is opened inside that folder; the file descriptor feeds AssetMetadataTask.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String path = audioItem.uri;
                        // The folder the playlist is built with: a restored dialog comes here
                        // while an expandable playlist still loads.
                        String folder = "Audio174866/playlist_613904_57219_174866";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GET_TRACK_INFO);
                                    fillTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is handed by URI to CacheDownloadTask.
                CacheDownloadTask remoteTask = new CacheDownloadTask(metadataListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed on a later main-thread turn,
            // after this prepare call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items that match the stored shuffle and repeat modes each time the menu
        // opens.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                int repeat = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeat = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeat = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(repeat);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the SET_ group ids, so a grant applies the matching sound type to
        // pendingTrackIndex; a denial does nothing.
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including codes handled by the
        // superclass.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, a status of EXPANDED starts a fresh expansion, and SAVED loads
        // the file if it is younger than one day.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio174866_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // trackInfoItem is saved only while a fetch runs, so onCreate can start it again.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise no
        // offset is written and onCreate reads 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again here, so a changed preference applies on return to this
        // screen.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the service with its START action unless a bind is already in place or under way;
        // the connection callback then runs the playlist reconciliation.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // them, so registrations never double up.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Shows state at once; the connection callback calls updateControls again when the service
        // arrives.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop, unless the manager is already saving.
        if (playlistExpandable && !Audio174866_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only when a bind was issued, then clears both flags so onStart binds afresh.
        if (serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so later updates look them up again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int primaryColor) {
        // A swatch of -1 means none, and only the colours are recomputed from primaryColor.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Before the swap, decides whether the service should follow the new list: only
                // when it is bound and holds no list or one that isSameAs the old local list. A
                // service playing another list keeps it, and a null service keeps the later
                // setPlaylist call from running.
                boolean manageAudioService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    manageAudioService = false;
                }
                // Modes are read from preferences before the swap and forced onto the loaded list,
                // so stored choices override whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio174866_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (manageAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a load, without saving again, since the expand request
                // already asked the manager to save; the spinner stops afterwards.
                boolean manageAudioService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    manageAudioService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio174866_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (manageAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps066.Audio174866.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error broadcasts carry a PlaylistStatus name; only an expansion error needs the
                // spinner stopped.
                String statusStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service's list is not this activity's.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps066.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the new title and the pause button with the position at
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so their icons follow.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps066.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps066.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, new text is blanked if a real title
                // is showing, matching the Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.E.L.I.lab.dev3939.andapps066.broadcast.TRACK_CHANGED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps066.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                String errorText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground reads everything through it.
         */
        Audio174866 activity;

        @Override
        protected final Object doInBackground(Object[] noArgs) {
            boolean itemUpdated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Cache and download preferences are read once per run.
                boolean cacheAllowed = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another list, its current item is replaced by the
                    // empty item, so no row counts as active.
                    boolean isOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistLength = activity.playlist.size();
                    itemUpdated = false;
                    // The loop checks isCancelled on each item, so the cancel in onStop ends it
                    // early.
                    for (int index = 0; index < playlistLength && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isActiveItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // Flag and file are brought into agreement: a cached item loses
                                // its flag when caching is off or its file is gone, and a
                                // DOWNLOADED item without the flag gains it when the file exists,
                                // or else drops to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(path, false);
                                        itemUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    itemUpdated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item starts downloading when the network allows and it
                                // is downloadable and not live; a PLAYING or STREAMING mark on
                                // anything but the service's current item of this list becomes
                                // STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isOurPlaylist || !isActiveItem)) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    itemUpdated = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (isOurPlaylist && isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    itemUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    itemUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    final int playlistLength = activity.playlist.size();
                    itemUpdated = false;
                    for (int index = 0; index < playlistLength && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (activity.cacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(path, false);
                                        itemUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    itemUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether any cache entry changed.
            return new Boolean(itemUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Rows redraw only after a run that was not cancelled and changed something.
            if (!isCancelled() && updated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
