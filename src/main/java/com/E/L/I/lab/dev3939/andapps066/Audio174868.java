/*
 * Runs a list-based audio player screen: it builds or loads a playlist, shows it through an
 * AudioListAdapter in a RecyclerView, and controls playback by sending action intents to a bound
 * AudioService while mirroring that service's state in play/pause buttons, a seekbar and time
 * labels. onStart binds the player service and registers local broadcast receivers for player
 * state, ringtone results and playlist-manager events, and onStop unbinds and unregisters them, so
 * broadcast-driven updates arrive while the screen is started. Expandable playlists are loaded or
 * expanded by the Audio174868_PlaylistManager service, and its broadcasts replace the screen's
 * playlist and pass it to the player service. Context menu actions set a track as a system sound
 * after permission steps, share it, show a track info dialog filled by background metadata tasks,
 * or manage cached downloads. Shuffle and repeat modes live in shared preferences and are read
 * back whenever icons, menus or new playlists need them.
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

public class Audio174868 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean initialized = true;

    // Provide easy access to the module manager
    private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();

    // Colors
    private int toolbarColor;

    /**
     * Last text handed to setTitleText, kept even when the title view is missing;
     * refreshPlaybackUi and the state receiver compare it with the no_track string to decide
     * whether the title may be overwritten, and it is saved under "StatusText" so a recreated
     * screen shows the same line.
     */
    private String statusText;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy; the cast result can be
     * null, so nearly every use checks it first. Being non-null does not by itself mean the
     * service plays this screen's playlist; isPlayingPlaylist answers that.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Reflects cacheConnection's connected and disconnected callbacks.
     */
    private boolean cacheBound;
    /**
     * When this is null, the download and delete menu actions fall back to starting
     * AudioCacheService with an explicit action intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync that is still running does not redraw rows after
     * the screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; captured from the live view in
     * onSaveInstanceState, restored in onCreate, and applied by prepareTrackInfoDialog through a
     * posted scrollTo. Reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by fillTrackInfo or the TrackInfoCallback, read by
     * prepareTrackInfoDialog, and saved in the instance state so dialog 2 can be rebuilt after
     * recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog,
     * cleared when a result arrives, and saved as "GettingTrackInfo"; a non-null value on restore
     * makes onCreate treat the track info as being restored.
     */
    AudioItem pendingItem;
    /**
     * The fetch task in flight for the track info dialog; cancelling the progress dialog or
     * destroying the screen cancels it and drops the reference.
     */
    AsyncTask<?, ?, ?> metadataTask;
    /**
     * Uri of the last stream whose metadata fetch reported error code -1 or -3; hasNewHtml
     * compares against it so that stream is not fetched again and gets empty metadata instead.
     * Volatile makes a write from another thread visible to readers on the UI thread.
     */
    volatile String lastBadHtml;

    // Misc
    private boolean playlistExpandable;
    /**
     * When true and no explicit AutoPlayTrack was given, onServiceConnected or refreshList starts
     * index 0; onCreate sets it false, and both consumers clear it once handled.
     */
    private boolean needsAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which resets it.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Found in onCreateOptionsMenu when needRefresh is set, otherwise null; startRefreshSpinner
     * needs it, and while it is null the spinner request is remembered in refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the options menu existed; onCreateOptionsMenu honours it, and
     * it is saved as "StartProgressWhenActionReady" across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh action stays in the options menu; set when the playlist is expandable
     * and saved as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog (id 2) is meant to be visible; its OK and cancel handlers
     * reset it, and onCreate uses a restored true value to ask the playlist load for a maximum age
     * of 0.
     */
    boolean showingTrackInfo;

    /**
     * This screen's playlist. onServiceConnected may swap in the service's instance when isSameAs
     * matches, and the playlist manager receiver replaces it with a loaded or expanded list.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;

    // Views
    private SeekBar seekbar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate asks LabelUtils for the default id; the share actions use the label it
     * names when no track text is available.
     */
    int labelId = -1;
    /**
     * Action code awaiting a permission: 1 ringtone, 2 notification, 3 alarm, matching the context
     * menu groups and permission request codes; -1 means nothing is pending.
     * pendingPermissionIndex holds the playlist row for the same request and uses -1 the same way.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // View cache state
    private Toast toast = null;
    /**
     * Both tints start as the same translucent white and are replaced by applyThemeColors from the
     * toolbar theme or the swatch colour; active tints live controls and enabled modes, inactive
     * tints disabled modes.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * serviceBound follows the connection callbacks, while serviceBinding is set as soon as
     * bindService is called and cleared when onStop unbinds, so onStart does not bind twice while
     * a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Next visibility the blinker runnable applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts to it run on the main thread; the track info callbacks
     * use it to touch dialogs from task callbacks.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Row from the launching intent's "AutoPlayTrack" extra, or -1; it takes priority over
     * needsAutoPlay and is reset to -1 once used so it starts playback one time.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the
     * service's, redraws the controls, starts the pause blinker if needed and performs any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service rather than the service itself, so the
            // cast goes through serviceRef and the result may be null if that reference has
            // been cleared.
            audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
            // The flag is set even when serviceRef yielded null, so later code checks audioService
            // separately.
            serviceBound = true;

            // This writes the correct state to each item row; it also enables/disables the progress
            // bar as necessary.
            refreshPlaybackUi();

            isSeekbarReady();

            // Start blinking if necessary
            if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking(Audio174868.this);
            }

            // When both sides have a playlist, a service playlist that isSameAs this one replaces
            // the local instance so both share current index and state; a missing or empty service
            // playlist is given this screen's playlist instead.
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        // If it's the same playlist, set the service's playlist on us.
                        playlist = servicePlaylist;
                        // setResumePlayback receives refreshDisabled(), which returns false here.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(refreshDisabled());

                        refreshDisabled();

                        // The adapter is null until refreshList has run, for example while an
                        // expandable playlist is still loading.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if(adapter != null) { adapter.setPlaylist(servicePlaylist); }
                    }
                }
                else
                {
                    // If the service has no playlist or the playlist is empty, simply set the
                    // expanded playlist on the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(refreshDisabled());
                }

                refreshDisabled();

                // An explicit AutoPlayTrack wins over needsAutoPlay. Example: an intent with
                // AutoPlayTrack 3 plays row 3 and resets the field to -1, so a later reconnect
                // does not restart it. playTrackAt does nothing if the adapter has no item at that
                // row, yet the flags are still cleared.
                if(autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                }
                else if(needsAutoPlay)
                {
                    playTrackAt(0);
                    needsAutoPlay = false;
                }
            }

            // Refresh the repeat and shuffle modes
            refreshPlaybackModes(Audio174868.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it calls switchCache with the shared cache file
     * and then mergeAndDelete with this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio174868_cache.dat");

            refreshDisabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;

            trackInfoLoader = null;

            refreshDisabled();
        }
    };

    // Toggles the visibility of the current time while paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run applies blinkVisible and then flips it, so successive runs started by the
            // Blinker alternate the label between visible and invisible; nothing happens before
            // the label has been looked up.
            if(currentTimeView != null)
            {
                if(blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run copies the position into the
     * seekbar and time label and reposts itself with a 1000 ms delay only if the service still
     * reports playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekbar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet, so the label shows "0:00"
                    // rather than a formatted -1.
                    if(position != -1)
                    {
                        seekbar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else
                    {
                        seekbar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekbar.postDelayed(Audio174868.this.progressUpdater, 1000L);
                    }
                    return;
                }

                isSeekbarReady();
            }
        }
    };

    /**
     * Builds the "listening to" share text for an item. With a title, details follow in brackets:
     * title "Song", artist "A", year "1999" gives "Song (A, 1999)"; album "B" and year only gives
     * "Song (B, 1999)"; year alone gives "Song (1999)". Without a title the bare uri is used. The
     * result is always the listening_to string formatted with this text, even when the text is
     * empty.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if(hasArtist)
                    {
                        details = details + artist;
                        if(hasAlbum) details = details + ", " + album;
                        if(hasYear) details = details + ", " + year;
                    }
                    else if(!hasAlbum)
                    {
                        if(hasYear) details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if(hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }

                // Remote items get their uri appended after one space, so a listener can open the
                // stream; local items keep just the title and details.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs a ringtone-type action once external storage can be written. The code and row are
     * stored first because a permission dialog or system request may interrupt, and
     * onRequestPermissionsResult then reads pendingPermissionIndex. With permission already
     * granted, code 1, 2 or 3 is mapped to the RingtoneManager type and the pending state is
     * cleared.
     */
    private void requestRingtoneAccess(int code, int index)
    {
        this.pendingPermissionCode = code;
        this.pendingPermissionIndex = index;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale path shows an explanation first; OK requests the permission with the
            // stored code, while any other button or a cancel drops the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio174868.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                        return;

                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }

            // The request code is the action code, so cases 1 to 3 in onRequestPermissionsResult
            // map the result back to the same sound type.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            return;
        }

        switch(code)
        {
            case 1:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        this.pendingPermissionCode = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; ageToExpire goes as the
     * maximum age in milliseconds. onCreate passes 86400000 (24 hours) normally and 0 while track
     * info is shown or restored. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long ageToExpire)
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.action.LOAD", null,
                this, Audio174868_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174868_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS", ageToExpire);
        startService(intent);
    }

    /**
     * Fills the track info fields for a stream. Metadata counts only if non-null and not the
     * ShoutcastMetadata.empty() object (a reference comparison). A non-empty song title is
     * appended after two line separators, e.g. "Station", blank line, "Now Song". The stream text
     * has five lines: online or offline status (non-zero status means online), current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are cleared because stream
     * metadata supplies none.
     */
    private static void fillTrackInfo(Audio174868 audio, AudioItem item, ShoutcastMetadata metadata)
    {
        String shoutcastText;
        if(metadata != null && metadata != ShoutcastMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            audio.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(audio.getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            audio.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        audio.trackInfoShoutcast = shoutcastText;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to uiHandler so the dialog calls
     * run on the main thread: the progress dialog 3 is removed, the fields are filled, the scroll
     * resets and dialog 2 is shown, which makes onPrepareDialog copy the fields into the view.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        metadataTask = null;
        pendingItem = null;

        if(uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(Audio174868.this, item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    void resetTrackInfo()
    {
        metadataTask = null;
        pendingItem = null;
    }

    void refreshTrackInfoFields()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Shuffle on keeps the current drawable and only switches to the active tint; sequential and
     * other modes reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(indicator != null)
        {
            switch(mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's one. The service's list is
     * reshuffled only when it does not already have the local list's order, so an instance shared
     * by both is not shuffled twice. The mode name is stored under "PLAYLIST_MODE" with commit,
     * which writes synchronously, and a toast appears only for a non-empty message; the options
     * menu passes null.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String messageToDisplay)
    {
        if(playlist != null)
        {
            playlist.playlistMode = mode;
            if(mode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(audioService != null) servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;
            if(mode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences sharedPreferences = getPrefs();
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(messageToDisplay != null && messageToDisplay.length() > 0)
        {
            showToast(messageToDisplay);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS
     * the plain icon active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(indicator != null)
        {
            switch(mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The following setColorFilter call replaces this filter, so the ALL_TRACKS
                    // icon ends up with activeTint.
                    indicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the local playlist, the icon and the "REPEAT_MODE"
     * preference, so the next getSavedRepeatMode returns the new mode and the toolbar cycle in
     * onClick advances from it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageToDisplay)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences sharedPreferences = getPrefs();
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(messageToDisplay != null && messageToDisplay.length() > 0)
        {
            showToast(messageToDisplay);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it must tell them apart by the which
     * argument; the cancel listener covers back and outside touches, which click no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Playing counts only when the service plays this screen's playlist, so another list playing
     * in the background shows the play button here. Exactly one of the two buttons is visible
     * after the call; the views are looked up once and cached.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingPlaylist();

        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
        {
            if(isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isPlayable()
    {
        return true;
    }

    /**
     * True when the cache service is connected, the name is non-empty and the path it gives for
     * the name exists on disk; CacheSyncTask calls this from its background thread.
     */
    private static boolean isCachedFile(Audio174868 audio, String fileName)
    {
        return audio.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audio.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null uri different from the last one whose metadata fetch failed with code -1
     * or -3; null counts as not new.
     */
    private boolean hasNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Explains the need, then OK opens the system "modify system settings" screen for this package
     * with request code 50; onActivityResult resumes the stored action from there, while other
     * buttons or a cancel drop it.
     */
    private void requestWriteSettingsAccess(int code, int index)
    {
        this.pendingPermissionCode = code;
        this.pendingPermissionIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps066"));
                                startActivityForResult(intent, 50);
                                return;
                            }

                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    // Puts the loaded playlist on the service, keeping the service's current track where possible
    private static void applyLoadedPlaylist(Audio174868 audio, Playlist playlist)
    {
        // Callers set audio.playlist to the new list before calling. If the service has a
        // different list that isSameAs does not match, the method returns and the service keeps
        // it; otherwise the new list takes the service's current track and player state and is
        // handed to the service, with startPosition reset.
        if(audio.audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.initialize();
                if(!servicePlaylist.isEqualTo(audio.playlist))
                {
                    if(!servicePlaylist.isSameAs(playlist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item there is the service's
                    // current item. Example: service at index 4 but a different current item; that
                    // item is searched in the new list, first as an item and then by uri, and if
                    // found at 2 the new list's current index becomes 2.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audio.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audio.audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if(index == -1)
                            {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if(playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audio.audioService.getState();
            }
            audio.audioService.setPlaylist(playlist);
            audio.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast object is reused and its text replaced, so a fast series of messages updates a
     * single toast instead of queueing several.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean isSeekbarReady()
    {
        return false;
    }

    /**
     * An actionColor of -1 means no swatch colour: the active tint then comes from the toolbar
     * theme's text colour, or keeps its previous value if the theme attribute is missing. The
     * inactive tint is the themed secondary text colour, falling back to the active tint.
     * Transport controls and time labels get the active tint, the shuffle and repeat indicators
     * the inactive one until refreshPlaybackModes recolours them.
     */
    private void applyThemeColors(int actionColor)
    {
        if(actionColor == -1)
        {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                actionColor = ThemeAttributes.getTextColor(ThemeAttributes.createThemedContext(this, toolbarTheme));
                this.activeTint = actionColor;
            }
        }
        else
        {
            this.activeTint = actionColor;
        }

        this.inactiveTint = this.activeTint;
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            this.inactiveTint = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.createThemedContext(this, toolbarTheme), this.activeTint);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(activeTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null)
        {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null)
        {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Checks in order, stopping with a long toast at the first failure: external storage mounted,
     * a playlist, a valid row with an item, not a live stream, and telephony support when a
     * ringtone is requested. Then SetRingtoneService is started with the item, the playlist folder
     * and the RingtoneManager type; it reports back by broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int index, int type)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item;
                if(playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }

                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if(totalTimeView != null) totalTimeView.setText(text);
    }

    private static boolean isTextUpdateEnabled()
    {
        return true;
    }

    /**
     * Moves the local current index, then plays only if the adapter has an item at that row and
     * the service exists. The service gets this playlist, a zero start position and no resume, and
     * a PLAY intent with the row as TRACK_INDEX.
     */
    private void playTrackAt(int index)
    {
        if(playlist != null) playlist.setCurrentIndex(index);

        AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if((audioAdapter != null ? audioAdapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes the next setTitleText look the title view up again.
            titleView = null;

            // When not bound, the same intent is used to bind, and refreshPlaybackUi then runs
            // from onServiceConnected instead of here.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null) currentTimeView.setText(text);
    }

    private static boolean refreshDisabled()
    {
        return false;
    }

    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other value
     * throws IllegalArgumentException, and setTrackAsSound is called with these three types in the
     * code shown.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch(type)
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
     * statusText is updated first so the text survives even when the view cannot be found yet and
     * is saved with the instance state.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if(titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null) titleView.setText(text);
    }

    /**
     * Builds a fresh playlist descriptor from the asset folder with the saved shuffle and repeat
     * modes, publishes it as the manager's current playlist, and sends EXPAND with the resource
     * array ids for files, titles, descriptions and types. SAVE_AFTER_EXPANDING asks the manager
     * to write the JSON file afterwards. The spinner runs until PLAYLIST_EXPANDED, ERROR_EXPANDING
     * or onStop stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio174868_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio174868/playlist_613904_57219_174868";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio174868_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio174868_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio174868_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio174868_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio174868_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174868_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void refreshList()
    {
        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            // The adapter is created on the first call with this screen as click and context menu
            // listener; later calls swap in the current playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio174868));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the list position that savePlaybackState stored under "listIndex" in the
        // activity's own preferences, defaulting to the first row.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            int position = sharedPreferences.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play starts only if the service is stopped, or paused on a different playlist; a
        // paused session of this same playlist is left alone. Example: AutoPlayTrack 2 while the
        // service is paused on this list plays nothing, but autoPlayTrack is still reset to -1.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if(!needsAutoPlay)
                {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrackAt(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from
     * getPreferences(MODE_PRIVATE), which keeps list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps066.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF, while a stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException. The playlist and service fallbacks apply only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences sharedPreferences = getPrefs();
        Playlist.RepeatMode mode;
        if(sharedPreferences != null)
        {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            mode = null;
        }

        if(mode == null)
        {
            if(playlist != null)
            {
                return playlist.repeatMode;
            }
            if(audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getSavedRepeatMode: a missing key yields SEQUENTIAL, and the playlist and
     * service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.PlaylistMode getSavedShuffleMode()
    {
        SharedPreferences sharedPreferences = getPrefs();
        Playlist.PlaylistMode mode;
        if(sharedPreferences != null)
        {
            // A stored name that is not a PlaylistMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        else
        {
            mode = null;
        }

        if(mode == null)
        {
            if(playlist != null)
            {
                return playlist.playlistMode;
            }
            if(audioService != null)
            {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list, so 0 is stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1)
            {
                position = 0;
            }

            // Writes the list position plus, when a playlist exists, its player state name and
            // current index; refreshList reads "listIndex" back. Called from onPause and before a
            // manual refresh.
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if(sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", position);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // Central check for whether the service is working on this screen's playlist; buttons,
        // seekbar, prev/next and the state receiver all depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // From API 23 (M) writing system settings needs a user grant checked with
        // Settings.System.canWrite; earlier versions allow it without one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present; PHONE_TYPE_NONE, as on
        // devices without a phone radio, counts as absent and hides or rejects the ringtone
        // action.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view as the spinner when the menu item exists.
     */
    private void startRefreshSpinner()
    {
        boolean pending;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            // The menu item is not ready yet; start once the options menu is created
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Puts the seekbar and current time back to zero after a stop, looking the seekbar up if
     * onStop had cleared it.
     */
    private static void resetSeekBar(Audio174868 audio)
    {
        if(audio.seekbar == null)
        {
            audio.seekbar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if(audio.seekbar != null)
        {
            audio.seekbar.setProgress(0);
        }
        audio.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the spinner and drops any deferred request, so a later menu creation does not
     * restart it.
     */
    private void stopRefreshSpinner()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Synchronises the player controls with the service. If the service plays this playlist, the
     * seekbar is enabled, sized to the duration when prepared, positioned, given a seek listener
     * and the buttons reflect playback; otherwise every control is reset to a no-track state and
     * the rows are redrawn.
     */
    private void refreshPlaybackUi()
    {
        // The seekbar is looked up on each call because onStop clears the cached reference.
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        if(seekbar != null)
        {
            if(audioService != null && isPlayingPlaylist())
            {
                seekbar.setEnabled(true);

                if(audioService.isPrepared())
                {
                    seekbar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached yet, nothing was shown, or
                    // the no_track text is shown, so an error message set by the state receiver is
                    // kept.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String positionText;

                    if(position != -1)
                    {
                        seekbar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekbar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second progressUpdater loop; it stops itself when the
                    // service no longer plays.
                    if(audioService.isPlaying())
                    {
                        seekbar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekbar.setProgress(0);
                }

                // A new listener replaces the previous one on each refresh.
                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar s, int position, boolean fromUser)
                    {
                        // fromUser filters out the setProgress calls made by progressUpdater and
                        // broadcasts, so only drags seek; the label follows the drag even when the
                        // service plays another list.
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingPlaylist())
                            {
                                audioService.seekTo(position);
                            }

                            setCurrentTimeText(formatTime(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar s)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar s)
                    {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
                return;
            }

            // No service or another playlist: the controls are disabled and reset, and the rows
            // redraw so no row still shows a playing state.
            seekbar.setEnabled(false);
            seekbar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes the current playlist as the manager's current one before starting SAVE, so the
     * manager writes this list to the JSON file.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.action.SAVE", null,
                this, Audio174868_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174868_playlist.json");
        Audio174868_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static void startBlinking(Audio174868 audio)
    {
        if(audio.blinker != null)
        {
            audio.blinker.start();
        }
    }

    /**
     * Stops the blinker only once the time label exists and leaves the label visible, whichever
     * phase the blink was in.
     */
    private void stopBlinking()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the shuffle and repeat icons from the stored preferences, not from the playlist
     * fields.
     */
    private static void refreshPlaybackModes(Audio174868 audio)
    {
        audio.updateShuffleIcon(audio.getSavedShuffleMode());
        audio.updateRepeatIcon(audio.getSavedRepeatMode());
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative rows, such as RecyclerView's -1 for no position, are ignored.
        if(index < 0) return;
        playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio174868");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry uses the action as its group id and the playlist row as its item id, which
        // onContextItemSelected decodes. The track info entry (group 6) appears only when the row
        // has an item; the ringtone entry also needs telephony.
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled && hasTelephony()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio174868_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sActivityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system's write settings screen
        if(requestCode == 50)
        {
            // Returning from the settings screen: if writing is now allowed and a request is
            // pending, the flow continues into requestRingtoneAccess, which may still ask for
            // storage permission; otherwise the pending request is dropped.
            if(canWriteSettings())
            {
                if(pendingPermissionCode != -1 && pendingPermissionIndex != -1)
                {
                    requestRingtoneAccess(pendingPermissionCode, pendingPermissionIndex);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view == null)
        {
            return;
        }

        int id = view.getId();
        // Play hands the playlist to the service and sends PLAY for its current index (0 without a
        // playlist) with player type 0.
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio174868");
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev)
        {
            // When the service plays this list, prev and next are sent to it; otherwise only the
            // local current index moves and the rows redraw, with nothing played.
            if(isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.next)
        {
            if(isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            if(getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if(id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
            // for the new mode.
            switch(getSavedRepeatMode())
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the playlist row set in onCreateItemContextMenu and the group id
        // selects the action; entries with id -1 belong to the superclass.
        int index = item.getItemId();
        if(index == -1)
        {
            return super.onContextItemSelected(item);
        }

        // A group whose feature is disabled or whose preconditions fail breaks out of the switch
        // and still returns true, consuming the selection; only unknown groups go to the
        // superclass.
        switch(item.getGroupId())
        {
            case 1:
                // Set as ringtone
                if(ringtoneEnabled)
                {
                    // The system-settings grant is obtained first; onActivityResult then continues
                    // into requestRingtoneAccess, which handles storage permission.
                    if(canWriteSettings())
                    {
                        requestRingtoneAccess(1, index);
                    }
                    else
                    {
                        requestWriteSettingsAccess(1, index);
                    }
                    return true;
                }
                break;

            case 2:
                // Set as notification sound
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestRingtoneAccess(2, index);
                    }
                    else
                    {
                        requestWriteSettingsAccess(2, index);
                    }
                    return true;
                }
                break;

            case 3:
                // Set as alarm sound
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestRingtoneAccess(3, index);
                    }
                    else
                    {
                        requestWriteSettingsAccess(3, index);
                    }
                    return true;
                }
                break;

            case 4:
                // Share
                if(shareEnabled)
                {
                    // The share intent is built only when the row has an item; missing playlists
                    // or items produce a toast and no activity start.
                    Intent intent = null;
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            String shareText = describeTrack(audioItem);
                            // describeTrack wraps even an empty description in the listening_to
                            // string, so this fallback to the label applies when that formatted
                            // text is empty.
                            if(shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, LabelUtils.getLabel(this, labelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6:
                // View track info
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Showing dialog 3 makes onPrepareDialog read pendingItem and start the
                        // fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            case 11:
                // Download and play
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Distinct request codes keep the play and load PendingIntents apart,
                        // since PendingIntent identity ignores extras and equal intents would
                        // otherwise share one PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist openPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
                        if(openPlaylist != null) playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_ID", openPlaylist.id);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_MANAGER_PREFIX", Audio174868_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TITLE", title);

                        // Nest the call to load the playlist in a PendingIntent
                        Intent loadIntent = Audio174868_PlaylistManager.createLoadIntent(this, "Audio174868_playlist.json");
                        // The load PendingIntent rides inside the play intent, so whoever later
                        // fires the play intent can also have the playlist reloaded from the JSON
                        // file.
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntentSender = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if(playIntentSender != null)
                        {
                            // The play PendingIntent goes to the cache service as the autoplay
                            // intent, directly when connected or inside a DOWNLOAD action intent
                            // when not.
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, playIntentSender);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY_INTENT", playIntentSender);
                                startService(serviceIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio174868");
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                // Download
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Plain download, with no autoplay intent; live streams and items that are
                        // not downloadable fall through.
                        if(audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }

                        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancel download
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both start the row like a tap.
                playTrackAt(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio174868");
                return true;

            case 16:
                // Pause (16) and stop (17) act only when the row is the current track of the
                // service's copy of this playlist; any other row falls through and nothing is
                // sent.
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:
                if(audioService != null && playlist != null)
                {
                    // Resets a row's progress: the current track seeks to 0, and the cache
                    // service's stored progress for the row's uri is set to 0; rows redraw only
                    // when something was reset and the adapter exists.
                    boolean clearCacheOffset = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) audioCacheService.setProgress2(playlist.getUri(index), 0);
                        clearCacheOffset = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        clearCacheOffset = true;
                    }

                    if(clearCacheOffset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete download
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        // The cached file is removed directly when the cache service is connected,
                        // or through a DELETE action intent otherwise.
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached after the groups whose conditions failed, so the selection is still reported as
        // handled.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Order matters here: the broadcast manager, controls and list must exist before the
        // playlist code below calls refreshList and before onStart registers receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio174868_activity_title);

        // The music controls are inflated from a stub; NO_ID lets the inflated root keep the id
        // from its own layout, which onToolbarSwatchReady looks up as a LinearLayout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, prev, next, shuffle and repeat all route to onClick, which tells them apart
        // by view id.
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);

        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) repeatButton.setOnClickListener(this);

        // Fixed size lets the RecyclerView skip relayout when the adapter content changes; the
        // layout manager is kept for saving and restoring the list position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(labelId == -1)
        {
            labelId = LabelUtils.getDefaultLabelId(this);
        }

        boolean restoringTrackInfo;
        // Restores the dialog, title, spinner and expandability state saved by
        // onSaveInstanceState; the keys must match the ones written there.
        if(bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            // A fetch that was running when the screen was destroyed counts as restoring track
            // info, which makes the playlist load below use a maximum age of 0.
            if(pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
            {
                setTitleText(statusText);
            }
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack selects a row to start once the service connects or the list is built.
        Intent intent = getIntent();
        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, which
        // may later trigger expansion; a fixed playlist is built directly from the resource arrays
        // with the saved modes and shown at once.
        if(!Audio174868_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio174868_track_types, R.array.Audio174868_track_files);
            if(playlistExpandable)
            {
                needRefresh = true;
                // Example: a fresh start asks for a file no older than 86400000 ms (24 hours);
                // with track info showing or being restored the age is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio174868/playlist_613904_57219_174868";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, R.array.Audio174868_track_files,
                        R.array.Audio174868_track_titles, R.array.Audio174868_track_descriptions,
                        R.array.Audio174868_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.playlistMode = getSavedShuffleMode();
                loadedBuilder.repeatMode = getSavedRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshList();
            }
        }
        else
        {
            if(bundle == null)
            {
                // Only on a fresh start is expandability derived again; after recreation the saved
                // flags are used. A fresh start asks for its load too: the status may be left by a
                // process that ended mid-load, or its answer went out before this screen listened.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio174868_track_types,
                        R.array.Audio174868_track_files);
                if(playlistExpandable) loadPlaylist(86400000L);
            }
            // A busy manager that is expanding keeps the spinner running; with no menu yet the
            // request is deferred through refreshPending.
            if(Audio174868_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means no swatch colour is known yet, so the tints come from the toolbar theme;
        // onToolbarSwatchReady applies them again later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: 2 shows the track info, 3 is the indeterminate progress dialog shown
        // while info is fetched. Other ids go to the superclass.
        switch(id)
        {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the info dialog by OK or cancel clears the flag, so a
                                // recreated screen does not show it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
            {
                // Getting track info progress dialog
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets the item and
                // removes the managed dialog; with no task running it does nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        if(metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is kept as an always-shown toolbar icon when enabled and removed
        // otherwise.
        if(showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if(needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshPending) startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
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
        // The running fetch is cancelled so its callback does not post dialog work for a destroyed
        // screen; audioService is dropped at the same time.
        if(metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that set used are consumed here; the shuffle items do not set it, so they also
        // reach the superclass, whose result is returned for them.
        boolean used = false;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                used = true;
                break;

            // Saves the list position, then re-expands the playlist from the resource arrays,
            // which replaces the list when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio174868");
                used = true;
                break;

            // The repeat menu items act only when a playlist exists.
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    used = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    used = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    used = true;
                }
                break;

            case R.id.share:
            {
                String text = "";

                // Get the best indication of what the user is listening to
                if(audioService != null && audioService.isPrepared())
                {
                    // The service's now-playing text is preferred when it is prepared and not the
                    // no_track text; a remote current item adds its uri after one space.
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote())
                    {
                        if(text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }

                // Fallback when neither the service nor the playlist gave a description:
                // "listening to" with the screen's label.
                if(text.length() == 0)
                {
                    text = getString(R.string.listening_to, LabelUtils.getLabel(this, labelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                used = true;
                break;
            }

            // Shuffle changes from the menu show no toast because the message is null.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                used = true;
                break;

            default:
                break;
        }

        if(!used)
        {
            if(!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        // Saving on pause keeps the list position and player state even if the process ends while
        // in the background.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    void prepareTrackInfoDialog()
    {
            // Copies the saved fields into the inflated view. Each of artist, album, year, stream
            // details and description shows its heading, line and text only when non-empty and
            // hides all three otherwise; the title falls back to track_has_no_title.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(tv != null)
                {
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if(artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if(artistLine != null) artistLine.setVisibility(View.GONE);
                    if(artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if(albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if(albumLine != null) albumLine.setVisibility(View.GONE);
                    if(albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if(yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if(yearLine != null) yearLine.setVisibility(View.GONE);
                    if(yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would be clamped to an unmeasured view.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if(descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 gets its content from the saved fields; dialog 3 starts the fetch for
        // pendingItem each time it is shown.
        if(id == 2)
        {
            prepareTrackInfoDialog();
        }
        else if(id == 3)
        {
            // Get track info dialog
            final AudioItem itemToFetch = pendingItem;
            if(itemToFetch != null)
            {
                // Three fetch paths: live streams use MetadataFetchTask unless the uri last failed
                // with code -1 or -3, assets read the packaged file through AssetMetadataTask, and
                // other items go through CacheDownloadTask.
                if(itemToFetch.type.isLiveStream())
                {
                    if(hasNewHtml(itemToFetch.uri))
                    {
                        pendingItem = itemToFetch;
                        MetadataFetchTask.TrackListener shoutcastListener = new MetadataFetchTask.TrackListener()
                        {
                            @Override
                            public void onMetadata(ShoutcastMetadata metadata)
                            {
                                showTrackInfo(itemToFetch, metadata);
                            }

                            @Override
                            public void onError(String html, int code)
                            {
                                // Codes -1 and -3 mark the stream uri as bad, so the next info
                                // request shows empty metadata without fetching again.
                                if(code == -1 || code == -3) lastBadHtml = html;
                            }
                        };
                        // The task is kept in metadataTask so a cancel of the progress dialog or
                        // onDestroy can stop it.
                        MetadataFetchTask task = new MetadataFetchTask(shoutcastListener);
                        metadataTask = task;
                        task.execute(new String[] {itemToFetch.uri});
                        return;
                    }

                    // The html was downloaded before but the metadata could not be parsed
                    showTrackInfo(itemToFetch, ShoutcastMetadata.empty());
                    return;
                }

                pendingItem = itemToFetch;
                TrackInfoCallback audioListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        // A null result still opens the dialog, with empty artist, album and year.
                        final String album = info != null ? info.album : "";
                        final String artist = info != null ? info.artist : "";
                        final String year = info != null ? info.year : "";
                        metadataTask = null;
                        pendingItem = null;
                        if(uiHandler != null)
                        {
                            // The dialog swap is posted to uiHandler so it runs on the main thread
                            // whatever thread delivered the callback.
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = itemToFetch.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = itemToFetch.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if(itemToFetch.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(audioListener);
                    metadataTask = task;
                    try
                    {
                        String fileName = itemToFetch.uri;
                        // The folder the playlist is built with: a restored dialog comes here
                        // while an expandable playlist still loads.
                        String assetFolder = "Audio174868/playlist_613904_57219_174868";
                        // The item's uri is treated as a file name inside the asset folder, e.g.
                        // "a.mp3" becomes the folder path, a slash and "a.mp3".
                        String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed; that case is handled below.
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException ex)
                    {
                        // On failure the info dialog is still shown, with only the item's title
                        // and description.
                        ex.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if(uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    // Show the track info dialog with the minimal information
                                    removeDialog(3);
                                    fillTrackInfo(Audio174868.this, itemToFetch, ShoutcastMetadata.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                CacheDownloadTask task = new CacheDownloadTask(audioListener);
                metadataTask = task;
                task.execute(new String[] {itemToFetch.uri});
                return;
            }

            // Without an item there is nothing to fetch, so the progress dialog is removed through
            // a post instead of being left open.
            if(uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenuItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if(shuffleModeSubMenu != null)
            {
                // Checks the menu entries matching the stored shuffle and repeat modes each time
                // the menu is about to open; unknown repeat modes check "off".
                MenuItem itemToCheck = shuffleModeSubMenu.findItem(getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(itemToCheck != null)
                {
                    itemToCheck.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenuItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if(repeatModeSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatModeToCheck = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ONE_TRACK:
                        repeatModeToCheck = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeToCheck = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem itemToCheck = repeatModeSubMenu.findItem(repeatModeToCheck);
                if(itemToCheck != null)
                {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 come from requestRingtoneAccess; a grant runs the action for the
        // stored row, a denial does nothing.
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every result, including codes passed to the
        // superclass.
        pendingPermissionCode = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // When coming back from the background, an expandable playlist is refreshed based on the
        // manager's stored status: EXPANDED re-expands from resources, SAVED reloads the file with
        // a 24-hour maximum age, and other statuses change nothing.
        if(playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Audio174868_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the instance is being retained across a configuration change; onPause
        // clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The item being fetched is saved so onCreate can tell a fetch was interrupted.
        if(pendingItem != null) bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view so the restored dialog reopens at
        // the same place.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses a START action with player type 0; BIND_AUTO_CREATE creates the service if
        // it is not running, and serviceBinding guards against a second bind before the connection
        // arrives.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered once per start; onStop unregisters them and sets
        // the fields to null so the next onStart registers fresh ones.
        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
        }

        // Brings the controls up to date immediately, before the service connection or any
        // broadcast arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written to its file on stop unless the manager is already
        // saving or expanding.
        if(playlistExpandable && !Audio174868_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only after bindService avoids an IllegalArgumentException from unbindService;
        // a bind still pending or a service that disconnected is unbound too.
        if(serviceBinding)
        {
            // unbindService ends the connection; onServiceDisconnected is not called for a normal
            // unbind, so both flags are reset here.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so refreshPlaybackUi and setTitleText look them up again after
        // a restart.
        titleView = null;
        seekbar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int actionColor)
    {
        // A swatch background of -1 means none; otherwise it colours the music controls bar, and
        // the action colour becomes the tint for the controls.
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(actionColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED and EXPANDED both install the manager's current playlist with the stored
            // modes and hand it to the service; LOADED also saves the file and redraws the
            // controls, while EXPANDED stops the spinner and leaves saving to the manager, which
            // was asked to save after expanding.
            if("com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because afterwards isSameAs would compare
                // against the new list; a service with no playlist counts as playing this one.
                boolean isPlayingExpandedPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode currentShuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio174868_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentShuffleMode;
                    applyLoadedPlaylist(Audio174868.this, playlist);

                    refreshList();
                    refreshPlaybackModes(Audio174868.this);
                    savePlaylistFile();
                    if(isPlayingExpandedPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isPlayable();
                    refreshPlaybackUi();
                    isSeekbarReady();
                    if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking(Audio174868.this);
                    }

                    refreshDisabled();
                }
            }
            else if("com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if("com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same capture as for LOADED: whether the service played the previous local list,
                // taken before the swap.
                boolean isPlayingExpandedPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode currentShuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio174868_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentShuffleMode;
                    applyLoadedPlaylist(Audio174868.this, playlist);

                    refreshList();
                    refreshPlaybackModes(Audio174868.this);
                    if(isPlayingExpandedPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshDisabled();
                }
                // Stops the spinner even if the manager had no current playlist to hand over.
                stopRefreshSpinner();
            }
            else if("com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.E.L.I.lab.dev3939.andapps066.Audio174868.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name. Only an expansion error changes the
                // UI, by stopping the spinner.
                String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshDisabled();
        }
    }

    // Handler for audio service intents
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles player broadcasts; every one is ignored while the service plays a different
         * playlist, so another screen's playback does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isPlayingPlaylist())
            {
                // If we're not playing the expanded playlist, ignore the broadcast entirely.
                return;
            }

            if("com.E.L.I.lab.dev3939.andapps066.broadcast.STATE_CHANGED".equals(action))
            {
                String value = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);

                // Maps the new state to the controls: Preparing shows the title and pause button
                // at position zero, Stopped resets and blanks the title, Playing runs a full
                // refresh, Paused shows play and blinks the time; rows redraw after each state
                // change.
                switch(AudioService.PlaybackState.valueOf(value))
                {
                    case Preparing:
                        if(audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if(seekbar != null) seekbar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar(Audio174868.this);
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows the no_track text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        isPlayable();
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking(Audio174868.this);
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else if("com.E.L.I.lab.dev3939.andapps066.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts move the seekbar and label directly; with no seekbar cached
                // nothing is shown until the next refresh.
                if(seekbar != null)
                {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.extra.SEEK_POSITION", 0);
                    seekbar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else
                {
                    isSeekbarReady();
                }
            }
            else if("com.E.L.I.lab.dev3939.andapps066.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isTextUpdateEnabled();
                String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, a new text is blanked unless the
                // title shows no_track. Example: stopped with "Song" shown, an incoming "Song"
                // yields ""; stopped with no_track shown, the incoming text is displayed.
                if(text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTitleText(text);
            }
            else if("com.E.L.I.lab.dev3939.andapps066.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.E.L.I.lab.dev3939.andapps066.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; the Stopped and Preparing paths or the next
                // refresh replace them again.
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.ERROR_MESSAGE");
                if(message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

    // Brings the cache status of the playlist items in line with the player and the cached files
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads; it has to be assigned before
         * execute.
         */
        Audio174868 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set whenever a cache entry is changed, so onPostExecute redraws the rows only when
            // something changed.
            boolean result = false;

            if(activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if(activity.audioService != null)
                {
                    // Determine whether we're playing the expanded playlist or not and then grab
                    // either nothing or the current item in the service.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item makes isCurrentItem
                    // false for every row, so no row is marked as playing.
                    AudioItem serviceItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled before each row, so onStop's cancel stops the
                    // scan early.
                    int n = activity.playlist.size();
                    for(int index = 0; index < n && !isCancelled(); ++index)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem != null)
                        {
                            String uriString = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(serviceItem);

                            // Only uris the cache service tracks are checked; rows without a cache
                            // entry can still receive a playing status below.
                            if(activity.audioCacheService.isTracked(uriString))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

                                // A row flagged as cached whose file is gone, or cache is
                                // disabled, loses the flag; a DOWNLOADED row without the flag gets
                                // it when the file exists, otherwise it drops back to NONE.
                                if(cacheItem.cached)
                                {
                                    // Item is cached, see if the file is there
                                    boolean found = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if(!found)
                                    {
                                        activity.audioCacheService.setItemFlag(uriString, false);
                                        result = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean found = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if(found)
                                    {
                                        activity.audioCacheService.setItemFlag(uriString, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Make sure the status matches whether the item is playing or not
                                CacheItem.CacheState currentStatus = cacheItem.state;
                                // A QUEUED row starts downloading when the network allows it, and
                                // a row still marked PLAYING or STREAMING that is no longer the
                                // service's current track becomes STOPPED.
                                if(downloadAllowed && currentStatus == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if((currentStatus == CacheItem.CacheState.PLAYING || currentStatus == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrentItem))
                                {
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while it plays,
                            // or PAUSED while paused; other states leave it unchanged.
                            if(isPlaying && isCurrentItem)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // The service is not running; reset the status of each cached file
                    int n = activity.playlist.size();
                    // With no player service there is no current track, so only the file-presence
                    // checks run.
                    for(int index = 0; index < n && !isCancelled(); ++index)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem != null)
                        {
                            String uriString = audioItem.uri;
                            if(activity.audioCacheService.isTracked(uriString))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

                                if(cacheItem.cached)
                                {
                                    boolean found = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if(!found)
                                    {
                                        activity.audioCacheService.setItemFlag(uriString, false);
                                        result = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean found = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if(found)
                                    {
                                        activity.audioCacheService.setItemFlag(uriString, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // onPostExecute runs on the main thread, so redrawing the adapter here is allowed; a
            // cancelled task or an unchanged cache skips it.
            Boolean updated = (Boolean) result;
            if(!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
