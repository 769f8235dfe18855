/*
 * Shows a playlist of audio tracks in a scrolling list with a control bar, and drives playback
 * through a bound AudioService. onCreate either builds the playlist at once from resource arrays
 * or asks Audio174697_PlaylistManager to load or expand a saved JSON copy. onStart binds the
 * player service and registers three local broadcast receivers, and onStop undoes both. While the
 * activity is started, the service connection, those receivers and the click handlers keep the
 * shared `playlist` and `audioService` fields and the seek bar, title and play/pause buttons in
 * step. Most UI updates only run when the service holds this activity's playlist. Row context
 * menus lead to track info, caching, sharing and a set-as-sound path that parks its request in
 * pendingSoundType/pendingSoundPosition while settings and storage permissions are asked for.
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
 * Acts as the list adapter's click and context-menu listener as well as the control bar's click
 * listener, so row taps, long-presses and button presses all end up in this class.
 */
public class Audio174697 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
   /**
    * -1 means no label chosen yet; onCreate swaps it for LabelUtils' default, and the share
    * actions use that label's text when there is nothing better to share.
    */
   int labelId = -1;

   protected RecyclerView recyclerView;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Created in onCreate and used by onStart and onStop to register and unregister the receivers
    * below, so their broadcasts stay inside this process.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Null whenever the receiver is not registered: onStart only creates and registers a receiver
    * when its field is null, and onStop unregisters it and nulls the field, so each registration
    * is paired with one unregistration.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * The list this activity shows. It can be replaced by the service's own copy in
    * onServiceConnected, or by the manager's result in PlaylistManagerReceiver, so other code must
    * not hold onto an old reference.
    */
   private Playlist playlist;
   /**
    * True when the track resources need expanding by the playlist manager. It chooses between
    * loading the saved JSON file and building the list inline, and it is kept in the saved
    * instance state.
    */
   private boolean playlistExpandable;
   /**
    * Set when the framework asks to retain a non-configuration instance, and cleared again in
    * onPause.
    */
   private boolean retainedInstance;
   /**
    * Track index from the launch intent's AutoPlayTrack extra, -1 when there is none. It is used
    * once, when both the service and the playlist are present, and then reset to -1 so it does not
    * replay.
    */
   private int autoPlayTrack = -1;
   /**
    * When true and no explicit track is requested, the first track is played as soon as service
    * and playlist both exist; onCreate starts it at false.
    */
   private boolean autoPlayPending;
   /**
    * Records a request to show the refresh spinner made before the refresh menu item existed;
    * onCreateOptionsMenu reads it once the item has been created.
    */
   private boolean progressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh entry; true whenever the playlist is
    * expandable.
    */
   private boolean needRefreshAction;

   /**
    * ARGB tint defaults with alpha 0xdf over white, used until applyToolbarColors replaces them
    * with theme or toolbar-swatch colors.
    */
   private int activeIconColor = 0xdfffffff;
   private int inactiveIconColor = 0xdfffffff;
   protected LinearLayoutManager layoutManager;

   /**
    * Last text passed to setTrackTitle, even when no title view was found; it is saved in the
    * instance state so the bar title survives recreation.
    */
   private String statusText;
   private int toolbarColor;

   /**
    * serviceBound is true from onServiceConnected until disconnect or onStop. bindingStarted is
    * true from the bindService call until onStop unbinds, which stops onStart from binding twice
    * while a connection is still pending.
    */
   private boolean serviceBound = false;
   private boolean bindingStarted = false;

   /**
    * Set by cacheConnection; pendingInfo is dropped when the cache service disconnects.
    */
   private boolean cacheBound;
   private TrackInfoLoader pendingInfo;
   /**
    * Background reconciliation of cache records; onStop cancels it so it cannot touch the list
    * after the activity stops.
    */
   private CacheSyncTask prefetchTask;
   /**
    * Switches for which entries onCreateItemContextMenu offers and which actions
    * onContextItemSelected accepts.
    */
   private boolean shareAllowed = true;
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareIconShown = true;

   // sound type and list position waiting for a permission
   private int pendingSoundType = -1;
   /**
    * -1 in both means no request is parked. tryAssignRingtone and requestWriteSettingsPermission
    * set the two fields together, and denial, cancel or completion clears them together.
    */
   private int pendingSoundPosition = -1;

   /**
    * True while dialog 2 (track info) should be showing. Its OK and cancel handlers clear it, and
    * it is restored from state so the dialog content can be rebuilt after rotation.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   /**
    * Scroll offset of the track-info description. It is captured in onSaveInstanceState and
    * applied again by onPrepareDialog after the view has laid out.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo* strings are the content of dialog 2, filled by fillTrackInfo and the fetch
    * callbacks and read by onPrepareDialog.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose details are being fetched for dialog 3. A non-null value means a fetch is in
    * progress; it is parcelled into the saved state so onCreate can tell that a fetch was cut
    * short.
    */
   AudioItem pendingTrackItem;
   /**
    * Background fetch started by dialog 3; it is cancelled when the progress dialog is cancelled
    * or the activity is destroyed.
    */
   AsyncTask<?, ?, ?> pendingTask;

   /**
    * Holds the value the stream metadata task passes to onError for codes -1 and -3. hasNewHtml
    * compares a stream URI with it, and a match makes dialog 3 skip the fetch and show empty
    * metadata at once.
    */
   volatile String lastBadHtml;

   /**
    * Shared across instances and consulted only by isParentReachable.
    */
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

   private static boolean defaultEnabled = true;

   /**
    * A single Toast reused by showToast, so quick mode toggles replace the text on screen instead
    * of queueing one toast after another.
    */
   private Toast toast = null;

   /**
    * Bound to the thread that builds the activity; fetch callbacks post through it to switch
    * dialogs on that thread.
    */
   private final Handler handler = new Handler();
   private boolean blinkVisible = false;
   /**
    * Display rotation read once in onCreate; it stays -1 if no default display is returned.
    */
   private int displayRotation = -1;

   /**
    * Player type re-read from PodcastPreferences on each onStart.
    */
   private PlayerType streamMode = PlayerType.STREAM;

   /**
    * Null when the refresh entry was removed or the menu is not built yet;
    * show/hideRefreshIndicator check it before expanding or collapsing the action view.
    */
   private MenuItem refreshMenuItem;

   /**
    * This is how the activity communicates with the service.
    */
   private AudioService audioService;
   /**
    * Set by cacheConnection. While it is null, cache actions fall back to starting
    * AudioCacheService with an action intent instead of calling it directly.
    */
   private AudioCacheService cacheService;

   @Override
   public void onClick(View v) {
      if(v != null) {
         int id = v.getId();
         if(id == R.id.play) {
            if(audioService != null) {
               // The service is handed this playlist first, so the PLAY intent's TRACK_INDEX
               // refers to this list; the index is the playlist's current index, or 0 when there
               // is no playlist.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               // An explicit intent built from the service's own action string and class;
               // startService delivers the command even though the activity is also bound.
               Intent intent = new Intent(audioService.getPlayAction(), null, Audio174697.this, audioService.getClass());
               intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
               startService(intent);
               buildEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Audio", "Play", "Audio174697");
            }
         }
         else if(id == R.id.pause) {
            if(audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, Audio174697.this, audioService.getClass());
               startService(intent);
            }
         }
         else if(id == R.id.stop) {
            if(audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, Audio174697.this, audioService.getClass());
               startService(intent);
            }
         }
         else if(id == R.id.prev) {
            // When the service holds this same playlist, the service skips back. Otherwise only
            // the local current index moves and the list is redrawn so the highlighted row follows
            // it; with no playlist a toast is shown.
            if(isServicePlayingPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, Audio174697.this, audioService.getClass());
               startService(intent);
            }
            else if(playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(Audio174697.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if(id == R.id.next) {
            // Same three-way choice as previous. The local advance is tagged MANUAL so the
            // playlist can tell it apart from an automatic end-of-track advance.
            if(isServicePlayingPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, Audio174697.this, audioService.getClass());
               startService(intent);
            }
            else if(playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(Audio174697.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if(id == R.id.indicator_shuffle) {
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other stored mode
            // becomes SEQUENTIAL. The toast text is passed along so setShuffleMode shows it after
            // persisting.
            Playlist.PlaylistMode mode = getShuffleMode();
            if(mode == Playlist.PlaylistMode.SEQUENTIAL) {
               setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if(id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step is saved to
            // preferences and confirmed with a toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode) {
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

   @Override
   public void onCreate(Bundle inState) {
      // super.onCreate runs first, so the layout is expected to be in place when the view lookups
      // below run.
      super.onCreate(inState);

      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio174697_activity_title);
      // The music control bar lives in a ViewStub. Inflating with NO_ID keeps the inflated root's
      // own id, which onToolbarSwatchReady later finds as R.id.music_controls.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if(inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }
      // The control buttons come from the stub's layout, so they can only be looked up after
      // inflate(); each listener is attached only when its view exists.
      if(playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if(playButton != null) {
         playButton.setOnClickListener(this);
      }
      if(pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // The list view is required: there is no null check here, unlike the optional control
      // buttons.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if(labelId == -1) {
         labelId = LabelUtils.getDefaultLabelId(this);
      }

      // True when a track-info fetch was in progress at save time; together with showingTrackInfo
      // it changes the maximum age used below.
      boolean gettingTrackInfo = false;
      if(inState != null) {
         showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
         lastBadHtml = inState.getString("LastBad7Html");
         pendingTrackItem = inState.getParcelable("GettingTrackInfo");
         if(pendingTrackItem != null) {
            gettingTrackInfo = true;
         }
         trackInfoTitle = inState.getString("TrackInfoTitle");
         trackInfoAlbum = inState.getString("TrackInfoAlbum");
         trackInfoArtist = inState.getString("TrackInfoArtist");
         trackInfoYear = inState.getString("TrackInfoYear");
         trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
         trackInfoDescription = inState.getString("TrackInfoDescription");
         trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

         // The saved bar title is applied again straight away so the bar does not flash the
         // placeholder while the service reconnects.
         statusText = inState.getString("StatusText");
         if(statusText != null) {
            setTrackTitle(statusText);
         }
         progressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = inState.getBoolean("NeedRefreshAction");
         playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if(intent != null) {
         // The auto-play index is read on every creation, so a recreated activity whose intent
         // still carries the extra will ask to play that track again.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;
      // If the manager is not already loading, this activity starts the work itself. Otherwise it
      // waits for the manager's broadcast and only recomputes the expandable flag on a fresh
      // start, since restored state already carries it.
      if(Audio174697_PlaylistManager.isLoading(this) == false) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio174697_track_types, R.array.Audio174697_track_files);
         if(playlistExpandable) {
            needRefreshAction = true;
            // 86400000 ms is 24 × 60 × 60 × 1000, one day; the value is passed as
            // MAX_AGE_MILLISECS to the manager's load request.
            long maxAge = 86400000;
            // When a track-info dialog was showing or being fetched, 0 is passed as the maximum
            // age instead of one day.
            if(showingTrackInfo || gettingTrackInfo) {
               maxAge = 0;
            }
            loadPlaylist(maxAge);
         }
         else {
            // Non-expandable case: the list is built synchronously from the four parallel resource
            // arrays, tagged with the saved shuffle and repeat modes and this class name, then
            // shown at once.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Audio174697/playlist_613904_57219_174697";
            Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio174697_track_files, R.array.Audio174697_track_titles, R.array.Audio174697_track_descriptions, R.array.Audio174697_track_types);
            tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            tracksBuilder.playlistMode = getShuffleMode();
            tracksBuilder.repeatMode = getRepeatMode();
            tracksBuilder.ownerClassName = getClass().getName();
            playlist = tracksBuilder.build();
            refreshPlaylistView();
         }
      }
      else {
         if(inState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio174697_track_types, R.array.Audio174697_track_files);
            needRefreshAction = playlistExpandable;
         }
         // A load that is still in flight and already expanding gets its spinner shown; if the
         // menu does not exist yet, the request is remembered in progressWhenReady.
         if(Audio174697_PlaylistManager.isExpanding(this)) {
            showRefreshIndicator();
         }
      }

      // While this activity is in front, the hardware volume keys adjust the music stream instead
      // of the ringer.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadBanner(this, layout);

      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if(display != null) {
         displayRotation = display.getRotation();
      }

      // -1 means no toolbar swatch text color is known yet, so applyToolbarColors takes the tint
      // from the toolbar theme.
      applyToolbarColors(-1);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
      // screen. If permission is now granted and a request is parked, the set-as-sound flow
      // resumes with the next step (storage permission); otherwise the parked request is dropped.
      if(requestCode == 50) {
         if(canWriteSettings()) {
            if(pendingSoundType != -1 && pendingSoundPosition != -1) {
               tryAssignRingtone(pendingSoundType, pendingSoundPosition);
            }
         }
         else {
            pendingSoundType = -1;
            pendingSoundPosition = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Id 2 is the track-info dialog and id 3 the indeterminate "getting info" dialog.
      // onPrepareDialog fills 2 and starts the fetch for 3.
      switch(id) {
         // Track Info
         case 2:
            // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
            // dialog's child views.
            trackInfoView = LayoutInflater.from(this)
                     .inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // Both OK and cancel clear the flag, so a later configuration change does not
                     // bring the dialog back.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();

         // Getting track info
         case 3: {
            ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling the progress dialog stops the fetch and forgets the item.
                  // removeDialog discards the dialog so the next showDialog(3) builds it again and
                  // onPrepareDialog starts a new fetch.
                  if(pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingTrackItem = null;
                     Audio174697.this.removeDialog(3);
                  }
               }
            });
            return dlg;
         }
         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Five optional sections (artist, album, year, stream stats, description) each show or hide
      // their heading, divider and text together, depending on whether the matching field is
      // non-empty. The title falls back to the "no title" string when it is empty.
      if(id == 2) {
         if(showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(title != null) {
               title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if(text != null) {
                  text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if(line != null) {
                  line.setVisibility(View.GONE);
               }
               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if(text != null) {
                  text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if(line != null) {
                  line.setVisibility(View.GONE);
               }
               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if(text != null) {
                  text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if(line != null) {
                  line.setVisibility(View.GONE);
               }
               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if(text != null) {
                  text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if(line != null) {
                  line.setVisibility(View.GONE);
               }
               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if(text != null) {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  // The scroll is posted instead of applied directly, so it runs after the newly
                  // filled text has gone through layout and the saved offset can be reached.
                  final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if(sv != null) {
                     sv.post(new Runnable() {
                        @Override
                        public void run() {
                           sv.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if(line != null) {
                  line.setVisibility(View.GONE);
               }
               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }
         }
      }
      else if(id == 3) {
         // For dialog 3, preparing the dialog is what starts the background fetch; every
         // completion path below removes dialog 3 and shows dialog 2 through the handler.
         final AudioItem item = pendingTrackItem;
         if(item != null) {
            // Live streams get stream metadata instead of file tags. A URI equal to lastBadHtml is
            // not fetched again, and the dialog opens with empty metadata.
            if(item.type.isLiveStream()) {
               if(hasNewHtml(item.uri)) {
                  pendingTrackItem = item;
                  MetadataFetchTask.TrackListener callback = new MetadataFetchTask.TrackListener() {
                     public void onMetadata(final ShoutcastMetadata result) {
                        showTrackInfo(item, result);
                     }

                     public void onError(String html, int code) {
                        // Only error codes -1 and -3 are recorded, so other failures leave the
                        // next attempt for this stream free to fetch.
                        if(code == -1 || code == -3) {
                           lastBadHtml = html;
                        }
                     }
                  };
                  MetadataFetchTask task = new MetadataFetchTask(callback);
                  pendingTask = task;
                  task.execute(new String[] {item.uri});
                  return;
               }
               showTrackInfo(item, ShoutcastMetadata.empty());
               return;
            }
            pendingTrackItem = item;
            // For files and assets the callback receives tags. A null result becomes empty
            // strings, and the item's own title stays unless a non-empty tag title arrives.
            TrackInfoCallback callback = new TrackInfoCallback() {
               public void onTrackInfo(final TrackInfo info) {
                  final String title = info != null ? info.title : "";
                  final String artist = info != null ? info.artist : "";
                  final String album = info != null ? info.album : "";
                  final String year = info != null ? info.year : "";
                  pendingTask = null;
                  pendingTrackItem = null;
                  if(handler != null) {
                     handler.post(new Runnable() {
                        public void run() {
                           removeDialog(3);
                           // Passing null metadata resets the fields to the item's title and
                           // description and clears the stream block before the tag values below
                           // are laid over it.
                           fillTrackInfo(item, null);
                           if(title != null && title.length() > 0) {
                              trackInfoTitle = title;
                           }
                           trackInfoArtist = artist;
                           trackInfoAlbum = album;
                           trackInfoYear = year;
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(2);
                        }
                     });
                  }
               }
            };
            // Assets are opened by path, with the playlist folder in front when it is non-empty:
            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
            if(item.isAsset()) {
               AssetMetadataTask task = new AssetMetadataTask(callback);
               pendingTask = task;
               try {
                  String assetToPlay = item.uri;
                  String folder = playlist.folder;
                  if(folder != null && "".equals(folder) == false) {
                     assetToPlay = folder + "/" + assetToPlay;
                  }
                  AssetFileDescriptor afd = getAssets().openFd(assetToPlay);
                  task.execute(new AssetFileDescriptor[] {afd});
               } catch (IOException e) {
                  e.printStackTrace();
                  pendingTask = null;
                  pendingTrackItem = null;
                  if(handler != null) {
                     handler.post(new Runnable() {
                        public void run() {
                           removeDialog(3);
                           fillTrackInfo(item, ShoutcastMetadata.empty());
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(2);
                        }
                     });
                  }
               }
               return;
            }
            // Anything that is neither live nor an asset goes to CacheDownloadTask with its URI,
            // and the same callback handles the result.
            CacheDownloadTask cacheTask = new CacheDownloadTask(callback);
            pendingTask = cacheTask;
            cacheTask.execute(new String[] {item.uri});
         }
         else {
            // With no parked item, for example after the fetch was cancelled, dialog 3 is removed
            // through a post so the removal happens after the current showDialog call has
            // finished.
            if(handler != null) {
               handler.post(new Runnable() {
                  public void run() {
                     Audio174697.this.removeDialog(3);
                  }
               });
            }
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // With shareIconShown the share entry is pinned to the action bar with its icon; otherwise
      // it is taken out of the menu.
      if(shareIconShown) {
         MenuItem item = menu.findItem(R.id.share);
         if(item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      // The refresh entry is kept only for expandable playlists, and its reference is stored. A
      // spinner requested before the menu existed (progressWhenReady) is shown now.
      if(needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(progressWhenReady) {
            showRefreshIndicator();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Each time the menu opens, the radio item matching the stored shuffle and repeat modes is
      // checked, so the submenus agree with the control-bar icons.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if(item != null) {
         SubMenu submenu = item.getSubMenu();
         if(submenu != null) {
            Playlist.PlaylistMode shuffle = getShuffleMode();
            item = submenu.findItem(shuffle == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                                                                             : R.id.shuffle_mode_on);
            if(item != null) {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if(item != null) {
         SubMenu submenu = item.getSubMenu();
         if(submenu != null) {
            Playlist.RepeatMode repeat = getRepeatMode();
            // OFF, and any mode the switch does not list, checks the "off" item.
            int itemId = R.id.repeat_mode_off;
            switch(repeat) {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
            }
            item = submenu.findItem(itemId);
            if(item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onDestroy() {
      // The fetch is cancelled first so its callback cannot post dialog changes into a destroyed
      // activity; the service reference is then dropped.
      if(pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingTrackItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Items not marked handled fall through to the base class's menu handling at the end.
      boolean handled = false;
      switch(item.getItemId()) {
         case R.id.repeat_mode_off:
            // The repeat entries act only when a playlist exists; without one they are left to the
            // base class.
            if(playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.repeat_mode_single:
            if(playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if(playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         // Refresh saves the scroll position and current track first, then asks the manager to
         // expand the playlist again. The spinner stays until PLAYLIST_EXPANDED or an
         // ERROR_EXPANDING broadcast.
         case R.id.refresh:
            savePlaybackState();
            startPlaylistExpand();
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio174697");
            handled = true;
            break;
         case R.id.share:
            {
               // Share text comes from the first source that has content: the prepared service's
               // now-playing text (skipping the no-track placeholder) followed by the URI for
               // remote items, then the local current item, then the label name.
               String shareText = "";
               if(audioService != null && audioService.isPrepared()) {
                  String title = audioService.getNowPlayingText();
                  if(title != null && title.length() > 0
                     && title.equals(getString(R.string.no_track)) == false) {
                     shareText = getString(R.string.listening_to, title);
                  }
                  AudioItem currentItem = audioService.getCurrentItem();
                  if(currentItem != null && currentItem.isRemote()) {
                     if(shareText.length() > 0) {
                        shareText += " ";
                     }
                     shareText += currentItem.uri;
                  }
               }
               else if(playlist != null && playlist.getCurrentIndex() != -1) {
                  shareText = buildNowPlayingText(playlist.getCurrentItem());
               }
               if(shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, LabelUtils.getLabel(this,
                                                                 labelId));
               }
               Intent intent = new Intent(Intent.ACTION_SEND);
               intent.setType("text/plain");
               intent.putExtra(Intent.EXTRA_TEXT, shareText);
               startActivity(intent);
               handled = true;
            }
            break;
         case R.id.stop:
            if(audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
      }
      if(handled == false) {
         if(super.onOptionsItemSelected(item)) {
            return true;
         }
         return false;
      }
      return true;
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // Context items carry the playlist position as their item id and choose the action by group
      // id; the ids match those used in onCreateItemContextMenu.
      int index = item.getItemId();
      if(index != -1) {
         int groupId = item.getGroupId();
         switch(groupId) {
            // Track info parks the item and shows dialog 3; the fetch itself starts in
            // onPrepareDialog.
            case 6:   // track info
               if(playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if(audioItem != null) {
                     audioItem.type.isLiveStream();
                     pendingTrackItem = audioItem;
                     showDialog(3);
                  }
               }
               break;
            // Ringtone assignment needs write-settings access first and storage access second. The
            // method returns true even while it waits for either permission.
            case 1:   // set ringtone
               if(ringtoneAllowed) {
                  if(canWriteSettings()) {
                     tryAssignRingtone(1, index);
                  }
                  else {
                     requestWriteSettingsPermission(1, index);
                  }
                  return true;
               }
               break;
            case 16:   // pause
               // Pause only acts when the long-pressed row is the current track of the same
               // playlist the service holds; it also zeroes the start position and turns off
               // resume.
               if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                  if(playlist.isCurrentIndex(index)) {
                     audioService.startPosition = 0;
                     audioService.setResumePlayback(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                     return true;
                  }
               }
               break;
            case 17:   // stop
               if(audioService != null && playlist != null) {
                  if(playlist.isSameAs(audioService.getPlaylist())) {
                     if(playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                     }
                  }
               }
               break;
            // For the current track the service seeks to 0 and the cached progress is cleared. For
            // other tracks only the cached progress is cleared, and only when the cache service is
            // bound. A redraw then shows the cleared progress.
            case 18:   // reset playback position
               int cacheRefresh = 0;
               if(audioService != null && playlist != null) {
                  if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                     audioService.startPosition = 0;
                     audioService.setResumePlayback(false);
                     audioService.seekTo(0);
                     if(cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                     }
                     cacheRefresh = 1;
                  }
                  else if(cacheService != null) {
                     cacheService.setProgress2(playlist.getUri(index), 0);
                     cacheRefresh = 1;
                  }
               }
               if(cacheRefresh != 0) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
               break;
            // Play and cache applies only to downloadable, non-live items. A PLAY intent for this
            // track is wrapped in a PendingIntent that the cache service fires after downloading;
            // it carries a second PendingIntent that reloads the saved playlist JSON.
            case 11:   // play and cache
               if(playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if(audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                     // Each PendingIntent takes a fresh request code from RequestCodes.next(), so
                     // intents that differ only in extras are not merged into one PendingIntent by
                     // the system.
                     int autoPlayRequestCode = RequestCodes.next();
                     Playlist targetPlaylist = playlist;
                     String title = audioItem.title;
                     Intent onDownloadSuccessIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.audio.action.PLAY", null, this, AudioService.class);
                     onDownloadSuccessIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", index);
                     onDownloadSuccessIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
                     if(targetPlaylist != null) {
                        onDownloadSuccessIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_ID", targetPlaylist.id);
                     }
                     onDownloadSuccessIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_MANAGER_PREFIX", Audio174697_PlaylistManager.getActionPrefix());
                     if(title != null && title.isEmpty() == false) {
                        onDownloadSuccessIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TITLE", title);
                     }
                     Intent playlistRestoreIntent = Audio174697_PlaylistManager.createLoadIntent(this, "Audio174697_playlist.json");
                     onDownloadSuccessIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistRestoreIntent, 0));
                     PendingIntent pi = PendingIntent.getService(this, autoPlayRequestCode, onDownloadSuccessIntent, 0);
                     // A bound cache service is called directly. Otherwise AudioCacheService is
                     // started with a DOWNLOAD action carrying the URI, the autoplay flag and the
                     // PendingIntent to fire when done.
                     if(pi != null) {
                        if(cacheService != null) {
                           cacheService.download(audioItem.uri, false, true, pi);
                        }
                        else {
                           Intent startCacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                           startCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", audioItem.uri);
                           startCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", true);
                           startCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY_INTENT", pi);
                           startService(startCacheIntent);
                        }
                     }
                     else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }

                     buildEventName();
                     getActivityTitleForAnalytics();
                     Analytics.logEvent("Audio", "Play", "Audio174697");
                  }
               }
               break;
            // Caches without playing, using the same bound-or-start fallback as play and cache but
            // with AUTOPLAY false and no PendingIntent.
            case 12:   // download to cache
               if(playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if(audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                     if(cacheService != null) {
                        cacheService.downloadFile(audioItem.uri);
                        return true;
                     }
                     else {
                        Intent startCacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                        startCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", audioItem.uri);
                        startCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.AUTOPLAY", false);
                        startService(startCacheIntent);
                        return true;
                     }
                  }
               }
               break;
            // Cancelling needs a bound cache service; when there is none the code breaks out and
            // still returns true.
            case 13:   // cancel download
               if(playlist != null && cacheService != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if(audioItem != null) {
                     cacheService.cancelDownload(audioItem.uri);
                     return true;
                  }
               }
               break;
            case 19:   // delete from cache
               if(playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if(audioItem != null) {
                     if(cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                        return true;
                     }
                     else {
                        Intent startCacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.AudioCache.action.DELETE", null,
                                               getApplicationContext(), AudioCacheService.class);
                        startCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.FROM_URI", audioItem.uri);
                        startService(startCacheIntent);
                        return true;
                     }
                  }
               }
               break;
            // Groups 14 and 15 both start playback of the long-pressed row.
            case 15:   // play
            case 14:
               playTrackAt(index);
               buildEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Audio", "Play", "Audio174697");
               return true;
            // Per-row share builds its text from the row's item and falls back to the label name
            // when that text is empty.
            case 4:   // share
               if(shareAllowed) {
                  Intent intent = null;
                  if(playlist != null) {
                     AudioItem audioItem = playlist.getItem(index);
                     if(audioItem != null) {
                        String shareText = buildNowPlayingText(audioItem);
                        if(shareText.length() == 0) {
                           shareText = getString(R.string.listening_to, LabelUtils.getLabel(this,
                                                                          labelId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if(intent != null) {
                     startActivity(intent);
                     return true;
                  }
               }
               break;
            // Alarm (3) and notification (2) follow the ringtone flow. The numbers 1, 2 and 3 also
            // serve as storage-permission request codes, which onRequestPermissionsResult maps
            // back to sound types.
            case 3:
               if(alarmAllowed) {
                  if(canWriteSettings()) {
                     tryAssignRingtone(3, index);
                  }
                  else {
                     requestWriteSettingsPermission(3, index);
                  }
                  return true;
               }
               break;
            case 2:
               if(notificationAllowed) {
                  if(canWriteSettings()) {
                     tryAssignRingtone(2, index);
                  }
                  else {
                     requestWriteSettingsPermission(2, index);
                  }
                  return true;
               }
               break;
            // Unknown groups go to the base class; known groups that only break reach the return
            // true below.
            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // The request code is the parked sound type (tryAssignRingtone passes it), so 1, 2 and 3 map
      // to ringtone, notification and alarm. The parked request is cleared afterwards whether or
      // not permission was granted.
      switch(requestCode) {
         case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingSoundPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingSoundPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingSoundPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingSoundType = -1;
      pendingSoundPosition = -1;
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int contextPosition) {
      // Builds the long-press menu for one row. Each entry uses the row position as its item id
      // and a group id that onContextItemSelected switches on.
      if(playlist != null) {
         if(playlist.isValidIndex(contextPosition)) {
            final AudioItem selItem = playlist.getItem(contextPosition);
            if(selItem != null) {
               menu.setHeaderTitle(selItem.title);
               menu.add(6, contextPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices that report a phone radio; the other sound types
            // depend only on their allow flags.
            if(ringtoneAllowed && isPhoneAvailable()) {
               menu.add(1, contextPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
               menu.add(2, contextPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
               menu.add(3, contextPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
               menu.add(4, contextPosition, 0, R.string.audio_context_menu_share);
            }
         }
      }
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Saves scroll position and current track every time the activity leaves the foreground.
      savePlaybackState();
      retainedInstance = false;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // When the activity comes back from being stopped, an expandable list is refreshed: an
      // EXPANDED status triggers a new expansion and a SAVED one a reload with a one-day maximum
      // age.
      if(playlistExpandable) {
         AdLoader.reset();
         PlaylistStatus status = Audio174697_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            startPlaylistExpand();
         }
         else if(status == PlaylistStatus.SAVED) {
            long maxAge = 86400000;
            loadPlaylist(maxAge);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle inState) {
      super.onRestoreInstanceState(inState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // These keys must match the reads in onCreate exactly, or the restored values silently come
      // back as null, false or 0.
      if(pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read live from the open dialog, so the value saved reflects the
      // user's latest scrolling.
      if(showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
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
      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainedInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onStart() {
      super.onStart();

      // Binds only when neither bound nor already binding. BIND_AUTO_CREATE creates the service if
      // needed, and the result arrives in playerConnection.
      streamMode = PodcastPreferences.getPlayerType(this);
      Intent serviceIntent;
      if(serviceBound == false && bindingStarted == false) {
         bindingStarted = true;
         serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps066.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      if(audioServiceReceiver == null) {
         // Playback state, now-playing text, position, track change and error broadcasts from the
         // service go to AudioServiceReceiver.
         IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.broadcast.STATE_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.POSITION_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.TRACK_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps066.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if(audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if(ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if(ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if(playlistReceiver == null) {
         // Load, not-loaded, saved, expanded and error broadcasts from this activity's playlist
         // manager go to PlaylistManagerReceiver.
         IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps066.Audio174697.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174697.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps066.Audio174697.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if(playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Run once before the service connects, this shows the idle bar (disabled seek bar, zero
      // times, placeholder title).
      updatePlayerUi();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // Saves the playlist only when the manager is not busy, so a save does not overlap a load or
      // expansion still in progress.
      if(playlistExpandable && Audio174697_PlaylistManager.isBusy(this) == false) {
         savePlaylist();
      }

      if(prefetchTask != null) {
         prefetchTask.cancel(true);
         prefetchTask = null;
      }

      // Unbinding clears both flags so the next onStart binds again from scratch.
      if(bindingStarted) {
         unbindService(playerConnection);
         serviceBound = false;
         bindingStarted = false;
      }
      if(audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if(ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if(playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Cleared views are looked up again on next use; a null titleView also tells updatePlayerUi
      // to refresh the title from the service.
      titleView = null;
      seekBar = null;

      hideRefreshIndicator();
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int titleBarTextColor) {
      // -1 means no swatch color was extracted; the control bar background then keeps its layout
      // color.
      if(swatchColor != -1) {
         toolbarColor = swatchColor;
         LinearLayout mc = (LinearLayout)findViewById(R.id.music_controls);
         if(mc != null) {
            mc.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColors(titleBarTextColor);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio174697_activity_title);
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
      return Audio174697.activityHelper.isParentReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onItemClick(int position) {
      // Negative positions, such as the -1 a list reports when a row has no adapter position, are
      // ignored.
      if(position < 0) {
         return;
      }
      playTrackAt(position);
      buildEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Play", "Audio174697");
   }

   /**
    * Returns "audio_event": the category lower-cased plus a suffix.
    */
   private static String buildEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   private void playTrackAt(int index) {
      // Moves the local cursor first, so the list shows the new current row even if no service is
      // bound yet.
      if(playlist != null) {
         playlist.setCurrentIndex(index);
      }
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      // The play command needs both a row item and a service. The service gets this playlist with
      // a zero start position and resume turned off, so the track starts from the beginning.
      if(item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setResumePlayback(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.E.L.I.lab.dev3939.andapps066.extra.TRACK_INDEX", index);
         startService(intent);
         // Nulling titleView makes updatePlayerUi take the title from the service instead of
         // keeping the old one.
         titleView = null;
         // When not bound, the play intent itself is used to bind; otherwise the bar is refreshed
         // at once.
         if(serviceBound == false) {
            bindingStarted = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updatePlayerUi();
         }
      }
   }

   /**
    * Expands the refresh item's action view. If the menu does not exist yet, the request is stored
    * so onCreateOptionsMenu can apply it.
    */
   private void showRefreshIndicator() {
      if(refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      }
      else {
         progressWhenReady = true;
      }
   }

   private void hideRefreshIndicator() {
      if(refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   /**
    * The active tint comes from the argument, or from the toolbar theme's text color when the
    * argument is -1; the inactive tint is the theme's secondary color derived from it. Play,
    * pause, skip and the time texts get the active tint, and shuffle and repeat start inactive.
    */
   private void applyToolbarColors(int titleBarTextColor) {
      if(titleBarTextColor == -1) {
         int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
         if(themeResId != 0) {
            activeIconColor = ThemeAttributes.getTextColor(ThemeAttributes.createThemedContext(this, themeResId));
         }
      }
      else {
         activeIconColor = titleBarTextColor;
      }
      inactiveIconColor = activeIconColor;
      int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
      if(themeResId != 0) {
         inactiveIconColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.createThemedContext(this, themeResId), activeIconColor);
      }
      ImageView iv = (ImageView)findViewById(R.id.play);
      if(iv != null) {
         iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)findViewById(R.id.pause);
      if(iv != null) {
         iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
      }
      TextView tv = (TextView)findViewById(R.id.track_title);
      if(tv != null) {
         tv.setTextColor(activeIconColor);
      }
      tv = (TextView)findViewById(R.id.time_current);
      if(tv != null) {
         tv.setTextColor(activeIconColor);
      }
      iv = (ImageView)findViewById(R.id.prev);
      if(iv != null) {
         iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)findViewById(R.id.next);
      if(iv != null) {
         iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)findViewById(R.id.indicator_shuffle);
      if(iv != null) {
         iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)findViewById(R.id.indicator_repeat);
      if(iv != null) {
         iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }
      tv = (TextView)findViewById(R.id.time_total);
      if(tv != null) {
         tv.setTextColor(activeIconColor);
      }
   }

   private void updatePlayPauseButtons(boolean playing) {
      // The pause button shows only when the service is playing and holds this playlist. If the
      // service plays a different list, this bar shows play.
      boolean connected = playing && isServicePlayingPlaylist();

      if(playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if(playButton != null) {
         if(connected) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if(pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(pauseButton != null) {
         if(connected) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private boolean isServicePlayingPlaylist() {
      // Compares playlist identity only, so it is true for a paused or stopped service that still
      // holds this list.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   private void updatePlayerUi() {
      // The bar is rebuilt from the service only when it holds this playlist; otherwise everything
      // is zeroed and disabled.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if(seekBar != null) {
         if(audioService != null && isServicePlayingPlaylist()) {
            seekBar.setEnabled(true);
            if(audioService.isPrepared()) {
               // The seek bar range equals the service duration, so progress values are positions
               // on the same scale.
               seekBar.setMax(audioService.getDuration());
               // The title is taken from the service only when no title view is cached, no status
               // is known, or the placeholder is showing, so text set by broadcasts is kept.
               if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int pos = audioService.getCurrentPosition();
               String text = "";
               // A position of -1 means unknown and shows as 0 progress and "0:00".
               if(pos != -1) {
                  seekBar.setProgress(pos);
                  text = TimeFormatter.format(pos);
               }
               else {
                  seekBar.setProgress(0);
                  text = "0:00";
               }
               setCurrentTimeText(text);
               int duration = audioService.getDuration();
               text = "0:00";
               if(duration != -1) {
                  text = TimeFormatter.format(duration);
               }
               setTotalTimeText(text);
               // Starts the once-a-second progress loop while the service is playing.
               if(audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }
            // The listener is attached again on each refresh. Only user drags seek the service,
            // and only when it still holds this list; the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar sb, int pos, boolean fromUser) {
                  if(fromUser && audioService != null) {
                     if(isServicePlayingPlaylist()) {
                        audioService.seekTo(pos);
                     }
                     setCurrentTimeText(TimeFormatter.format(pos));
                  }
               }
               @Override
               public void onStartTrackingTouch(SeekBar sb) {}
               @Override
               public void onStopTrackingTouch(SeekBar sb) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            // The service plays another list, or none: the bar is reset, blinking stops and rows
            // are redrawn so none is marked as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private void resetProgress() {
      if(seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if(seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   private void setShuffleMode(Playlist.PlaylistMode mode, String notificationText) {
      // Sets the mode on the local list and reshuffles it for SHUFFLE.
      if(playlist != null) {
         playlist.playlistMode = mode;
         if(mode == Playlist.PlaylistMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist currentPlaylist = null;
      if(audioService != null) {
         currentPlaylist = audioService.getPlaylist();
      }
      if(currentPlaylist != null) {
         currentPlaylist.playlistMode = mode;
         if(mode == Playlist.PlaylistMode.SHUFFLE) {
            // The service's list is shuffled only when its order differs from the local list. When
            // both fields refer to the same object, already shuffled above, it is not shuffled
            // twice.
            boolean currentMatches = false;
            if(playlist != null) {
               currentMatches = currentPlaylist.hasSameOrder(playlist);
            }
            if(currentMatches == false) {
               currentPlaylist.shuffle();
            }
         }
      }
      updateShuffleIcon(mode);
      // The mode is stored by name under PLAYLIST_MODE; commit writes synchronously, so
      // getShuffleMode sees it straight away.
      SharedPreferences sp = getPrefs();
      if(sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if(notificationText != null && notificationText.length() > 0) {
         showToast(notificationText);
      }
   }


   private void updateShuffleIcon(Playlist.PlaylistMode mode) {
      ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(ib != null) {
         // Only SHUFFLE gets the active tint; every other mode shows the plain icon in the
         // inactive tint.
         switch(mode) {
            case SEQUENTIAL:
               ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               ib.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               ib.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               ib.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void setRepeatMode(Playlist.RepeatMode mode, String notificationText) {
      // The service, the local list, the icon and the stored preference are each updated, so the
      // next getRepeatMode returns the new mode.
      if(audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if(playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIcon(mode);
      SharedPreferences sp = getPrefs();
      if(sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if(notificationText != null && notificationText.length() > 0) {
         showToast(notificationText);
      }
   }

   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
      if(iv != null) {
         // ONE_TRACK uses the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable with
         // the active tint; OFF and any other mode use the inactive tint.
         switch(mode) {
            case OFF:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
               iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void showToast(String text) {
      // Empty or null text shows nothing; otherwise the shared toast is created once and its text
      // replaced.
      if(text != null && text.length() > 0) {
         if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if(toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * The same click listener handles both OK and Cancel and tells them apart by the button code it
    * receives.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // The binder exposes the service through serviceRef; its get() result becomes
         // audioService, which every other method checks for null.
         AudioBinder binder = (AudioBinder)service;
         audioService = (AudioService)binder.serviceRef.get();
         serviceBound = true;
         updatePlayerUi();

         // A service already paused on this list starts the time-text blink straight away.
         if(audioService != null && isServicePlayingPlaylist()) {
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
               if(blinker != null) {
                  blinker.start();
               }
            }
         }

         // Adopts the service's playlist when it is the same list, so both share one object and
         // one cursor. If the service holds nothing, it is handed this one; a different non-empty
         // list is left alone.
         if(playlist != null && audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if(currentPlaylist != null && currentPlaylist.size() != 0) {
               // if the service already holds this playlist, adopt its copy and update the list adapter
               if(playlist.isSameAs(currentPlaylist)) {
                  playlist = currentPlaylist;
                  audioService.startPosition = 0;
                  audioService.setResumePlayback(false);

                  AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(currentPlaylist);
                  }
               }
            }
            else {
               // service doesn't have a playlist, let's send it a copy of ours
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setResumePlayback(false);
            }
            // An explicit auto-play track wins over the pending first-track request, and both are
            // consumed here.
            if(autoPlayTrack >= 0) {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if(autoPlayPending) {
               playTrackAt(0);
               autoPlayPending = false;
            }
         }
         // Icons are refreshed from the stored modes after a service connects, which can change
         // the playlist reference.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the bound flag is cleared here; the service reference stays until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         AudioBinder binder = (AudioBinder)service;
         cacheService = (AudioCacheService)binder.serviceRef.get();
         cacheBound = true;
         // After connecting, the cache service is switched to the shared cache file and the
         // activity-specific file is merged into it.
         cacheService.switchCache("audio_cache.dat");
         cacheService.mergeAndDelete("Audio174697_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         pendingInfo = null;
      }
   };

   /**
    * Each tick toggles the current-time text between visible and invisible, giving the paused
    * blink; resetBlink stops it and leaves the text visible.
    */
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public void run() {
         if(currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Reposts itself every 1000 ms while the service plays; the loop ends once playback stops or
    * the service reference is gone.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if(audioService != null) {
            if(seekBar != null) {
               int pos = audioService.getCurrentPosition();
               if(pos != -1) {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.format(pos));
               }
               else {
                  seekBar.setProgress(pos);
                  setCurrentTimeText("0:00");
               }
               if(audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   private void resetBlink() {
      if(blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void setCurrentTimeText(String text) {
      // The time views are looked up lazily and cached, so these setters work after onStop has
      // cleared other views.
      if(currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if(currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private void setTrackTitle(String text) {
      // statusText is updated even when no title view can be found, so state saving and the
      // placeholder checks still see the latest text.
      statusText = text;
      if(titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if(titleView != null) {
         titleView.setText(text);
      }
   }

   private void setTotalTimeText(String text) {
      if(totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if(totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   private boolean hasNewHtml(String pageToLoad) {
      // True only for a non-null URI that differs from the last failed one; a null URI gives
      // false.
      if(pageToLoad != null) {
         if(pageToLoad.equals(lastBadHtml) == false) {
            return true;
         }
      }
      return false;
   }

   private boolean isCachedFileAvailable(String fileName) {
      // Needs a bound cache service and a non-empty file name, and then checks that the file
      // exists at the service's cache path.
      return cacheService != null && fileName != null && fileName.length() > 0
               && new File(cacheService.getCachePath(fileName)).exists();
   }

   private String buildNowPlayingText(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            // comma separated details in parentheses after the title
            String details = "";
            // Artist, album and year are joined in that order and skip empty parts: title "Song",
            // artist "Band", empty album and year "1999" give "Song (Band, 1999)".
            if(item.artist != null && item.artist.length() > 0) {
               details = item.artist;
            }
            if(item.album != null && item.album.length() > 0) {
               details = details.length() > 0 ? details + ", " + item.album : item.album;
            }
            if(item.year != null && item.year.length() > 0) {
               details = details.length() > 0 ? details + ", " + item.year : item.year;
            }
            if(details.length() > 0) {
               title = title + " (" + details + ")";
            }
            // Remote items get a space and their URI after the title; untitled items fall back to
            // the bare URI, and the result is wrapped in the listening_to string.
            text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         }
         else if(item.uri != null && item.uri.length() > 0) {
            text = item.uri;
         }
      }
      return getString(R.string.listening_to, text);
   }

   private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
      String shoutcast;
      // Metadata counts as present when it is non-null and not the object
      // ShoutcastMetadata.empty() returns. The stream's song title then goes under the item title
      // after a blank line, and the stats block lists status, listeners, peak, maximum and bitrate
      // on separate lines.
      if(metadata != null && metadata != ShoutcastMetadata.empty()) {
         String lf = System.getProperty("line.separator");
         trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lf + lf + metadata.getSongTitle()
                                                             : item.title;
         shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf
                  + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lf
                  + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lf
                  + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lf
                  + getString(R.string.metadata_bitrate, metadata.bitrate);
      }
      else {
         trackInfoTitle = item.title;
         shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      // Tag fields are blanked so values from a previous item do not show; the tag callback fills
      // them in afterwards.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
      // The pending fields are cleared at once, and the dialog swap is posted so it runs on the
      // handler's thread.
      pendingTask = null;
      pendingTrackItem = null;
      if(handler != null) {
         handler.post(new Runnable() {
            public void run() {
               Audio174697.this.removeDialog(3);
               fillTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               Audio174697.this.showDialog(2);
               hasNewHtml(item.uri);
            }
         });
      }
   }

   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences sp = getPrefs();
      Playlist.RepeatMode repeatMode = null;
      if(sp != null) {
         // The stored name is parsed with valueOf, and a missing key gives OFF. The playlist, the
         // service and finally OFF are only used when no preferences object is returned.
         String repeatModeStr = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
      }
      if(repeatMode == null) {
         if(playlist != null) {
            repeatMode = playlist.repeatMode;
         }
         else if(audioService != null) {
            repeatMode = audioService.getRepeatMode();
         }
         else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   private Playlist.PlaylistMode getShuffleMode() {
      SharedPreferences sp = getPrefs();
      Playlist.PlaylistMode playlistMode = null;
      if(sp != null) {
         // Same lookup as getRepeatMode, with SEQUENTIAL as the default when the key is missing.
         String playlistModeStr = sp.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
         playlistMode = Playlist.PlaylistMode.valueOf(playlistModeStr);
      }
      if(playlistMode == null) {
         if(playlist != null) {
            playlistMode = playlist.playlistMode;
         }
         else if(audioService != null) {
            playlistMode = audioService.getPlaylistMode();
         }
         else {
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
         }
      }
      return playlistMode;
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174697.PlaylistManager.action.SAVE", null, this, Audio174697_PlaylistManager.class);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174697_playlist.json");
      // The playlist reaches the manager through its static setCurrentPlaylist rather than the
      // intent, so it is set before the SAVE intent is started.
      Audio174697_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void savePlaybackState() {
      if(layoutManager != null) {
         // Stores the first fully visible row as listIndex, using 0 when no row is fully visible
         // (-1). It is saved in activity-private preferences, separate from the file getPrefs
         // opens, and refreshPlaylistView reads it back.
         int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstIndex == -1) {
            firstIndex = 0;
         }
         SharedPreferences sp = getPreferences(0);
         if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstIndex);
               if(playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private void startPlaylistExpand() {
      Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174697.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(), Audio174697_PlaylistManager.class);
      // A template playlist with the stored modes goes to the manager statically, and the resource
      // ids travel as extras. SAVE_AFTER_EXPANDING asks the manager to save the result; the
      // outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.path = "Audio174697/playlist_613904_57219_174697";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.playlistMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      Audio174697_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174697_track_files);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174697_track_titles);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174697_track_descriptions);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174697_track_types);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174697_playlist.json");
      intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshIndicator();
   }

   private void loadPlaylist(long maxAgeMillis) {
      // A too-old or missing saved file is answered with PLAYLIST_NOT_LOADED, which triggers an
      // expansion in PlaylistManagerReceiver; success arrives as PLAYLIST_LOADED.
      Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps066.Audio174697.PlaylistManager.action.LOAD", null, this, Audio174697_PlaylistManager.class);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME", "Audio174697_playlist.json");
      intent.putExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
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
         // Every service broadcast is ignored unless the service holds this activity's playlist,
         // so another list's playback does not change this bar.
         if(isServicePlayingPlaylist() == false) {
            return;
         }
         if("com.E.L.I.lab.dev3939.andapps066.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.STATE");
            intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.extra.PLAYER_TYPE", 0);
            // Preparing shows the title, the pause button and zero progress; Stopped resets
            // progress and blanks a real title; Playing rebuilds the bar; Paused starts blinking.
            // The list is then redrawn so the row state icons follow.
            switch(AudioService.PlaybackState.valueOf(state)) {
               case Preparing:
                  if(audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  resetBlink();
                  if(seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  resetBlink();
                  if(statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  updatePlayerUi();
                  updatePlayPauseButtons(true);
                  resetBlink();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if(blinker != null) {
                     blinker.start();
                  }
                  break;
               default:
                  break;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         if("com.E.L.I.lab.dev3939.andapps066.broadcast.POSITION_CHANGED".equals(action)) {
            if(seekBar != null) {
               // The position extra defaults to 0 when it is missing.
               int pos = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps066.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setCurrentTimeText(TimeFormatter.format(pos));
            }
            return;
         }
         if("com.E.L.I.lab.dev3939.andapps066.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no-track placeholder. Non-empty text is blanked while the
            // service is stopped and the bar is not already showing the placeholder.
            if(text != null && text.length() != 0) {
               if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                  text = "";
               }
            }
            else {
               text = getString(R.string.no_track);
            }
            setTrackTitle(text);
            return;
         }
         if("com.E.L.I.lab.dev3939.andapps066.broadcast.TRACK_CHANGED".equals(action) == false
            && "com.E.L.I.lab.dev3939.andapps066.broadcast.ERROR".equals(action)) {
            // A non-null error message replaces the bar title.
            String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.extra.ERROR_MESSAGE");
            if(message != null) {
               setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Works through every playlist item in the background and fixes cache records so they match the
    * files on disk and the service's playback state. It returns whether anything changed, and
    * onPostExecute redraws the list only in that case.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio174697 activity;

      @Override
      protected Object doInBackground(Object[] params) {
         boolean changed = false;
         if(activity.playlist != null && activity.cacheService != null) {
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();

            if(activity.audioService != null) {
               boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service holds another list, the comparison item is AudioItem.empty(), so
               // no row is treated as the current track.
               AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int playlistLength = activity.playlist.size();
               for(int x = 0; x < playlistLength && isCancelled() == false; x++) {
                  AudioItem audioItem = activity.playlist.getItem(x);
                  if(audioItem != null) {
                     String thisItemUri = audioItem.uri;
                     boolean isCurrentItem = audioItem.isSameAs(currentItem);
                     if(activity.cacheService.isTracked(thisItemUri)) {
                        CacheItem item = activity.cacheService.getItem(thisItemUri);
                        // A row flagged as cached loses the flag if caching is off or its file is
                        // gone. A DOWNLOADED row without the flag gets it when the file exists,
                        // and otherwise drops back to NONE.
                        if(item.cached) {
                           if((cacheEnabled && activity.isCachedFileAvailable(item.fileName)) == false) {
                              activity.cacheService.setItemFlag(thisItemUri, false);
                              changed = true;
                           }
                        }
                        else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                           if(cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                              activity.cacheService.setItemFlag(thisItemUri, true);
                           }
                           else {
                              activity.cacheService.setItemStatus(thisItemUri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState itemCacheState = item.state;
                        // Queued rows start downloading once the network allows it, but only if
                        // they are downloadable and not live.
                        if(downloadAllowed && itemCacheState == CacheItem.CacheState.QUEUED) {
                           if(audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                              activity.cacheService.downloadFile(audioItem.uri);
                           }
                        }
                        else if((itemCacheState == CacheItem.CacheState.PLAYING || itemCacheState == CacheItem.CacheState.STREAMING)
                                 && (isCurrent == false || isCurrentItem == false)) {
                           activity.cacheService.setItemStatus(thisItemUri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current track takes STREAMING, PLAYING or PAUSED straight from the
                     // service.
                     if(isCurrent && isCurrentItem) {
                        if(activity.audioService.isPlaying()) {
                           if(activity.audioService.isStreaming()) {
                              activity.cacheService.setItemStatus(thisItemUri, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              activity.cacheService.setItemStatus(thisItemUri, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        }
                        else if(activity.audioService.isPaused()) {
                           activity.cacheService.setItemStatus(thisItemUri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without a service only the cache flags are checked; rows whose flag already
               // matches the files are skipped with continue and do not count as a change.
               int playlistLength = activity.playlist.size();
               for(int x = 0; x < playlistLength && isCancelled() == false; x++) {
                  AudioItem audioItem = activity.playlist.getItem(x);
                  if(audioItem != null) {
                     String thisItemUri = audioItem.uri;
                     if(activity.cacheService.isTracked(thisItemUri)) {
                        CacheItem item = activity.cacheService.getItem(thisItemUri);
                        if(item.cached) {
                           if(cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                              continue;
                           }
                           activity.cacheService.setItemFlag(thisItemUri, false);
                        }
                        else {
                           if(item.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if(cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                              activity.cacheService.setItemFlag(thisItemUri, true);
                           }
                           else {
                              activity.cacheService.setItemStatus(thisItemUri, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         else if(activity.playlist != null) {
            AudioCacheService service = activity.cacheService;
         }
         return new Boolean(changed);
      }

      @Override
      protected void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // A cancelled task, for example one stopped in onStop, does not redraw.
         if(isCancelled() == false && changed == true) {
            if(activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected void onCancelled() {
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.E.L.I.lab.dev3939.andapps066.Audio174697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Playback is handed over only when the service has no list or holds this same list,
            // so a list the service is playing for someone else is not replaced.
            boolean canPlay = false;
            if(audioService != null) {
               Playlist otherPlaylist = audioService.getPlaylist();
               canPlay = otherPlaylist == null || otherPlaylist.isSameAs(playlist);
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistMode shuffleMode = getShuffleMode();
            Playlist loaded = Audio174697_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               // The loaded list takes the stored modes, is matched to the service's current
               // track, is shown, and is saved back.
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = shuffleMode;
               syncCurrentPlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               savePlaylist();
               if(canPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               updatePlayerUi();

               // Once the list is swapped in, a service paused on it restarts the blink.
               if(audioService != null && isServicePlayingPlaylist()) {
                  if(audioService.getState() == AudioService.PlaybackState.Paused) {
                     if(blinker != null) {
                        blinker.start();
                     }
                  }
               }
            }
            return;
         }
         if("com.E.L.I.lab.dev3939.andapps066.Audio174697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing usable was saved, so the playlist is expanded from its resources.
            startPlaylistExpand();
            return;
         }
         if("com.E.L.I.lab.dev3939.andapps066.Audio174697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handover as a load, minus the save (the manager saves after expanding); the
            // refresh spinner is hidden afterwards.
            boolean canPlay = false;
            if(audioService != null) {
               Playlist otherPlaylist = audioService.getPlaylist();
               canPlay = otherPlaylist == null || otherPlaylist.isSameAs(playlist);
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistMode shuffleMode = getShuffleMode();
            Playlist loaded = Audio174697_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = shuffleMode;
               syncCurrentPlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               if(canPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            hideRefreshIndicator();
            return;
         }
         if("com.E.L.I.lab.dev3939.andapps066.Audio174697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            return;
         }
         if("com.E.L.I.lab.dev3939.andapps066.Audio174697.PlaylistManager.broadcast.ERROR".equals(action)) {
            String playlistStatus = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS");
            // Error broadcasts without a status are ignored; of the known statuses only an
            // expansion error hides the spinner.
            if(playlistStatus == null) {
               return;
            }
            PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
            switch(status) {
               case ERROR_SAVING:
                  return;
               case ERROR_LOADING:
                  return;
               case ERROR_EXPANDING:
                  hideRefreshIndicator();
                  return;
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   private boolean isPhoneAvailable() {
      TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      // False only when a TelephonyManager exists and reports no phone type; a missing manager
      // counts as a phone being present.
      if(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
         return true;
      }
      return false;
   }

   private void tryAssignRingtone(int assignableType, int position) {
      // The request is parked before any permission check, so the rationale dialog and the
      // permission result can finish it later.
      pendingSoundType = assignableType;
      pendingSoundPosition = position;
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When the system says a rationale is due, a confirm dialog explains it first. OK
         // requests storage permission with the sound type as request code; Cancel drops the
         // parked request.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio174697.this,
                                 new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                 pendingSoundType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingSoundType = -1;
                        pendingSoundPosition = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingSoundType = -1;
                  pendingSoundPosition = -1;
               }
            });
         }
         else {
            ActivityCompat.requestPermissions(this,
                     new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                     assignableType);
         }
      }
      else {
         // With permission already granted, types 1, 2 and 3 map to the RingtoneManager ringtone,
         // notification and alarm types, and the request is cleared at once.
         switch(assignableType) {
            case 1:
               setAsSound(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAsSound(position, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingSoundType = -1;
         pendingSoundPosition = -1;
      }
   }

   private void requestWriteSettingsPermission(int assignableType, int position) {
      pendingSoundType = assignableType;
      pendingSoundPosition = position;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // Opens the system write-settings screen for this package with request code 50,
                  // so onActivityResult can carry on with the parked request.
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps066"));
                  Audio174697.this.startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingSoundType = -1;
                  pendingSoundPosition = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingSoundType = -1;
            pendingSoundPosition = -1;
         }
      });
   }

   private boolean canWriteSettings() {
      // Below API 23 (M) write-settings access needs no runtime grant, so the check passes.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   private void setAsSound(int positionToSet, int soundType) {
      // Assignment needs mounted external storage, a valid row and a non-live item, and ringtones
      // also need a phone radio. The work is handed to SetRingtoneService with the item, the
      // folder and the sound type.
      if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if(playlist != null) {
            AudioItem selItem = null;
            if(playlist.isValidIndex(positionToSet)) {
               selItem = playlist.getItem(positionToSet);
            }
            if(selItem != null) {
               if(selItem.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
               }
               else if(isPhoneAvailable() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                  setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.AUDIO_ITEM", selItem);
                  setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps066.SetRingtoneService.RINGTONE_TYPE", soundType);
                  startService(setRingtoneIntent);
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      }
   }

   private String getSoundTypeName(int type) {
      // Only the three RingtoneManager types have names; any other value throws
      // IllegalArgumentException.
      switch(type) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
   }

   private void refreshPlaylistView() {
      if(recyclerView == null) {
         return;
      }
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      // The first call creates the adapter with this activity as both click and context-menu
      // listener; later calls only swap in the current playlist.
      if(adapter == null) {
         adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio174697);
         recyclerView.setAdapter(adapter);
      }
      else {
         adapter = recyclerView.getAdapter();
         if(adapter != null) {
            AudioListAdapter salAdapter = (AudioListAdapter)adapter;
            salAdapter.setPlaylist(playlist);
         }
      }

      SharedPreferences sp = getPreferences(0);
      int firstIndex = 0;
      if(sp != null) {
         // Restores the row saved by savePlaybackState under listIndex, starting at 0 when nothing
         // was saved.
         firstIndex = sp.getInt("listIndex", 0);
         if(layoutManager != null) {
            layoutManager.scrollToPosition(firstIndex);
         }
      }

      if(playlist != null && audioService != null) {
         // Auto-play only starts when the service is stopped, or paused on another list, so
         // running playback is not interrupted. The request is used up either way: with
         // autoPlayTrack 3 and the service playing another list, nothing plays and the index
         // becomes -1.
         if(autoPlayTrack >= 0) {
            boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && servicePlaying == false)) {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else {
            if(autoPlayPending == false) {
               return;
            }
            boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && servicePlaying == false)) {
               playTrackAt(0);
            }
         }
         autoPlayPending = false;
      }
   }

   private SharedPreferences getPrefs() {
      // Private preference file holding PLAYLIST_MODE and REPEAT_MODE, shared by every screen that
      // opens the same name.
      return getSharedPreferences("com.E.L.I.lab.dev3939.andapps066.AudioActivity", MODE_PRIVATE);
   }

   private void syncCurrentPlaylist(Playlist listToSync) {
      // Reconciles a newly loaded list with the service's list before handing it over. When the
      // contents differ but the list is the same one, the service's current track is found in the
      // new list.
      if(audioService != null && listToSync != null) {
         Playlist otherPlaylist = audioService.getPlaylist();
         if(otherPlaylist != null) {
            Playlist.initialize();
            if(otherPlaylist.isEqualTo(playlist) == false) {
               if(otherPlaylist.isSameAs(listToSync)) {
                  int commonTrack = otherPlaylist.getCurrentIndex();
                  // The service's stored index is trusted only if it still points at the item the
                  // service plays. Otherwise the item is searched for, first by equality and then
                  // by URI: a track moved from index 4 to 5 by an inserted row becomes current
                  // index 5.
                  if(commonTrack == -1 || AudioItem.areSame(otherPlaylist.getItem(commonTrack), audioService.getCurrentItem()) == false) {
                     AudioItem currentTrack = audioService.getCurrentItem();
                     if(currentTrack != null) {
                        commonTrack = listToSync.indexOf(currentTrack);
                        if(commonTrack == -1) {
                           commonTrack = listToSync.indexOfUri(currentTrack.uri);
                        }
                     }
                     else {
                        commonTrack = -1;
                     }
                  }
                  if(listToSync.isValidIndex(commonTrack)) {
                     listToSync.setCurrentIndex(commonTrack);
                  }
               }
               else {
                  // A different list means no handover; the service keeps what it has.
                  return;
               }
            }
            // The new list takes the service's playback state before it replaces the service's
            // list, so the list keeps the current play or pause state.
            listToSync.playerState = audioService.getState();
         }
         audioService.setPlaylist(listToSync);
         audioService.startPosition = 0;
      }
   }
}
