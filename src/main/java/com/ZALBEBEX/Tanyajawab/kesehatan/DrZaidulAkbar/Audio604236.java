/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, a
 * seek bar and a per-track context menu, while playback runs in AudioService and downloads in
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop undoes all of it, so the service references and receivers are live only between those
 * two calls. The playlist is either built at once from resource arrays or loaded and expanded by
 * the Audio604236_PlaylistManager service, whose result broadcasts replace the playlist field,
 * hand it to the audio service and refresh the adapter. Playback state comes back through
 * AudioServiceReceiver broadcasts and the serviceConnection callback, and most UI updates first
 * check isCurrentPlaying, so a different list playing in the service leaves these controls idle.
 * CacheSyncTask runs after each list refresh and each cache connection to align the cache states
 * with the files on storage and with the service's current track.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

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
 * The activity is its own click listener for the control buttons and, through refreshList, is
 * passed to PlaylistAdapter as the row click listener and the row context menu listener. Lifecycle
 * order matters here: onCreate sets up views and starts the playlist load, onStart binds the
 * services and receivers, and onStop tears them down again.
 */
public class Audio604236 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * -1 means not chosen yet; onCreate replaces it with TrackLabels.getDefaultIndex, and the
     * share paths use it to pick the fallback label when no track text can be built.
     */
    int labelIndex = -1;

    private static boolean sFirstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Both hold -1 when no sound-setting request is in flight. Despite the names, the code field
     * holds the context menu group (1 ringtone, 2 notification, 3 alarm) and the type field holds
     * the playlist position, as setItemAsSound stores them.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    // Views
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveListPosition and restoreListPosition can read and set the scroll
     * position of the list.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it; showRefresh uses progressWhenReady to defer work while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cleared in onStop and looked up again by updateSeekBar or resetSeekBar, so every user checks
     * it for null first.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    /**
     * Set only by onToolbarSwatchReady when a real swatch colour arrives; it is also painted onto
     * the music controls background there.
     */
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences on every onStart; STREAM is only the value before the first
     * read.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the shown one
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Both start at the same fixed colour and are recomputed by applyToolbarColors; accentColor
     * paints active controls and texts, tintColor paints the shuffle and repeat icons when those
     * modes are off.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * bindPending is set when bindService has been called but onServiceConnected has not run yet,
     * which stops onStart from binding twice; onStop clears both flags together.
     */
    private boolean serviceBound = false, bindPending = false;
    /**
     * The four *Allowed flags gate the context menu sound and share entries, shareAsAction puts
     * share on the toolbar, needRefresh keeps the refresh menu item, progressWhenReady remembers a
     * refresh spinner requested before the menu existed, playlistExpandable selects the
     * PlaylistManager path, and titleVisible is flipped by the blink runnable.
     */
    private boolean ringtoneAllowed = true, notificationAllowed = true,
            alarmAllowed = true, shareAllowed = true, shareAsAction = true,
            needRefresh, progressWhenReady, playlistExpandable, autoPlayPending,
            titleVisible = false;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Mirrors the last text given to setTrackTitle even when the title view is missing; it is
     * saved in the bundle and compared against the no_track string to decide whether a title may
     * be overwritten.
     */
    private String statusText;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    // Track info
    private Playlist playlist;
    /**
     * The track whose info is being fetched for dialog 3; it is saved in the bundle, so a
     * recreated activity sees it in onCreate and fetches again, and it is cleared when the result
     * is shown or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    AsyncMetadataLoader infoTask;
    /**
     * Filled by updateTrackInfo and rendered by onPrepareDialog for dialog 2; a null or empty
     * value hides that section of the dialog, and all of them survive recreation through the
     * bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Compared with a live stream's uri by isNewHtml; when they are equal, onPrepareDialog shows
     * the info without fetching. volatile makes a write from another thread visible to the UI
     * thread.
     */
    volatile String lastBad7Html;
    /**
     * True while the track info dialog is meant to be up; both dialog buttons clear it, and
     * onCreate uses it to ask for a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog(2) and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, restored after layout by onPrepareDialog; showTrackInfo
     * resets it to 0 for each new track.
     */
    int trackInfoScrollY;

    // Services, receivers & tasks
    private AudioCacheApi infoLoader;
    /**
     * Set from the return value of bindService in onStart, so it turns true when the bind request
     * succeeds, before the connection callback runs.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects; the download, cancel and delete paths fall back to
     * startService intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The one CacheSyncTask this activity keeps; refreshList cancels and replaces it and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each receiver is registered with broadcastManager in onStart and unregistered and set to
     * null in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each tick flips the current time view between visible and invisible to make it flash while
     * playback is paused. titleVisible starts false, so the first tick hides the time and sets the
     * flag true, and the next tick shows it again.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView
                                .setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            }
    );
    /**
     * Set by serviceConnection and cleared only in onDestroy; a disconnect leaves the reference in
     * place and only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * Polls the service position once a second while it plays and writes it to the seek bar and
     * the current time text. It reposts itself only while isPlaying is true, so a pause ends the
     * loop, and it returns at once once onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((null != audioService) && ( null != seekBar)){
                int currentTime = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position is known; the text then shows 0:00.
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    String time = TimeFormat.format(currentTime);
                    setCurrentTime(time);
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTime("0:00");
                }

                // Schedule progress to be checked again
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);

            }
        }
    };

    /**
     * Display rotation read once in onCreate; -1 when no display was found.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; serviceConnection
     * or refreshList plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Call-backs from AudioService
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread once bindService connects. It stores the service, refreshes the
        // controls, reconciles the two playlists and then starts any auto-play that was waiting
        // for the service.
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            // The binder holds a reference to the service, and get() may give null, which is why
            // every following step checks audioService.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (null != audioService) {
                // A paused service still playing our list is shown by the blinking current time,
                // the same as a Paused state broadcast would do.
                if (isCurrentPlaying()) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }

            // If the service has a different playlist and the same thing playing as our list,
            // set up to continue advancing through it.
            if (null != playlist) {
                if (null != audioService) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((null == servicePlaylist) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // An explicit track from the launching intent wins over a pending start at
                    // track 0. Both run only when a playlist already exists; otherwise refreshList
                    // does it once the list arrives.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The icons follow the preference, playlist or service mode, so they are redrawn now
            // that the service may have supplied one.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    // Call-backs from AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service connects: it points the service at its cache file and starts
        // a CacheSyncTask, which does nothing until audioCacheService is set.
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef
                    .get();
            cacheBound = true;

            // The service is set to the shared audio_cache.dat first; the activity's own cache
            // file name is then handed to mergeAndDelete.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio604236_cache.dat");

            // The field is overwritten without cancelling a task that refreshList may already have
            // started.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio604236.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * AndromoActivity reads these class names from a string array resource to work out the parent
     * screens.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(
                        R.array.activity_000_classes);
    }

    /**
     * Builds the control and list views, restores saved state, and then picks one of three
     * playlist paths: load a saved expanded list, build the list at once from resources, or wait
     * for a load that is already in progress in the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio604236_activity_title);
        // Inflates the music controls layout into the stub. NO_ID as the inflated id makes the
        // inflated root keep the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View flexView = stub.inflate();
            if (flexView == null)
                stub.setVisibility(View.GONE);
        }

        // Set up the play & pause buttons.
        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);

        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);

        // Set up the previous, next, shuffle and repeat buttons.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view is used without a null check here and in several later methods, so the
        // layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only filled when still unset, so a value already present is kept.
        if (labelIndex == -1)
            labelIndex = TrackLabels.getDefaultIndex(this);

        // Set when a track info fetch was under way before recreation, which makes the playlist
        // load below ask for a maximum age of 0.
        boolean needTrackInfo = false;
        // Restores the track info dialog, the title text and the refresh flags saved by
        // onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {

            // Restore state
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) {
                needTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when no scroll offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title straight back on screen, before any service state arrives.
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch extras are read only on the first creation, so a configuration change does
        // not trigger the auto-play again.
        if ((null != intent) && (null == savedInstanceState)) {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            intent.getBooleanExtra(
                    "fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, an expandable list is requested from its saved
        // file and a plain list is built at once. When it is loading, the result will arrive
        // through PlaylistManagerReceiver, and only the refresh spinner and flags are set here.
        if (!Audio604236_PlaylistManager
                .isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio604236_track_types,
                    R.array.Audio604236_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, the same value onRestart passes as
                // a literal; the l suffix keeps the product in long arithmetic.
                long maxAgeMillis = 1000l * 60 * 60 * 24;
                // While track info is showing or being fetched, a maximum age of 0 is passed
                // instead of one day.
                if (showingTrackInfo || needTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                // The title and the class name used as id are the same values expandPlaylist gives
                // its builder.
                expander.title = "Audio604236/playlist_12";
                expander =
                        expander.fromResources(
                                this,
                                R.array.Audio604236_track_files,
                                R.array.Audio604236_track_titles,
                                R.array.Audio604236_track_descriptions,
                                R.array.Audio604236_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // The list is ready at once on this path, so refreshList sets up the adapter right
                // away without waiting for a broadcast.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // After recreation the saved flags are kept; only a first creation computes them again
            // from the track resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio604236_track_types,
                        R.array.Audio604236_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio604236_PlaylistManager
                    .isExpanding(this)) {
                showRefresh();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display){
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared parentChecker whether a parent screen can be reached, using the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Binds the audio and cache services and registers the receivers that onStop removes, then
     * refreshes the seek bar from whatever the service reports.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; the intent carries the START action and
        // player type 0, and bindPending blocks a second bind until the callback arrives.
        if (!serviceBound && !bindPending) {
            // Start the audio service and bind to it.
            bindPending = true;

            Intent intent = new Intent(
                    "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // If bindService returns false the flag stays false, so the next onStart tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.example.healthqa.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioReceiver) {
            // Set up a receiver to get stream metadata and
            // control the seek bar and play/pause buttons.
            IntentFilter filter = new IntentFilter(
                    "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.STATE_CHANGED");
            // One receiver handles state, now-playing text, position, track change and error
            // broadcasts from the audio service.
            filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver)
                broadcastManager.registerReceiver(audioReceiver,
                        filter);
        }

        if (null == ringtoneReceiver) {
            // Results of SetRingtoneService arrive through this receiver.
            IntentFilter filter = new IntentFilter(
                    "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver)
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
        }

        if (null == playlistReceiver) {
            // Load, not-loaded, save, expand and error results from the playlist manager all go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver)
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);

        }

        // Called again here because onStop cleared seekBar and the service may already be
        // connected from an earlier bind.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio604236_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Writes the state that onCreate reads back under the same keys; the info dialog's scroll
     * offset is read from the view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Bundle.putParcelable is skipped for a null item, so onCreate then finds no pending
        // fetch.
        if (null != pendingItem) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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

        outState.putBoolean(
                "StartProgressWhenActionReady",
                progressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefresh);
        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audio604236_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or a bind is pending. bindPending is cleared too, so the next onStart
        // binds again.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (null != audioReceiver) {
            broadcastManager
                    .unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != ringtoneReceiver) {
            broadcastManager
                    .unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            broadcastManager
                    .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Avoid leaks
        titleView = null;
        // With seekBar null, a progressUpdater already posted returns without rescheduling itself.
        seekBar = null;

        // Make sure we don't have an infinite progress wheel
        hideRefresh();
    }

    @Override
    public void onDestroy() {
        if (null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionRequestType != -1)) {
                    setItemAsSound(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes false to the AndromoActivity overload that receives the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated fresh whenever dialog 2 is created and kept in trackInfoView so
                // onPrepareDialog can fill it.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                                        int i) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).create();
                break;
            case 3:
                // Cancelling dialog 3 cancels the fetch, drops the pending item and removes the
                // dialog, so the next showDialog(3) builds a new one and starts a new fetch; with
                // no task running nothing happens.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (null != infoTask) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the track info dialog, we just use pre-loaded variables, and a
        // special View
        if (id == 2) {
            // Only filled while showingTrackInfo is set; each section's heading, divider and text
            // are shown together when its string is non-empty and hidden together otherwise.
            if (showingTrackInfo && (null != trackInfoView)) {
                // Set up the views
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (null != textView) {
                    // A null or empty title shows the track_has_no_title string instead.
                    textView.setText(((null != trackInfoTitle) && (trackInfoTitle
                            .length() > 0)) ? trackInfoTitle : getString(
                            R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descLine = trackInfoView
                        .findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if ((null != trackInfoDescription)
                        && (trackInfoDescription.length() > 0)) {
                    if (null != descHeading) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descLine) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Posted so the scroll runs after the new text is laid out; scrolling
                        // before layout would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descHeading) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (null != descLine) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // We need to fetch the data
            final AudioItem item = pendingItem;
            // With no item to fetch, an error runnable is posted to the handler instead of
            // starting a task.
            if (item == null) {
                if (null != handler) {
                    handler.post(new Audio604236ErrorRunnable(this));
                }
            } else {

                // Start the appropriate task
                if (item.type.isLiveStream()) {
                    // Suppress refetching the same bad html
                    if (!isNewHtml(item.uri)) {
                        // The uri matches lastBad7Html, so no new fetch starts and the dialog
                        // shows the item with an empty result.
                        showTrackInfo(item, DownloadResult.empty());
                    } else {
                        // Live streams go through PlaylistFetcher with a callback bound to this
                        // activity and the item.
                        pendingItem = item;
                        Audio604236FetchCallback callbackRunnable = new Audio604236FetchCallback(this, item);
                        PlaylistFetcher plTask =
                                new PlaylistFetcher(callbackRunnable);
                        infoTask = plTask;
                        plTask.execute(item.uri);
                    }
                } else {
                    // Files get their metadata from the asset file or over HTTP; both report
                    // through the same Audio604236InfoCallback.
                    pendingItem = item;
                    Audio604236InfoCallback callbackRunnable = new Audio604236InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask metadataTask =
                                new AssetMetadataTask(callbackRunnable);
                        infoTask = metadataTask;
                        try {
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example folder music and uri a.mp3 open music/a.mp3.
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((null != folder) && (!"".equals(folder))) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            metadataTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (null != handler) {
                                handler.post(new Audio604236ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        HttpMetadataTask metadataTask =
                                new HttpMetadataTask(callbackRunnable);
                        infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Get the shuffle mode from preferences, then the playlist, then the
     * service.
     *
     * @return Playlist.ShuffleMode the mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // loadShufflePref gives SEQUENTIAL when nothing is stored and null only when getPrefs
        // returns null, so the playlist and service fallbacks are reached only in that case.
        Playlist.ShuffleMode mode = loadShufflePref();
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Get the repeat mode from preferences, then the playlist, then the
     * service.
     *
     * @return Playlist.RepeatMode the mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, the stored preference defaults to OFF, so the playlist and service are
        // asked only when getPrefs returns null.
        Playlist.RepeatMode mode = loadRepeatPref();
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else if (null != audioService) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make sure we match the mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Ticks the shuffle submenu entry: SEQUENTIAL checks off, any other mode checks on.
        if (null != item) {
            SubMenu subMenu = item.getSubMenu();
            if (null != subMenu) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        // Make sure we match the mode
        item = menu.findItem(R.id.repeat_mode);
        // Ticks the repeat submenu entry; any mode other than ONE_TRACK or ALL_TRACKS checks off.
        if (null != item) {
            SubMenu subMenu = item.getSubMenu();
            if (null != subMenu) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(modeItemId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // A false value hands the item to the superclass as well; the shuffle items always do so,
        // and the repeat items do so when there is no playlist.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Get the list expanded
                saveListPosition();
                // The scroll position is saved before the expansion so the rebuilt list can scroll
                // back to it.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Shares what the service is playing when it is prepared: the listening_to text
                // for the now-playing title unless it is empty or the no_track text, then a space
                // and the item uri when it is shareable. Otherwise the playlist's current track is
                // described, and an empty result falls back to the track label.
                String shareText = "";
                if ((null != audioService) && (audioService.isPrepared())) {
                    // Share what's playing, if anything
                    String title = audioService.getNowPlayingText();
                    if ((null != title) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((null != audioItem) && audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, labelIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (null != audioService) {
                    startService(
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass())
                    );
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio604236_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Make a track title from all the parts.
     *
     * @param item the track.
     * @return the title.
     */
    private String describeTrack(AudioItem item) {
        // Example: title A, artist B, album C gives "A (B, C)"; with no artist, album C and year Y
        // gives "A (C, Y)". A shareable item gets a space and its uri appended, an item with no
        // title gives its uri alone, and any non-empty result is wrapped in the listening_to
        // string.
        String trackTitle = "";
        boolean haveArtist = false;
        boolean haveAlbum = false;
        boolean haveYear = false;
        // A null item gives an empty string.
        if (null != item) {
            if ((null != item.title) && (item.title.length() > 0)) {
                trackTitle = item.title;
                String artist = item.artist;
                haveArtist = (null != artist) && (artist.length() > 0);
                String album = item.album;
                haveAlbum = (null != album) && (album.length() > 0);
                String year = item.year;
                haveYear = (null != year) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle = new StringBuilder(trackTitle).append(" (").toString();
                    if (haveArtist) {
                        trackTitle = new StringBuilder(trackTitle).append(artist).toString();
                        if (haveAlbum) {
                            trackTitle = new StringBuilder(trackTitle).append(", ").append(album).toString();
                        }
                        if (haveYear) {
                            trackTitle = new StringBuilder(trackTitle).append(", ").append(year).toString();
                        }
                    } else if (haveAlbum) {
                        trackTitle = new StringBuilder(trackTitle).append(album).toString();
                        if (haveYear) {
                            trackTitle = new StringBuilder(trackTitle).append(", ").append(year).toString();
                        }
                    } else if (haveYear) {
                        trackTitle = new StringBuilder(trackTitle).append(year).toString();
                    }
                    trackTitle = new StringBuilder(trackTitle).append(")").toString();
                }
                if (item.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = new StringBuilder(trackTitle).append(" ").toString();
                    }
                    trackTitle = new StringBuilder(trackTitle).append(item.uri).toString();
                }
            } else {
                if ((null != item.uri) && (item.uri.length() > 0)) {
                    trackTitle = item.uri;
                }
            }
        }
        trackTitle = (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : trackTitle;
        return trackTitle;
    }

    /**
     * Ask for permissions and handle the request result to set one of the three
     * types of notification items.
     *
     * @param type
     *            the context menu group of the request.
     * @param pos
     *            the position of the item that is to be set.
     */
    private void setItemAsSound(int type, int pos) {
        // Saves the group and position first, because both the rationale dialog and the permission
        // callback read them from the fields.
        this.permissionRequestCode = type;
        this.permissionRequestType = pos;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks for the permission using the saved group as request code;
            // pressing cancel or dismissing the dialog drops the saved request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // We've been asked before, so explain why we want it.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio604236.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode
                                        );
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Forget it.
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        }
                );
                return;
            }

            // We haven't been asked yet, so just do it.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            // Without a rationale the request goes out at once; its request code is the group (1
            // to 3), which is how onRequestPermissionsResult maps the result back to a sound type.
            return;
        }

        // With the permission held, the group picks the RingtoneManager type, and the saved pair
        // is cleared once the call returns.
        switch (type) {
            case 1:
                setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(pos, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Before Android M, apps could write system settings without asking, so only M and later
     * consult Settings.System.canWrite.
     */
    @SuppressWarnings("deprecation")
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * Saves the group and position and asks the user to open the system screen that grants
     * write-settings access for this package; onActivityResult picks up request code 50 when the
     * user returns.
     */
    private void requestWriteSettings(final int type, int pos) {
        this.permissionRequestCode = type;
        this.permissionRequestType = pos;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Forget it.
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                }
        );
    }

    /**
     * The same listener serves OK and Cancel, telling them apart by the button constant it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        // A null or empty message shows nothing.
        if ((null != message) && (message.length() > 0)) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, redraws the icon,
     * stores the mode under PLAYLIST_MODE and shows the rationale as a toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String rationale) {
        if (null != playlist) {
            playlist.shuffleMode = mode;

            // Set up with a new random order if needed.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A fresh random order is drawn each time shuffle is switched on.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled again only when isIdenticalTo does not report it
                // identical to ours, so a list shared by both is not shuffled twice.
                if ((null == playlist) || (!servicePlaylist.isIdenticalTo(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save state
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so the mode is stored before loadShufflePref can read it
        // again.
        if (null != prefs) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (null != edit) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if ((null != rationale) && (rationale.length() > 0)) {
            showToast(rationale);
        }
    }

    private boolean isNewHtml(String url) {
        // A null url is never treated as new.
        return (url != null) && !url.equals(lastBad7Html);
    }

    private boolean isCachedFileAvailable(String path) {
        // False without the cache service or for a null or empty path. Otherwise the file at that path
        // is checked on storage.
        return (null != audioCacheService) && (null != path) && (path.length() > 0)
                && new File(path).exists();
    }

    /**
     * Enables the seek bar only while the service is playing this activity's playlist; otherwise
     * it resets the bar, times, title and buttons. When enabled and prepared it sets the bar
     * maximum to the duration, shows both times, starts the once-a-second updater while playing
     * and installs a listener that seeks on user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            boolean enableState = (null != audioService) && isCurrentPlaying();

            seekBar.setEnabled(enableState);

            if (!enableState) {
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if ((null == titleView) || (null == statusText) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getCurrentPosition();
                    String time;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        time = TimeFormat.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);


                    // A duration of -1 shows 0:00 as the total time.
                    currentTime = audioService.getDuration();
                    if (currentTime != -1) {
                        time = TimeFormat.format(currentTime);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);

                    // Schedule progress to be checked again
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int i, boolean fromUser) {
                                // fromUser is false for setProgress calls made by this class, so
                                // only drags by the user reach seekTo; the time text follows the
                                // drag even when another list is playing.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaying()) {
                                        audioService
                                                .seekTo(i);
                                    }
                                    String title = TimeFormat
                                            .format(i);
                                    setCurrentTime(title);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows the pause button while the current list is playing, the play
     * button otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays and the list it plays is this one;
        // in every other case the play button shows.
        boolean playingCurrentItem = playing && isCurrentPlaying();

        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton) {
            playButton.setVisibility(playingCurrentItem ? View.GONE : View.VISIBLE);
        }

        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton) {
            pauseButton.setVisibility(playingCurrentItem ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the refresh progress, or remembers to do so once the menu item exists.
     */
    private void showRefresh() {
        // Before the menu exists the request is only remembered; onCreateOptionsMenu calls this
        // again once it has found the refresh item.
        if (null == refreshMenuItem) {
            progressWhenReady = true;
            return;
        }
        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Hides the refresh progress.
     */
    private void hideRefresh() {
        // Also clears a deferred request, so a later menu creation does not show the spinner.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * @return true if external storage is mounted.
     */
    private static boolean isStorageMounted() {
        // The storage state string must equal MEDIA_MOUNTED; a read-only mount does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Utility function to figure out whether this is a WiFi-only device.
     *
     * @return true if this is not a wifi-only device.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a
        // device without a phone.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (null == telephony) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setTrackTitle(String title) {
        // statusText changes even when the title view is missing, so later checks and the saved
        // state see the new text.
        statusText = title;
        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Resets progress to 0 and the current time to 0:00, leaving the total time as it was.
     */
    private void resetSeekBar() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * With -1 the accent colour comes from the toolbar theme's text colour, and is left unchanged
     * when no theme is set. tintColor is the theme's secondary colour for that accent, or the
     * accent itself without a theme; accent paints play, pause, prev, next and all texts, and tint
     * paints the shuffle and repeat icons.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (null != playView) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (null != pauseView) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (null != trackTitleView) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (null != timeCurrentView) {
            timeCurrentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (null != prevView) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (null != nextView) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffleView) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatView) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (null != timeTotalView) {
            timeTotalView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists and the position is valid, then
     * refuses live streams, and refuses ringtones on devices without telephony. Otherwise it
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type;
     * the outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int pos, int type) {
        if (isStorageMounted()) {
            if (null != playlist) {
                AudioItem item = null;
                if(playlist.isValidIndex(pos)){
                    item = playlist.getItem(pos);
                }

                if (null != item) {
                    if (item.type.isLiveStream()) {
                        String description = getTypeLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, description);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String description = getTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, description);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        // Any type other than the three RingtoneManager types throws IllegalArgumentException.
        String description;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                description = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                description = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                description = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return description;
    }

    private boolean isCurrentPlaying() {
        // True only when both objects exist and the service's list is the same playlist as ours;
        // most control updates depend on this check.
        return (null != audioService) && (null != playlist)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private SharedPreferences getPrefs() {
        // A named preferences file shared by every instance, holding the shuffle and repeat modes;
        // the list position uses the activity's own getPreferences file instead.
        return getSharedPreferences("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void saveListPosition() {
        if (null != layoutManager) {
            // Save the list position for next time.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor edit = prefs.edit();
                if (null != edit) {
                    edit.putInt("listIndex", pos);
                    if (null != playlist) {
                        // The playback state name and the current index are stored next to the
                        // scroll position.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Scrolls to the stored row, or to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int defValue = 0;
            int index = prefs.getInt("listIndex", defValue);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setCurrentPlaylist before the
        // SAVE intent starts, so the service finds it when the intent arrives.
        Intent saveIntent = new Intent(
                "com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.action.SAVE", null,
                Audio604236.this,
                Audio604236_PlaylistManager.class);
        saveIntent.putExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.FILENAME",
                "Audio604236_playlist.json");
        Audio604236_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the current track
     * when the service was playing an equivalent list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service with no list gets the new one
        // directly. If the service's list is identical to our old one, the new list only takes the
        // service's playback state. Otherwise the service keeps its own list unless it is the same
        // playlist, in which case the new list takes over its position and state.
        if ((null != audioService) && (null != newPlaylist)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                // Prepares Playlist for the isIdenticalTo call on the next line.
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item there is the one it is playing, so
                    // index 2 stays 2 on the new list. Otherwise the playing item is looked up in
                    // the new list, first as an item and then by uri, so an item found at 5
                    // becomes index 5; the result is applied only when it is a valid index.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (null != audioItem) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets up the list adapter and, if requested, starts the auto-play track.
     */
    private void refreshList() {
        // Installs an adapter on first use or swaps the playlist into the existing one, restarts
        // the cache sync and restores the scroll position. It then starts a pending auto-play, but
        // only when the service is stopped or paused on a different list, so a paused copy of this
        // list is not restarted.
        if (null == recyclerView) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio604236));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        // Cancelled before replacement so two tasks never update the cache states for the same
        // list at once.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
        restoreListPosition();
        if ((null != playlist) && (null != audioService)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started because the
                // service was busy with this list.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Starts playing the track at the given position. If the service is not
     * bound yet, it is bound with the play Intent.
     *
     * @param pos the position.
     */
    private void playTrack(final int pos) {
        // Marks the track current, hands our playlist to the service without auto-start and sends
        // a play intent with the index. Nothing is sent when the adapter has no item at that
        // position or the service is not connected yet.
        if (null != playlist) {
            playlist.setCurrentIndex(pos);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            item = adapter.getItem(pos);
        }

        if (null != item) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass()
                );

                playIntent.putExtra(
                        "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX",
                        pos
                );
                startService(playIntent);
                // Cleared so the next setTrackTitle looks the title view up again.
                titleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    // A play intent to an unbound service also starts a bind, so the connection
                    // callback can update the controls.
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void startBlink() {
        if (null != blinkHelper) {
            blinkHelper.start();
        }
    }

    /**
     * stopBlink stops the blinking and makes the current time visible again.
     */
    private void stopBlink() {
        // When the current time view has not been found yet the blink keeps running; otherwise the
        // blink stops and the time is left visible, whatever state the last tick left it in.
        if ((null != blinkHelper) && (null != currentTimeView)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a tap on a playlist row.
     */
    @Override
    public void onTrackSelected(int pos) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (pos < 0)
            return;
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the context menu items for a playlist row.
     *
     * @param menu     the menu object
     * @param position the position of the playlist row
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each menu entry carries the row position as its item id and the action as its group: 6
        // info, 1 to 4 ringtone, notification, alarm and share, and the download and playback
        // groups chosen from the cache state and whether this row is the one playing.
        if (null != playlist) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (null != item) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                    // Groups 11-19 download, play, pause, stop, rewind and delete this track.
                    CacheItem cacheItem = (null != audioCacheService)
                            ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                    // current can only be true with a non-null service, so the isPlaying and
                    // isPrepared calls below are reached only when a service exists.
                    boolean current = isCurrentPlaying() && playlist.isCurrentIndex(position);
                    // A queued or downloading track only offers cancel; a track not yet available
                    // offers download-and-play and download unless it is a live stream or cannot
                    // be downloaded.
                    if ((CacheItem.CacheState.QUEUED == cacheItem.state)
                            || (CacheItem.CacheState.DOWNLOADING == cacheItem.state)) {
                        menu.add(13, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    } else if (!cacheItem.available && item.isDownloadable()
                            && !item.type.isLiveStream()) {
                        menu.add(11, position, 0,
                                R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0,
                                R.string.audio_context_menu_download);
                    }
                    if (!current || !audioService.isPlaying()) {
                        menu.add(14, position, 0,
                                R.string.audio_context_menu_play);
                    } else {
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (current && audioService.isPrepared()) {
                        menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_back_to_start);
                    }
                    if (cacheItem.available) {
                        menu.add(19, position, 0,
                                R.string.audio_context_menu_delete_download);
                    }
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The sound and share entries are added even when the row has no item, under the
                // generic header title.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, and -1 means the entry carries none, so the superclass
        // handles it.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case 1:
                // Write-settings access is checked first; the storage permission is then checked
                // inside setItemAsSound.
                if (ringtoneAllowed) {
                    if(canWriteSettings()) {
                        setItemAsSound(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if(canWriteSettings()) {
                        setItemAsSound(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if(canWriteSettings()) {
                        setItemAsSound(3, itemId);

                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (null != playlist) {
                        // describeTrack returns an empty string when nothing describes the item,
                        // and the track label is used then.
                        audioItem = playlist.getItem(itemId);
                        if (null != audioItem) {
                            String title = describeTrack(audioItem);
                            if (title.length() == 0) {
                                title = this.getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, labelIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (null != shareIntent) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (null != playlist) {
                    audioItem = playlist.getItem(itemId);
                    if (null != audioItem) {
                        // Sets the item to fetch before showDialog, because onPrepareDialog reads
                        // pendingItem to choose and start the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: {
                // Download the track and play it when the download is done.
                if (null != playlist) {
                    // Builds a pending play intent for this track, with player type 0, playlist
                    // id, manager prefix and title, plus a pending intent that reloads the saved
                    // playlist file, and passes it to the cache service's download or to a
                    // DOWNLOAD intent with autoplay set.
                    AudioItem musicItem = playlist.getItem(itemId);
                    if ((null != musicItem) && (musicItem.isDownloadable()) && !musicItem.type.isLiveStream()) {
                        // Each pending intent gets its own id from PendingIntentIds.next, since
                        // PendingIntents with the same request code and matching intent would be
                        // treated as one.
                        int pendingIntentId = PendingIntentIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = musicItem.title;
                        Intent playIntent = new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
                        if (null != currentPlaylist) {
                            playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604236_PlaylistManager.getActionPrefix());
                        if ((null != title) && !title.isEmpty()) {
                            playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio604236_PlaylistManager.createLoadIntent(this,
                                "Audio604236_playlist.json");
                        playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this, pendingIntentId, playIntent, 0
                        );
                        if (null != playPendingIntent) {
                            if (null != audioCacheService) {
                                audioCacheService.download(musicItem.uri, false, true,
                                        playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.example.healthqa.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.healthqa.extra.FROM_URI", musicItem.uri);
                                downloadIntent.putExtra("com.example.healthqa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.healthqa.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (null != playlist) {
                    AudioItem musicItem = playlist.getItem(itemId);
                    if ((null != musicItem) && (musicItem.isDownloadable()) && !musicItem.type.isLiveStream()) {
                        // Without a bound cache service the download is requested by intent with
                        // autoplay off.
                        if (null == audioCacheService) {
                            Intent downloadIntent = new Intent("com.example.healthqa.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.healthqa.extra.FROM_URI", musicItem.uri);
                            downloadIntent.putExtra("com.example.healthqa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(musicItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling is only possible through a bound cache service; otherwise the entry
                // does nothing.
                if ((null != playlist) && (null != audioCacheService)) {
                    AudioItem musicItem = playlist.getItem(itemId);
                    if (null != musicItem) {
                        audioCacheService.cancelDownload(musicItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only when the service plays our list and this row is its
                // current track.
                if ((null != audioService) && (null != playlist)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case 17:
                if ((null != audioService) && (null != playlist)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case 18: {
                // Rewind the track to its start.
                if ((null != audioService) && (null != playlist)) {
                    // For the row being played the service seeks to 0 and the cache item size is
                    // set to 0; for any other row only the size is reset, and only with a bound
                    // cache service. The list is redrawn when either happened.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (null != audioCacheService) {
                        audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (null != playlist) {
                    AudioItem musicItem = playlist.getItem(itemId);
                    if (null != musicItem) {
                        if (null == audioCacheService) {
                            Intent clearIntent = new Intent("com.example.healthqa.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            clearIntent.putExtra("com.example.healthqa.extra.FROM_URI", musicItem.uri);
                            startService(clearIntent);
                        } else {
                            audioCacheService.deleteFromCache(musicItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the group given to requestPermissions in setItemAsSound, and
        // permissionRequestType still holds the position. An empty result array means the request
        // was cancelled. The saved pair is cleared on every path, including codes passed on to the
        // superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled,
                // the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionRequestType = -1;
    }

    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // The index is 0 without a playlist and the playlist's current index
                    // otherwise.
                    int pos = 0;
                    if (null != playlist) {
                        pos = playlist.getCurrentIndex();
                    }
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass()
                    );
                    playIntent.putExtra(
                            "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX",
                            pos
                    );
                    playIntent.putExtra(
                            "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE",
                            0
                    );
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    startService(
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this, audioService.getClass()
                            )
                    );
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaying()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (null != playlist) {
                        // Move to the previous track and show it.
                        playlist.previous();
                        // The selection moves only in this list and the service is not told; the
                        // redraw shows the new current row.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (null != playlist) {
                        // Move to the next track and show it.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes using the mode getShuffleMode reports.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                            );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                            );
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                                );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                                );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                                );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String rationale) {
        // Sets the mode on the service and on our list, redraws the icon, stores it under
        // REPEAT_MODE for loadRepeatPref and shows the rationale when one is given.
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save state
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (null != edit) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((null != rationale) && (rationale.length() > 0)) {
            showToast(rationale);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF and unknown modes use the plain repeat icon in tintColor; ONE_TRACK uses the
        // repeat-one icon in accentColor, and ALL_TRACKS the plain icon in accentColor.
        ImageView imageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE changes only the colour filter to the accent, keeping whatever drawable the
        // button already has; the other modes set the shuffle drawable in tintColor.
        ImageButton imageButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != imageButton) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode loadShufflePref() {
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
        // constant name.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        // As with shuffle, a stored string that is not a RepeatMode name throws from valueOf.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     *
     * @param item   the item.
     * @param result the stream metadata.
     */
    private void updateTrackInfo(AudioItem item, DownloadResult result) {
        // With stream metadata the title becomes the item title, two line separators and the song
        // title, for example A, blank line, S, and the shoutcast text lists status, listeners,
        // peak, maximum and bitrate on separate lines. Artist, album and year are always emptied,
        // which hides those dialog sections.
        String shoutInfo;

        // The check is by reference against DownloadResult.empty(), so only that object counts as
        // no metadata.
        if ((null != result) && (result != DownloadResult.empty())) {
            String lineSep = System.getProperty("line.separator");

            trackInfoTitle = (result.getSongTitle()
                    .length() > 0)
                    ? item.title + lineSep + lineSep + result.getSongTitle()
                    : item.title;
            shoutInfo =
                    getString((result.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) +
                            lineSep +
                            getString(R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners) +
                            lineSep
                            + getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + lineSep
                            + getString(R.string.metadata_max_listeners,
                            result.maxListeners) + lineSep
                            + getString(R.string.metadata_bitrate,
                            result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutInfo = "";
        }
        trackInfoShoutcast = shoutInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Call to start the process of showing track info
     *
     * @param item   the track item.
     * @param result the stream metadata.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The fetch state is cleared at once, and the dialog work is posted to the handler, so it
        // runs on the UI thread even when the caller is a background callback.
        infoTask = null;
        pendingItem = null;

        if (null != handler) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Dialog 3 is removed rather than dismissed, so the next showDialog(3)
                            // creates it again and starts a new fetch.
                            Audio604236.this.removeDialog(3);
                            updateTrackInfo(item, result);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service plays this activity's playlist.
         * STATE_CHANGED maps the state name with valueOf, which throws on a null or unknown name,
         * updates the controls for Preparing, Stopped, Playing and Paused, and then redraws the
         * rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String what = intent.getAction();
            if (!isCurrentPlaying()) {
                return;
            }
            if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.STATE_CHANGED".equals(what)) {
                String state = intent
                        .getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.STATE");
                intent.getIntExtra(
                        "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE",
                        0
                );
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button while the track loads, and the position
                        // is reset to 0.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On Stopped the title is cleared, unless it already shows the no_track
                        // text.
                        if ((null != statusText) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.POSITION_CHANGED"
                    .equals(what)) {
                if (null != seekBar) {
                    // The service sends the new position in milliseconds, and it is formatted the
                    // same way as the updater formats the position.
                    int seekPosition = intent.getIntExtra(
                            "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.SEEK_POSITION",
                            0
                    );
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormat.format(seekPosition);
                    setCurrentTime(time);
                }
            } else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(what)) {
                // An empty text shows no_track; when the service is stopped and a real title was
                // showing, the title is cleared instead.
                String nowPlayingText = intent.getStringExtra(
                        "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.NOW_PLAYING_TEXT");
                if ((null == nowPlayingText) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (null != audioService) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if ((null != statusText) && (!statusText.equals(getString(R.string.no_track))))
                            nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.TRACK_CHANGED".equals(what)) {
            } else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.ERROR".equals(what)) {
                String errorMessage = intent
                        .getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    // A non-null error message replaces the track title.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * PlaylistManagerReceiver receives the results of the various playlist
     * operations.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED replace the playlist with the manager's list and give it the current
         * shuffle and repeat modes; NOT_LOADED starts an expansion, and an ERROR_EXPANDING status
         * hides the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // sameAsService is computed against the old playlist before it is replaced; it is
                // also true when the service holds no list, and false when there is no service.
                boolean sameAsService = true;
                if ((null == audioService) || ((null != audioService.getPlaylist())
                        && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    sameAsService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio604236_PlaylistManager
                        .getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again at once.
                    savePlaylist();
                    // When the service was on the old copy of this list, it is switched to the new
                    // instance after syncServicePlaylist.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (null != audioService) {
                        if (isCurrentPlaying()) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                startBlink();
                            }
                        }
                    }
                }
            } else if ("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // There is no saved version of the playlist yet.
                expandPlaylist();
            } else if ("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as LOADED, except that the list is not saved here, since the expand
                // intent asked the manager to save it, and the spinner is hidden even when no list
                // came back.
                boolean sameAsService = true;
                if ((null == audioService) || ((null != audioService.getPlaylist())
                        && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    sameAsService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio604236_PlaylistManager
                        .getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefresh();
            } else if ("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status is read with valueOf, which throws on an unknown name; only
                // ERROR_EXPANDING acts, by hiding the spinner.
                String statusValue = intent.getStringExtra(
                        "com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.STATUS");
                if (null != statusValue) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusValue);
                    switch (status) {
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

    /**
     * expandPlaylist asks the PlaylistManager to expand the playlist from the
     * track resource arrays.
     */
    private void expandPlaylist() {
        // The manager is seeded through setCurrentPlaylist with a list built from the builder
        // settings before the intent starts. The intent then passes the four track resource array
        // ids, the file name and a flag to save after expanding; the spinner shows until
        // PLAYLIST_EXPANDED or an error comes back.
        Intent expandIntent = new Intent(
                "com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio604236_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.title = "Audio604236/playlist_12";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio604236_PlaylistManager
                .setCurrentPlaylist(expander.build());
        expandIntent.putExtra(
                "com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio604236_track_files
        );
        expandIntent.putExtra(
                "com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio604236_track_titles
        );
        expandIntent
                .putExtra(
                        "com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio604236_track_descriptions
                );
        expandIntent.putExtra(
                "com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio604236_track_types
        );
        expandIntent.putExtra(
                "com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.FILENAME",
                "Audio604236_playlist.json"
        );
        expandIntent.putExtra(
                "com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(expandIntent);
        showRefresh();
    }

    /**
     * Asks the PlaylistManager to load the saved playlist.
     *
     * @param maxAgeMillis the maximum age of the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
        // receiver expand the list instead.
        Intent loadIntent = new Intent(
                "com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.action.LOAD", null, this,
                Audio604236_PlaylistManager.class);
        loadIntent.putExtra(
                "com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.FILENAME",
                "Audio604236_playlist.json"
        );
        loadIntent.putExtra(
                "com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );
        startService(loadIntent);
    }

    /**
     * Brings the cache states of the playlist items in line with the files on
     * storage and with what the service is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; the background work reads and updates this activity's
         * fields and services through it.
         */
        Audio604236 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((null != playlist) && (null != activity.audioCacheService)) {
                boolean storageReady = ConnectionChecker.isStorageReady();
                boolean downloadAllowed = ConnectionChecker.isDownloadAllowed();
                if (null != activity.audioService) {
                    boolean samePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in, so no row
                    // counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (null != trackItem) {
                            String url = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    // An item marked available whose file is gone, or whose
                                    // storage is not ready, loses its cached mark.
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused, that is
                                    // stopped, keeps its state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (null != trackItem) {
                            String url = trackItem.uri;
                            if (activity.audioCacheService.isItemKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.path)) {
                                        // Available items whose file is still present need no
                                        // change and are skipped, as are unavailable items that
                                        // are not DOWNLOADED.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (null != activity.recyclerView)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
