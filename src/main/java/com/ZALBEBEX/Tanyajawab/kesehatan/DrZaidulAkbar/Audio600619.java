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

public class Audio600619
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{

    //
    // Constants
    //

    // Private constants
    private static final int PLAYLIST_REFRESH_INTERVAL_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Permission request types
    private static final int REQUEST_TYPE_RINGTONE = 1;
    private static final int REQUEST_TYPE_NOTIFICATION = 2;
    private static final int REQUEST_TYPE_ALARM = 3;

    // Context menu groups
    private static final int MENU_GROUP_ID_RINGTONE = 1;
    private static final int MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int MENU_GROUP_ID_ALARM = 3;
    private static final int MENU_GROUP_ID_SHARE = 4;
    private static final int MENU_GROUP_ID_INFO = 6;

    // Preferences constants
    private static final String PLAYLIST_STATE_PREF = "playerState";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    // State constants
    private final static String TRACK_TITLE_STATE = "StatusText";
    private final static String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    private final static String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    private final static String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLLY_STATE = "TrackInfoScrollY";
    private final static String LAST_BAD7_HTML_STATE = "LastBad7Html";

    private final static String START_PROGRESS_STATE = "StartProgressWhenActionReady";
    private final static String REFRESH_NEEDED_STATE = "NeedRefreshAction";
    private final static String PLAYLIST_EXPANDABLE_STATE = "PlaylistIsExpandable";

    //
    // Public classes
    //



    /**
     * Receiver for the <code>SetRingtoneService</code>
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.ERROR".equals(action))
            {
            }
        }

    }



    /**
     * Receiver for playlist manager messages
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;

                // Should the audio service get the new playlist?
                boolean changeAudioService =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Read both modes before the playlist field is replaced. When no preferences are
                // available, getRepeatMode and getShuffleMode fall back to the current playlist's
                // modes, so reading them after the assignment below would return the loaded
                // playlist's modes instead of the ones in use. changeAudioService, above, must
                // also be computed first, because it compares the service's playlist with the
                // playlist being replaced.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Get the loaded playlist
                newPlaylist = Audio600619_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the service's playlist with the new one
                    removeBadTracks(playlist);

                    // Refresh the recyclerView with the new playlist
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // If there is an associated audio service, then update the
                    // playlist there
                    if (changeAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        // Resetting startPosition to 0 always follows setPlaylist in this class.
                        // The service is only redirected when it had no playlist or was playing
                        // the previous version of this activity's playlist.
                        audioService.startPosition = 0;
                    }

                    // Update the controls
                    updateControls();

                    // Blink the elapsed time only when the service is paused on this activity's
                    // playlist. A paused track from another playlist must not blink here.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused)
                    {
                        // Start blinking the track title if this is a paused track
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }

            // Handle a failure to load the playlist
            else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // A failed load of the saved playlist file falls back to expanding the playlist
                // from the resource arrays, which also starts the refresh animation.
                expandPlaylist();
            }

            // Handle an expanded playlist from the playlist manager
            else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;

                // Should the audio service get the new playlist?
                boolean changeAudioService =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // As in the loaded case, the modes and changeAudioService must be read while the
                // playlist field still holds the old playlist. Reading them after the assignment
                // below changes their meaning.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Get the expanded playlist
                newPlaylist = Audio600619_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the service's playlist with the new one
                    removeBadTracks(playlist);

                    // Refresh the recyclerView with the new playlist
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If there is an associated audio service, then set the
                    // playlist there
                    if (changeAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Remove the progress
                stopRefreshAnimation();
            }

            // Handle a saved playlist
            else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }

            // Handle an error from the playlist manager
            else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusName = intent.getStringExtra(
                        "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // The STATUS extra must be an exact PlaylistStatus constant name, or valueOf
                    // throws. A missing extra is skipped by the null check above.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }



    /**
     * Receiver for audio cache service messages
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }



    /**
     * Receiver for audio service messages
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If the service is not playing from this activity's playlist,
            // then ignore these messages
            if (!isPlaylistActive())
                return;

            if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra(
                        "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not an exact PlaybackState
                // constant name. Every STATE_CHANGED broadcast must therefore carry that extra.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Update the play/pause buttons
                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;

                    case Stopped:
                        // Reset the seekbar and elapsed time
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        // Update the play/pause buttons
                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        // If a track title is shown, then clear it
                        if (trackTitle != null &&
                                !trackTitle.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updateControls();

                        // Update the play/pause buttons
                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        break;

                    case Paused:
                        // Update the play/pause buttons
                        updatePlayPauseButtons(false);

                        // Start blinking the track info for a paused track
                        if (titleBlinker != null)
                            titleBlinker.start();

                        break;

                    default:
                        break;
                }

                // Update the playlist to show state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // Update the current position
            else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seekbar and elapsed time
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                            "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }

            // Update the player status
            else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String statusText = intent.getStringExtra(
                        "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the "no track" placeholder. A real text is blanked
                // when the service has stopped while a real title is shown, so a late broadcast
                // cannot bring back a stopped track's title.
                if (statusText == null || statusText.length() == 0)
                    statusText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
                {
                    // Playback has stopped, so clear the title
                    statusText = "";
                }
                setTrackTitle(statusText);
            }

            // Handle a change of track
            else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            // Handle an error event
            else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra(
                        "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title unchanged.
                if (errorMessage != null)
                {
                    // Show the error message on the screen
                    setTrackTitle(errorMessage);
                }
            }
        }

    }



    /**
     * Task that synchronizes the cache service status with the track cached
     * files
     */
    final class CacheSyncTask
        extends AsyncTask<Object, Integer, Boolean>
    {

        final Audio600619 activity;

        /**
         * Constructor
         * @param activity the activity to whom this task belongs
         */
        public CacheSyncTask(Audio600619 activity)
        {
            // Initialize the object
            super();

            // Save the parameters
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Object... params)
        {
            // Assume there will be no changes
            boolean hasChanges = false;

            // Read the shared fields once, since the UI thread may replace them while this runs
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;

            // Check each item in the playlist against the cache service
            if (playlist != null && activity.cacheService != null)
            {
                boolean replacePlaylist = ConnectionChecker.isStorageReady();
                boolean useMobileNetworks = ConnectionChecker.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(
                                    audioService.getPlaylist());
                    AudioItem currentItem = (isSamePlaylist ?
                            audioService.getCurrentItem() :
                            AudioItem.empty());

                    int count = playlist.size();
                    AudioItem audioItem;
                    // Stops at the first check after cancellation. Changes already sent to the
                    // cache service stay applied.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem =
                                    audioItem.isSameAs(currentItem);

                            if (this.activity.cacheService.isItemKnown(uri))
                            {
                                CacheItem cacheItem =
                                        this.activity.cacheService.getCacheItem(uri);
                                // getCacheItem is trusted to return an item whenever isItemKnown
                                // is true.
                                if (cacheItem.available)
                                {
                                    // Is the cached file still there?
                                    boolean status =
                                            (replacePlaylist &&
                                                 this.activity.isCachedFile(cacheItem.path));

                                    // If this item was available from the
                                    // cache, but currently is not, then mark
                                    // it as not available
                                    if (!status)
                                    {
                                        this.activity.cacheService.setItemCached(
                                                uri, false);
                                        hasChanges = true;
                                    }
                                }

                                // If this item was not available, but the file
                                // is there, then mark it as available
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Is the cached file still there?
                                    boolean status =
                                            (replacePlaylist &&
                                                     this.activity.isCachedFile(
                                                             cacheItem.path));

                                    // Mark its availability
                                    if (status)
                                        this.activity.cacheService.setItemCached(
                                                uri, true);

                                    // Otherwise, reset its state
                                    else
                                        this.activity.cacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);

                                    hasChanges = true;
                                }

                                // If downloading is allowed and the item was
                                // queued, then start downloading it
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is neither live nor undownloadable. The PLAYING and
                                // STREAMING reset below is checked only when this branch is not
                                // taken.
                                if (useMobileNetworks &&
                                        status == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream())
                                    {
                                        this.activity.cacheService.downloadFile(audioItem.uri);
                                        // The state was not changed, so no
                                        // need to set hasChanges = true
                                    }
                                }

                                // If the cache state is streaming/playing, but
                                // the corresponding playlist item is either
                                // not the current item or it is not the
                                // currently active playlist item, then mark
                                // its state as STOPPED
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isSamePlaylist || !isCurrentItem)
                                    {
                                        this.activity.cacheService.
                                                setItemStatus(uri,
                                                        CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }

                            // The current item's state is rewritten on every run while playing or
                            // paused, so the adapter is refreshed after each run.
                            if (isSamePlaylist && isCurrentItem)
                            {
                                // If streaming/play the current item, then
                                // set its state to the corresponding playback
                                // state
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        this.activity.cacheService.setItemStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                    else
                                        this.activity.cacheService.setItemStatus(
                                                uri, CacheItem.CacheState.PLAYING);

                                    hasChanges = true;
                                }

                                // If the current item is paused, then set
                                // its state to paused as well
                                else if (audioService.isPaused())
                                {
                                    this.activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PAUSED);

                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }

                // The audio service is not available, so only synchronize the
                // availability of the cached files
                else
                {
                    // Check each item in the playlist against the cache
                    // service
                    int count = playlist.size();
                    AudioItem audioItem;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            // Is the item known to the cache service?
                            if (this.activity.cacheService.isItemKnown(uri))
                            {

                                CacheItem cacheItem =
                                        this.activity.cacheService.getCacheItem(uri);

                                // If this item was available from the cache,
                                // but currently is not, then mark it as not
                                // available
                                if (cacheItem.available)
                                {
                                    // Is the cached file still there?
                                    boolean status =
                                            (replacePlaylist && this.activity.isCachedFile(cacheItem.path));

                                    // A file that is still present changes nothing, so this skips
                                    // setting hasChanges.
                                    if (status)
                                        continue;

                                    this.activity.cacheService.setItemCached(
                                            uri, false);
                                }

                                // If this item was not available, but the file
                                // is there, then mark it as available
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Is the cached file still there?
                                    boolean status =
                                            (replacePlaylist &&
                                                 this.activity.isCachedFile(
                                                         cacheItem.path));

                                    if (status)
                                        this.activity.cacheService.setItemCached(
                                                uri, true);

                                    // Otherwise, reset its state
                                    else
                                        this.activity.cacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;

                                hasChanges = true;
                            }
                        }
                    }
                }
            }

            // There is no cache service
            else if (this.activity.playlist != null)
            {
                AudioCacheService cacheService = this.activity.cacheService;
            }

            return hasChanges;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // A cancelled task leaves the list untouched. result is never null, because
            // doInBackground always returns a boolean.
            if (!isCancelled())
            {
                // If the cache service has changed, then notify the list's
                // adapter
                if (result && this.activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter =
                            this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

    }



    //
    // Private variables
    //

    private static boolean initialized = true;
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    private boolean pendingAutoPlay;

    // Number of the track to auto play when the service is bound. -1 means do
    // not auto-play
    private int autoPlayIndex = -1;

    // Default source index used for the share text
    int labelIndex = -1;

    private boolean playlistExpandable;
    private boolean retainingInstance;

    // Views
    AudioItem pendingItem;
    int infoScrollY;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // State variables
    private int pendingType = -1;
    private int pendingTrack = -1;
    private boolean startProgressWhenReady;
    private boolean refreshNeeded;
    volatile String lastBadHtml;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    private String trackTitle;

    // Background tasks
    private CacheSyncTask cacheTask;
    AsyncMetadataLoader infoTask;

    // Parameter variables
    private Playlist playlist;
    boolean showingTrackInfo;
    private View infoDialogView;

    // Device
    private int displayRotation = -1;

    // Handlers
    private final Handler handler = new Handler();

    // Broadcast receivers
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Views
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    private int toolbarColor;
    private Toast toast = null;

    // Default control colors
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // Variables
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkOn = false;
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        // Order matters here. The controls are updated first, then the service and activity
        // playlists are reconciled, then any pending auto-play runs against the reconciled
        // playlist, and last the indicators are refreshed from the final modes.
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service)
        {
            // Get the service object
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Update the controls
            updateControls();

            // If this is a paused track, then start blinking the track info
            if (audioService != null && isPlaylistActive() &&
                    audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused)
            {
                // Start blinking the track title if this is a paused track
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            // Reset the service's playlist if playing from the activity's
            // and the playlists are equivalent
            if (playlist != null && audioService != null)
            {
                Playlist  servicePlaylist = audioService.getPlaylist();

                // Does the service have a playlist?
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Do the playlists have the same tracks?
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Use the playlist from the service so any shuffling
                        // is kept
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                else
                {
                    // Replace the service playlist with the one from the
                    // activity
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // This runs unconditionally once connected. refreshPlaylistView, by contrast,
                // plays only when the service is stopped or paused on another playlist.
                // autoPlayIndex takes precedence over pendingAutoPlay, and both are consumed.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }



        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }

    };
    private AudioCacheApi pendingLoad;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the service object
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is set before the per-activity file is passed to
            // mergeAndDelete. Keep this order.
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio600619_cache.dat");

            // Synchronize the tracks with the cache
            cacheTask = new CacheSyncTask(Audio600619.this);
            cacheTask.execute();
        }



        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // A load request recorded against the old connection is dropped when the service
            // disconnects.
            pendingLoad = null;
        }

    };

    // Toggles the visibility of the elapsed time while a track is paused
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // The first run after resetTitleBlink hides the text, because blinkOn starts
                // false. Each later run flips the visibility.
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seekbar and elapsed time every second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // A position of -1 means no position is known. setProgress(-1) is clamped by
                // ProgressBar to its minimum, and the label shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // The updater reschedules itself every 1000 ms only while playing. Once playback
                // stops or pauses, the chain ends until updateControls posts it again.
                if (audioService.isPlaying())
                    seekBar.postDelayed(Audio600619.this.progressUpdater, 1000L);
            }
        }
    };

    //
    // Private methods
    //



    /**
     * Builds a description of this audio item
     * @param item the item to describe
     * @return the shared text to use in the share intent
     */
    private String describeItem(AudioItem item)
    {
        // Example: title "Talk", artist "Ann", no album, year "Y", URI "u" gives "Talk (Ann, Y)
        // u". Commas appear only between present parts, and the parentheses are left out when
        // artist, album and year are all empty. A non-empty result is passed as the argument of the
        // listening_to string, and an empty one is returned as an empty string.
        String trackInfo = "";

        if (item != null)
        {
            // If the title is not empty, then use it in the description. Append
            // the artist, album or year to the description
            String labelText = item.title;
            if (labelText != null && labelText.length() > 0)
            {
                // Get the non-empty items
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;

                boolean isArtistValid =
                        (artistText != null && artistText.length() > 0);
                boolean isAlbumValid =
                        (albumText != null && albumText.length() > 0);
                boolean isYearValid =
                        (yearText != null && yearText.length() > 0);

                // If there are any values to show, then append them to the
                // label
                if (isArtistValid || isAlbumValid || isYearValid)
                {
                    labelText += " (";

                    // Append the artist
                    if (isArtistValid)
                    {
                        labelText += artistText;

                        // Append the album
                        if (isAlbumValid)
                            labelText += ", " +
                                    albumText;

                        // Append the year
                        if (isYearValid)
                            labelText +=
                                    ", " + yearText;
                    }

                    // Append the album
                    else if (isAlbumValid)
                    {
                        labelText += albumText;

                        // Append the year
                        if (isYearValid)
                            labelText += ", " +
                                    yearText;
                    }

                    // Append the year
                    else if (isYearValid)
                        labelText += yearText;

                    // Append the closing paren
                    labelText += ")";
                }

                // Append the track's URI
                if (item.isShareable())
                {
                    if (labelText.length() > 0)
                        labelText += " ";
                    labelText += item.uri;
                }

                trackInfo = labelText;
            }

            // Without a title, use the URI
            else if (item.uri != null && item.uri.length() > 0)
                trackInfo = item.uri;
        }

        return (trackInfo.length() > 0 ?
                getString(R.string.listening_to, trackInfo) : "");
    }



    /**
     * Requests permission to write to storage for the specified track
     * @param type the type of ringtone to set
     * @param track the index of the track in the playlist
     */
    private void requestStoragePermission(int type, int track)
    {
        // Set the values
        pendingType = type;
        // The type is stored before any dialog or permission request. The permission result
        // arrives later and reads pendingTrack rather than the parameter.
        pendingTrack = track;

        // Check if writing to storage is not already permitted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user and request the permission
                // once the user accepts it
                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The ringtone type doubles as the permission request code.
                                // onRequestPermissionsResult maps codes 1 to 3 back to ringtone,
                                // notification and alarm, so these values must stay distinct from
                                // REQUEST_WRITE_SETTINGS (50) and from any code the superclass
                                // handles.
                                ActivityCompat.requestPermissions(
                                        Audio600619.this,
                                        new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Declining, or any other button, forgets the pending track, so a
                                // later result cannot act on it.
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            }

                            default:
                            {
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            }

            // No explanation needed, we can request the permission.
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }

        // Permission was granted
        else
        {
            // With permission already granted, act at once. An unknown type sets nothing, but the
            // pending values are still cleared below.
            switch (type)
            {
                case REQUEST_TYPE_RINGTONE:
                    setTrackAs(track,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_TYPE_NOTIFICATION:
                    setTrackAs(track,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_TYPE_ALARM:
                    setTrackAs(track,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset the pending variables
            pendingType = -1;
            pendingTrack = -1;
        }
    }



    /**
     * Loads the expanded playlist asynchronously
     * @param maximumAge the maximum age of the playlist in milliseconds for
     *                   it to be used as is
     */
    private void loadPlaylist(long maximumAge)
    {
        // Try to get the playlist file from internal storage
        Intent intent = new Intent(
                "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.action.LOAD",
                null, this, Audio600619_PlaylistManager.class);
        // The same file name is used by expandPlaylist, savePlaylist and the download-and-play
        // load intent. All four must agree.
        intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME",
                "Audio600619_playlist.json");
        // Age in milliseconds. onCreate passes 0 while track info is shown or being fetched, and
        // otherwise PLAYLIST_REFRESH_INTERVAL_MILLISECS: 1000 × 60 × 60 × 24 = 86,400,000 ms, one
        // day, which fits in an int.
        intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maximumAge);

        // Load the playlist
        startService(intent);
    }



    /**
     * Fills the track info fields from the item and its stream metadata
     * @param item the item whose info is shown
     * @param metadata the stream metadata, if any
     */
    private void fillTrackInfo(AudioItem item, DownloadResult metadata)
    {
        String shoutcastText;
        // The empty result is recognised by identity, so a failed fetch must pass the same
        // instance that DownloadResult.empty() returns.
        if (metadata != null && metadata != DownloadResult.empty())
        {
            String separator = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, two line separators,
            // then the song title. Example: "Talk", then a blank line, then "Live set".
            this.infoTitle = (metadata.getSongTitle().length() > 0 ?
                    item.title + separator + separator + metadata.getSongTitle() :
                    item.title);
            // A non-zero status counts as online.
            shoutcastText = getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + separator +
                    getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        }
        else
        {
            this.infoTitle = item.title;
            shoutcastText = "";
        }
        this.infoShoutcast = shoutcastText;
        // Artist, album and year are always blanked, so onPrepareDialog keeps those sections
        // hidden.
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = item.description;
    }



    /**
     * Replaces the progress dialog with the track info dialog
     * @param item the item whose info is shown
     * @param metadata the stream metadata, if any
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult metadata)
    {
        // Cleared at once, so onSaveInstanceState no longer stores the item for a repeat fetch,
        // and the progress dialog's cancel listener no longer finds a task.
        this.infoTask = null;
        this.pendingItem = null;
        if (handler != null)
        {
            // The dialog work is posted to the handler created with the activity, so callbacks
            // from background tasks reach the dialogs through its thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the progress dialog before showing the info dialog, so both are never
                    // shown together.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    // A newly fetched result always starts scrolled to the top.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }



    /**
     * Use this activity's context to start the playlist expansion service
     */
    private void expandPlaylist()
    {
        // Get the intent to expand the playlist into a file
        Intent intent = new Intent(
                "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio600619_PlaylistManager.class);

        // Create the playlist that will be expanded
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.title = "Audio600619/playlist_3";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Both expansion paths use the class name as id, so the resource build in onCreate
        // and the manager's expansion produce the same id.
        expander.id = getClass().getName();
        // The playlist to expand is handed to the manager before the service starts. The manager
        // reads it from there, not from the intent.
        Audio600619_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio600619_track_files);
        intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio600619_track_titles);
        intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio600619_track_descriptions);
        intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio600619_track_types);

        intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME",
                "Audio600619_playlist.json");
        // Expanding also saves the result, so the next onCreate can load the file instead of
        // expanding again.
        intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // Expand the tracks into a playlist
        startService(intent);

        // Start the refresh progress
        startRefreshAnimation();
    }



    /**
     * Set up the playlist that will be played when the music is played
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // Set up the list adapter - Make sure there is only one adapter with
        // the listeners added only once
        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        // Only one adapter is ever attached. Later refreshes swap its playlist, so the listeners
        // passed to the constructor are registered once.
        if (playlistAdapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio600619));
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)this.recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        // Synchronize the tracks with the cache
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask(this);
        cacheTask.execute();

        // Restore the selected index
        restoreListPosition();

        // Start any requested playback
        if (playlist != null && audioService != null)
        {
            // Auto-play is honoured only when the service is stopped, or paused on another
            // playlist. Otherwise the service keeps its current track. autoPlayIndex is consumed
            // either way.
            if (autoPlayIndex >= 0)
            {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayIndex);

                autoPlayIndex = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            else
                return;

            pendingAutoPlay = false;
        }
    }



    /**
     * Returns the activity's shared preferences
     * @return <code>null</code> when no preferences could be conjured
     */
    private SharedPreferences getPrefs()
    {
        // All Audio activities share this preferences file for the shuffle and repeat modes. The
        // list position uses the per-activity getPreferences file instead.
        return getSharedPreferences("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.AudioActivity", 0);
    }



    private Playlist.RepeatMode getRepeatMode()
    {
        // Get the repeat mode or the default repeat mode
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        // The chain is preferences, then the local playlist, then the service, then OFF. Because
        // loadRepeatPref returns OFF for a missing key, the later sources are used only when no
        // preferences object exists.
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;

            // Get the repeat mode settings from the service
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();

            // Use the default repeat mode setting
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        // Return the repeat mode
        return repeatMode;
    }



    private Playlist.ShuffleMode getShuffleMode()
    {
        // Get the shuffle mode or the default shuffle mode
        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        // Same order as getRepeatMode: preferences, local playlist, service, then SEQUENTIAL.
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;

            // Get the shuffle mode settings from the service
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();

            // Use the default shuffle mode setting
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        // Return the shuffle mode
        return shuffleMode;
    }



    private Playlist.RepeatMode loadRepeatPref()
    {
        Playlist.RepeatMode repeatMode;
        SharedPreferences settings = getPrefs();

        // If there are no settings, then return null
        if (settings != null)
            repeatMode =
                    Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_PREF,
                    Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;

        return repeatMode;
    }



    private Playlist.ShuffleMode loadShufflePref()
    {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences settings = getPrefs();

        // If there are no settings, then return null
        if (settings != null)
        {
            String defaultValue =
                    Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = settings.getString(PLAYLIST_MODE_PREF,
                    defaultValue);
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(modeName);
        }
        else
            shuffleMode = null;

        return shuffleMode;
    }



    /**
     * Restore the list position
     */
    private void restoreListPosition()
    {
        // Get the corresponding preference file
        SharedPreferences settings = getPreferences(0);
        if (settings != null)
        {
            // Get the index to restore
            int index = settings.getInt("listIndex", 0);

            // Apply the change
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(index);
        }
    }



    /**
     * Saves the list position, the player state and the index of the current
     * track
     */
    private void saveListPosition()
    {
        // Make sure there is a list to save
        if (this.layoutManager != null)
        {
            // Get the position of the first visible child in the list
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            if (index == -1)
                index = 0;

            // Get the corresponding preference file
            SharedPreferences settings = getPreferences(0);
            if (settings != null)
            {
                // Save the bookmark
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    // Save the visible item's position within the list
                    editor.putInt("listIndex", index);

                    // If there is a playlist, then save the index of the
                    // currently-selected track
                    if (this.playlist != null)
                    {
                        // Save the state
                        editor.putString(PLAYLIST_STATE_PREF,
                                this.playlist.playbackState.name());

                        // Save the track index
                        editor.putInt("currentTrack",
                                this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }



    private boolean isPlaylistActive()
    {
        // True only when both exist and hold the same tracks. Controls and broadcasts are tied to
        // this test.
        boolean b = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return b;
    }



    private boolean canWriteSettings()
    {
        boolean canWriteSettings;
        // Below API 23 (M) there is no runtime check for writing settings, so it counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        else
            canWriteSettings = true;
        return canWriteSettings;
    }



    /**
     * Checks whether this device has a phone
     * @return <code>true</code> unless the device reports no phone type
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only an explicit PHONE_TYPE_NONE
        // disables ringtone features.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }



    private static boolean hasExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }



    /**
     * Checks whether the cached file exists
     * @param path the cached file's path
     * @return <code>true</code> when the file is in the cache
     */
    private boolean isCachedFile(String path)
    {
        // A null or empty path, or no bound cache service, counts as not cached.
        return cacheService != null && path != null && path.length() > 0 &&
                new File(path).exists();
    }



    /**
     * Synchronizes the audio service's playlist with the specified one
     * @param newPlaylist the playlist to hand to the audio service
     */
    private void removeBadTracks(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareComparison();
                // Callers assign the new playlist to the playlist field before calling, so this
                // compares the service's playlist with the new one. When they are the same object,
                // the index search and the isSamePlaylist test are skipped, and only the playback
                // state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    // If the service's playlist has different tracks, leave it alone. This return
                    // also skips the setPlaylist call at the end, so the service keeps its own
                    // list and state.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Reuse the service's current index only when the item at that index is still
                    // the service's current item. Otherwise look the current item up in the new
                    // playlist, first by item and then by URI. A reused index assumes both lists
                    // hold the same tracks in the same positions, as isSamePlaylist above
                    // requires.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1, or one outside the new playlist, is ignored. The new
                    // playlist then keeps whatever current index it already had.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copied only when the service already had a playlist. A service with no playlist
                // receives the new one with its own playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Every setPlaylist call in this class is followed by resetting startPosition to 0.
            // Keep the two together.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }



    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // Update the shuffle button accordingly
        ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current drawable and changes only its tint.
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }



    /**
     * Sets the shuffle mode of the local and the service playlists
     * @param shuffleMode the shuffle mode to set
     * @param statusMessage the message to show, if any
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
    {
        // Set the status of the local playlist
        if (playlist != null)
        {
            // The local playlist is shuffled first. isIdenticalTo below then keeps the service
            // from shuffling it a second time when both are the same playlist.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Set the status of the audio service's playlist
        Playlist servicePlaylist =
                (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            // Shuffle the service playlist unless it is the local playlist
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ?
                            !servicePlaylist.isIdenticalTo(playlist) : true))
                servicePlaylist.shuffle();
        }

        // Update the indicator
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(Audio600619.PLAYLIST_MODE_PREF,
                        shuffleMode.name());
                // commit, rather than apply, so the mode is written before the next getShuffleMode
                // reads it.
                editor.commit();
            }
        }

        // Notify the user
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }



    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // Update the repeat button accordingly
        ImageView repeatView =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(Audio600619.this,
                            R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    // An unknown mode returns early and keeps the inactive tint. Every other mode
                    // falls through to the shared setColorFilter below.
                    return;
            }

            repeatView.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }



    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
    {
        // Set the status of the audio service
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);

        // Set the status of the local playlist
        if (this.playlist != null)
            this.playlist.repeatMode =
                    repeatMode;

        // Update the indicator
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(Audio600619.REPEAT_MODE_PREF,
                        repeatMode.name());
                editor.commit();
            }
        }

        // Notify the user
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }



    /**
     * Shows a dialog with OK and Cancel buttons
     * @param message the message to show
     * @param clickListener the listener for both buttons
     * @param cancelListener the listener for cancelling the dialog
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, so the listener must switch on which to tell them
        // apart.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }



    /**
     * Shows either the play or the pause button
     * @param playing whether a track is playing
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing this activity's playlist. Exactly one of the two buttons
        // is visible after this runs.
        boolean showPause = playing && isPlaylistActive();

        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null)
        {
            if (showPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
            if (showPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }



    /**
     * Checks whether or not the specified HTML is new
     * @param html the HTML to check
     * @return <code>true</code> when the HTML is not due to a bad7 file
     */
    private boolean isNewHtml(String html)
    {
        // Null counts as not new, so a null URI is never fetched. Only the last failing URI is
        // remembered, so an earlier failing one is fetched again.
        boolean isNewHtml = false;

        // Make sure some HTML was provided
        if (html != null)
        {
            // Is this HTML new?
            isNewHtml = !html.equals(lastBadHtml);
        }

        // Return the result
        return isNewHtml;
    }



    /**
     * Show a toast on the UI
     * @param message the message to show
     */
    private void showToast(final String message)
    {
        // One Toast is reused, so rapid messages replace each other instead of queueing.
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }



    /**
     * Requests permission to write settings
     * @param type the type of ringtone to set
     * @param track the index of the track in the playlist
     */
    private void requestWriteSettingsPermission(int type, int track)
    {
        // Set the type
        pendingType = type;
        pendingTrack = track;

        // Ask the user to allow writing the settings
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Open the system settings for this app
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens this package's own write-settings page. The outcome comes
                                // back through onActivityResult with REQUEST_WRITE_SETTINGS.
                                intent.setData(Uri.parse(
                                        "package:com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            }

                            default:
                            {
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }



    private void setTotalTime(String totalTime)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null)
            this.totalTimeView.setText(totalTime);
    }



    private void applyThemeColors(int newColor)
    {
        // -1 means take the color from the toolbar theme. If there is no toolbar theme,
        // activeColor keeps its previous value.
        if (newColor == -1)
        {
            // Use the foreground color of the toolbar theme
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.activeColor = newColor;
            }
        }
        else
            this.activeColor = newColor;

        // The inactive color defaults to the active one and is replaced only when a toolbar theme
        // supplies a secondary color.
        this.inactiveColor = this.activeColor;

        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            this.inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeId), this.activeColor);

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView viewText = (TextView)findViewById(R.id.track_title);
        if (viewText != null)
            viewText.setTextColor(this.activeColor);

        viewText = (TextView)findViewById(R.id.time_current);
        if (viewText != null)
            viewText.setTextColor(this.activeColor);

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
            indicatorView.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

        indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
            indicatorView.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

        viewText = (TextView)findViewById(R.id.time_total);
        if (viewText != null)
            viewText.setTextColor(this.activeColor);
    }



    /**
     * Attempts to set the ringtone to the specified track
     * @param track the index of the track in the playlist
     * @param type the type of ringtone to set
     */
    private void setTrackAs(int track, int type)
    {
        // Is there an external sdcard?
        if (hasExternalStorageMounted())
        {
            AudioItem item = null;

            // Retrieve the selected item in the list
            if (this.playlist != null)
            {
                if (this.playlist.isValidIndex(track))
                    item = this.playlist.getItem(track);

                // Notify the user if the retrieval failed
                if (item == null)
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();

                // Do not allow live streams
                else if (item.type.isLiveStream())
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundLabel(type)),
                            Toast.LENGTH_LONG).show();

                // A ringtone cannot be set on a device without a phone
                else if (!hasCellularPhone()
                        && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }

                // Let the service set the sound
                else
                {
                    Intent intent =
                            new Intent(Audio600619.this,
                                    SetRingtoneService.class);
                    intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                }
            }

            // There is no playlist
            else
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }

        // The external storage card is not available
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundLabel(type)),
                    Toast.LENGTH_LONG).show();
    }



    private void setCurrentTime(String currentTime)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
            this.currentTimeView.setText(currentTime);
    }



    private void playTrack(int index)
    {
        // The current index is set before the adapter item is fetched, so the playlist and the
        // play intent agree on the track.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // recyclerView is always non-null after onCreate. An index the adapter cannot resolve
        // plays nothing.
        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = (playlistAdapter != null ?
                playlistAdapter.getItem(index) :
                null);

        if (item != null && audioService != null)
        {
            // Set the service's playlist, but do not auto-start
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // Send an intent to the service
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio600619.this,
                    audioService.getClass());
            intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", index);
            startService(intent);

            // Clear the title view to force the service to update it
            titleView = null;

            // Bind to the audio service if it is not bound yet
            if (!serviceBound)
            {
                // When not yet bound, bind with the play intent and return. onServiceConnected
                // calls updateControls once the connection is made.
                bindingPending = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }



    private static String getEventName()
    {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }



    private String getSoundLabel(int type)
    {
        int label;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;

            default:
                // Only the three RingtoneManager types are accepted. Any other value throws.
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return getString(label);
    }



    private void setTrackTitle(String text)
    {
        // The text is stored even when the view is missing, so onSaveInstanceState still saves it.
        this.trackTitle = text;
        if (this.titleView == null)
            this.titleView = (TextView)findViewById(R.id.track_title);
        if (this.titleView != null)
            this.titleView.setText(text);
    }



    private void startRefreshAnimation()
    {
        // Start the refresh progress
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            // The options menu may not exist yet. If so, startProgressWhenReady defers the start
            // to onCreateOptionsMenu, and the value survives rotation through the saved state.
            this.startProgressWhenReady = false;
        }
        else
            this.startProgressWhenReady = true;
    }



    private void stopRefreshAnimation()
    {
        // Stop the refresh progress
        if (this.refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        this.startProgressWhenReady = false;
    }



    private void updateControls()
    {
        // The seekbar is looked up again on every call, because onStop clears it.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            // If there is an active audio service using this activity's
            // playlist...
            if (audioService != null && isPlaylistActive())
            {
                // ...update the UI elements with the associated values

                seekBar.setEnabled(true);
                if (this.audioService.isPrepared())
                {
                    seekBar.setMax(this.audioService.getDuration());

                    // A title from the service replaces only a missing or placeholder title, so a
                    // "now playing" text already shown is kept.
                    if (titleView == null || trackTitle == null ||
                            trackTitle.equals(getString(R.string.no_track)))
                        setTrackTitle(this.audioService.getNowPlayingText());

                    int position = this.audioService.getCurrentPosition();
                    String timestamp;
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        timestamp = TimeFormat.format(position);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        timestamp = "0:00";
                    }
                    setCurrentTime(timestamp);

                    int duration = this.audioService.getDuration();
                    if (duration != -1)
                        timestamp = TimeFormat.format(duration);
                    else
                        timestamp = "0:00";
                    setTotalTime(timestamp);

                    // Should the progress bar continue to be updated?
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
                else
                    this.seekBar.setProgress(0);

                // Allow user to move the slider
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser)
                            {
                                // Move to the selected spot
                                if (fromUser && audioService != null)
                                {
                                    // If the audio service is playing from
                                    // this activity, then call the service
                                    // to move to the requested position
                                    if (isPlaylistActive())
                                        audioService.seekTo(progress);

                                    // Update the time to play
                                    setCurrentTime(
                                            TimeFormat.format(progress));
                                }
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            }

            // Otherwise, there is no service, so reset the fields
            else
            {
                seekBar.setEnabled(false);

                // Reset the fields
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // With no active service, the placeholder title is shown and the elapsed-time
                // blinking is stopped.
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                // Update the playlist to show state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }



    /**
     * Use this activity's context to start the playlist saving service
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.action.SAVE",
                null, this,
                Audio600619_PlaylistManager.class);
        intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME",
                "Audio600619_playlist.json");

        // Save the playlist
        Audio600619_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }



    private void resetTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Record the user starting to play a track
     * @param index the index of the track played
     */
    @Override
    public void onTrackSelected(int index)
    {
        // Negative indices come from rows that are no longer bound and are ignored.
        if (index < 0)
            return;

        playTrack(index);

        // Send "media" event
        String eventName = getEventName();
        String eventValue = getActivityTitleForAnalytics();
    }



    /**
     * Creates the context menu for the specified track
     * @param index the track's index
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Is this item valid?
        if (playlist != null && playlist.isValidIndex(index))
        {
            // Try to get the item that was clicked
            AudioItem audioItem = playlist.getItem(index);

            // If there is an audio item, then customize the menu to this item
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                // Add the track information option
                menu.add(MENU_GROUP_ID_INFO, index, 0,
                        R.string.audio_context_menu_track_info);

                // Add the download and playback items that act on this track
                CacheItem cacheItem = (cacheService != null ?
                        cacheService.getCacheItem(audioItem.uri) : CacheItem.empty());
                boolean isCurrent = isPlaylistActive() && playlist.isCurrentIndex(index);
                if (cacheItem.state == CacheItem.CacheState.QUEUED ||
                        cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                else if (!cacheItem.available && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream())
                {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                if (!isCurrent || !audioService.isPlaying())
                    menu.add(14, index, 0, R.string.audio_context_menu_play);
                else
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                if (isCurrent && audioService.isPrepared())
                {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    menu.add(18, index, 0, R.string.audio_context_menu_back_to_start);
                }
                if (cacheItem.available)
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }

            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Add an item to set the track as a ringtone
            if (ringtoneMenuEnabled && hasCellularPhone())
                menu.add(MENU_GROUP_ID_RINGTONE, index, 0,
                    R.string.audio_context_menu_ringtone);

            // Add an item to set the track as a notification sound
            if (notificationMenuEnabled)
                menu.add(MENU_GROUP_ID_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);

            // Add an item to set the track as an alarm sound
            if (alarmMenuEnabled)
                menu.add(MENU_GROUP_ID_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);

            // Add an item to share this track with others
            if (shareMenuEnabled)
                menu.add(MENU_GROUP_ID_SHARE, index, 0,
                        R.string.audio_context_menu_share);
        }
    }



    //
    // Protected methods
    //

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio600619_activity_title);
    }



    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }



    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }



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
        // The resolver is static, so all instances share it.
        boolean parentReachable = parentResolver.isReachable(this, "material");
        return parentReachable;
    }



    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //
    // Public methods
    //



    /**
     * Handles the result of the request to write the system settings
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Returning from the write settings screen
            case REQUEST_WRITE_SETTINGS:
                // Check if writing the settings is permitted
                boolean canWriteSettings;
                // Same API-level rule as canWriteSettings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    canWriteSettings = Settings.System.canWrite(this);
                else
                    canWriteSettings = true;

                if (canWriteSettings)
                {
                    // Continue setting the pending track
                    if (pendingType != -1 && pendingTrack != -1)
                        requestStoragePermission(pendingType, pendingTrack);
                }

                // Permission was not granted
                else
                {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;

        }
        super.
                onActivityResult(requestCode, resultCode, data);
    }



    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }



    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                // Initiate playback of the track
                case R.id.play:

                    if (audioService != null)
                    {
                        // Set the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        // Send an intent to the service
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                Audio600619.this, audioService.getClass());
                        intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE",
                                0);
                        startService(intent);

                        // Send "media" event
                        String eventName = getEventName();
                        String eventValue = getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:

                    // Pause playback of the track
                    if (audioService != null)
                    {
                        // Send an intent to the service
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio600619.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:

                    // Stop playback of the track
                    if (audioService != null)
                    {
                        // Send an intent to the service
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio600619.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:

                    // If this activity's playlist is currently playing,
                    // update the audio service's current track
                    if (isPlaylistActive())
                    {
                        // Send an intent to the service
                        Intent intent = new Intent(audioService.getPrevAction(), null,
                                Audio600619.this, audioService.getClass());
                        startService(intent);
                    }

                    // Otherwise, move the local selection
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    // There is no playlist
                    else
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    break;

                case R.id.next:

                    // If this activity's playlist is currently playing,
                    // update the audio service's current track
                    if (isPlaylistActive())
                    {
                        // Send an intent to the service
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                Audio600619.this, audioService.getClass());
                        startService(intent);
                    }

                    // Otherwise, move the local selection
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    // There is no playlist
                    else
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                    break;

                // Toggle the shuffling mode
                case R.id.indicator_shuffle:

                    // Is the shuffle turned off?
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        // Turn it on
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    else
                        // Turn it off
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));

                    break;

                // Toggle the repeat mode
                case R.id.indicator_repeat:

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                    switch (repeatMode)
                    {
                        case OFF:
                            // Set repeating one track
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            // Set repeating on all tracks
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            // Set no repeating
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }

                    break;

                // Ignore all other controls
                default:
                    break;
            }
        }
    }



    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        // An id of -1 carries no track index, so it goes to the superclass.
        if (id == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Get the track information
        if (groupId == MENU_GROUP_ID_INFO)
        {
            // getItem is called without an index check, so a null item is the only guard here.
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(id);

                if (selectedItem != null)
                {
                    // Save the item so the info can be retrieved by the
                    // progress dialog
                    pendingItem = selectedItem;

                    // Create the progress dialog
                    showDialog(Audio600619.DIALOG_GET_TRACK_INFO);
                }
            }

            // The info group is handled even when nothing is shown. It must not reach the switch
            // below.
            return true;
        }

        // Determine the requested action from the group
        switch (groupId)
        {
            // Set as the ringtone for a track
            case MENU_GROUP_ID_RINGTONE:

                // Settings write access is checked first. Storage permission is requested only
                // after that, here or from onActivityResult.
                if (ringtoneMenuEnabled)
                {
                    // Check if this app may write the settings
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_TYPE_RINGTONE, id);

                    // Permission was not granted
                    else
                        requestWriteSettingsPermission(
                                REQUEST_TYPE_RINGTONE, id);
                }

                break;

            // Set as the notification sound for a track
            case MENU_GROUP_ID_NOTIFICATION:

                if (notificationMenuEnabled)
                {
                    // Check if this app may write the settings
                    if (canWriteSettings())
                        requestStoragePermission(
                                REQUEST_TYPE_NOTIFICATION, id);

                    // Permission was not granted
                    else
                        requestWriteSettingsPermission(
                                REQUEST_TYPE_NOTIFICATION, id);
                }

                break;

            // Set as the alarm sound for a track
            case MENU_GROUP_ID_ALARM:

                if (alarmMenuEnabled)
                {
                    // Check if this app may write the settings
                    if (canWriteSettings())
                        requestStoragePermission(
                                REQUEST_TYPE_ALARM, id);

                    // Permission was not granted
                    else
                        requestWriteSettingsPermission(
                                REQUEST_TYPE_ALARM, id);
                }

                break;

            // Share a track with others
            case MENU_GROUP_ID_SHARE:

                if (shareMenuEnabled)
                {
                    Intent intent = null;

                    // Is there a playlist associated with this activity?
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null)
                        {
                            // Get the description of the item to share
                            String trackTitle = describeItem(selectedItem);

                            // Use the source label as the default text
                            if (trackTitle.length() == 0)
                                trackTitle = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, labelIndex));

                            // Get the intent to share the item
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }

                        // Unable to get the selected item
                        else
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }

                    // There is no playlist
                    else
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                    // Share the item through another application
                    if (intent != null)
                        startActivity(intent);
                }

                break;

            // Download a track and play it once it is cached
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code. PendingIntents with equal
                        // intents and equal request codes are matched to one another, and extras
                        // are not part of that comparison. Sharing a code would let one track's
                        // play intent stand in for another's.
                        int requestCode = PendingIntentIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        // Build the intent that plays the track
                        Intent playIntent = new Intent(
                                "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX",
                                id);
                        playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio600619_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TITLE",
                                    title);
                        // The service receives a way to reload this activity's saved playlist
                        // file, so it can resolve TRACK_INDEX against the same list.
                        Intent loadIntent = Audio600619_PlaylistManager.createLoadIntent(this,
                                "Audio600619_playlist.json");
                        playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // A bound cache service handles the download directly. Without one,
                            // the same request is sent as a DOWNLOAD intent with AUTOPLAY set, and
                            // the play intent is attached for when the file is cached.
                            if (cacheService != null)
                                cacheService.download(selectedItem.uri, false, true,
                                        playPendingIntent);
                            else
                            {
                                Intent downloadIntent = new Intent(
                                        "com.example.healthqa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.healthqa.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.example.healthqa.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.example.healthqa.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }

                            // Send "media" event
                            String eventName = getEventName();
                            String eventValue = getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // Download a track
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent downloadIntent = new Intent(
                                    "com.example.healthqa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.healthqa.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.example.healthqa.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                        else
                            cacheService.downloadFile(selectedItem.uri);
                    }
                }
                break;
            }

            // Cancel the download of a track
            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null)
                        cacheService.cancelDownload(selectedItem.uri);
                }
                break;
            }

            // Play a track
            case 14:
            case 15:
            {
                playTrack(id);

                // Send "media" event
                String eventName = getEventName();
                String eventValue = getActivityTitleForAnalytics();
                break;
            }

            // Pause the current track
            case 16:
            {
                // Pause only the track that is current in the active playlist. A menu on any other
                // row does nothing.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }

            // Stop the current track
            case 17:
            {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }

            // Move a track back to its start
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    // When this is the playing track, the service seeks to 0. Either way, the
                    // cache service's stored position is reset too. Rows are redrawn only if
                    // something changed.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getItemUri(id), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getItemUri(id), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Delete a cached track
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null)
                    {
                        // Without a bound cache service, the delete is sent as an intent instead.
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent(
                                    "com.example.healthqa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.healthqa.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(deleteIntent);
                        }
                        else
                            cacheService.deleteFromCache(selectedItem.uri);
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
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio600619_activity_title);

        // Inflate the music component
        ViewStub stub = (ViewStub) findViewById(
                R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking a
            // new one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        // Initialize the player control buttons
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        // Initialize the playlist control buttons
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler. Many methods use recyclerView without a null
        // check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Get the default source
        if (labelIndex == -1)
            labelIndex = TrackLabels.getDefaultIndex(this);

        // Get the current state, if one is provided
        boolean gettingTrackInfo = false;
        // Saved state is restored before the playlist is built, so showingTrackInfo and
        // gettingTrackInfo can choose the maximum age below.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean(
                    SHOWING_TRACK_INFO_STATE);

            this.lastBadHtml =
                    savedInstanceState.getString(LAST_BAD7_HTML_STATE);

            // If the song info is being retrieved, then do it over since it
            // may not have been completed
            this.pendingItem =
                    (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
            // A fetch that was in progress is run again by onPrepareDialog when the dialog is
            // recreated.
            gettingTrackInfo = this.pendingItem != null;

            // Restore the track info
            this.infoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE_STATE);

            this.infoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);

            this.infoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);

            this.infoYear =
                    savedInstanceState.getString(TRACK_INFO_YEAR_STATE);

            this.infoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);

            this.infoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
            this.infoScrollY =
                    savedInstanceState.getInt(TRACK_INFO_SCROLLY_STATE, 0);

            // Restore the track title
            this.trackTitle =
                    savedInstanceState.getString(TRACK_TITLE_STATE);
            if (this.trackTitle != null)
            {
                setTrackTitle(this.trackTitle);
            }

            this.startProgressWhenReady =
                    savedInstanceState.getBoolean(START_PROGRESS_STATE);

            this.refreshNeeded =
                    savedInstanceState.getBoolean(REFRESH_NEEDED_STATE);

            this.playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_STATE);

        }

        // Automatically play the requested item
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // A negative or missing extra means no auto-play.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // pendingAutoPlay always starts false. Only autoPlayIndex comes from the intent.
        this.pendingAutoPlay = false;

        // Is the playlist manager idle?
        if (!Audio600619_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio600619_track_types,
                    R.array.Audio600619_track_files);

            // Should the playlist be expanded?
            if (this.playlistExpandable)
            {
                // Load the track details from the playlist manager
                this.refreshNeeded = true;
                // A zero age is used while track info is shown or fetched. Otherwise the saved
                // file is accepted for up to one day.
                long maximumAge = (this.showingTrackInfo
                        || gettingTrackInfo ? 0 :
                        Audio600619.PLAYLIST_REFRESH_INTERVAL_MILLISECS);
                loadPlaylist(maximumAge);
            }

            else
            {
                // Expand the resource strings into a playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.title = "Audio600619/playlist_3";
                Playlist.PlaylistExpander resourceExpander =
                        expander.fromResources(this, R.array.Audio600619_track_files,
                        R.array.Audio600619_track_titles,
                        R.array.Audio600619_track_descriptions,
                        R.array.Audio600619_track_types);
                // A playlist that cannot be expanded is built in memory from the resource arrays,
                // with no file or service involved.
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();

                this.playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        // The playlist manager is still working on the playlist
        else
        {
            // Remember this was an expandable playlist
            if (savedInstanceState == null)
            {
                // Both flags get the same value. This is done only without saved state, because
                // saved state already restored them.
                this.refreshNeeded =
                        this.playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio600619_track_types,
                                R.array.Audio600619_track_files);
            }

            // Show the expanding icon
            if (Audio600619_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Use the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the advertisement
        LinearLayout adFrame =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adFrame);

        // Get the display rotation
        WindowManager windowManager =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Kept only when a display is available. Otherwise the value stays -1.
        if (display != null)
            this.displayRotation = display.getRotation();

        // Apply the default theme colors
        applyThemeColors(-1);
    }

    /**
     * These ids are passed to showDialog and removeDialog and must stay distinct.
     */
    final static int DIALOG_GET_TRACK_INFO = 3;
    final static int DIALOG_SHOW_TRACK_INFO = 2;



    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog progressDialog;
        Dialog dialog;
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                final LayoutInflater factory = LayoutInflater.from(this);
                // Kept so onPrepareDialog can fill the view and onSaveInstanceState can read its
                // scroll position.
                this.infoDialogView =
                        factory.inflate(R.layout.audio_track_info,
                                null);
                AlertDialog trackInfoDialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(this.infoDialogView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener()
                                        {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton)
                                            {
                                                // Closing or cancelling clears the flag, so the
                                                // dialog is not restored after rotation.
                                                Audio600619.this.showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {

                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        Audio600619.this.showingTrackInfo = false;
                                    }
                                })
                                .create();

                dialog = trackInfoDialog;
                break;
            case DIALOG_GET_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling stops the fetch and forgets the item. Nothing is done
                                // when no task is running.
                                if (infoTask != null)
                                {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(Audio600619.DIALOG_GET_TRACK_INFO);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add a share option to always show on the action bar
        if (this.showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Add a refresh action
        if (this.refreshNeeded)
        {
            // The refresh item exists only for expandable playlists. A deferred animation start is
            // applied now that the item exists.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }



    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reset the advertisement
        LinearLayout adFrame =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adFrame);
    }



    @Override
    public void onDestroy()
    {
        // Turn off the track info task
        if (infoTask != null)
        {
            // The fetch is cancelled so its callback cannot show a dialog for a destroyed
            // activity.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Turn on shuffling
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false, so the superclass also sees the shuffle items.
                handled = false;
                break;
            }

            // Turn off shuffling
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // Turn off repeating
            case R.id.repeat_mode_off:
            {
                // Repeat changes need a playlist. Without one, the item falls through to the
                // superclass.
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            // Repeat one track
            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // Repeat all tracks
            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Show the current track
            case R.id.goto_current_track:
            {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Save the position
                saveListPosition();

                expandPlaylist();

                // Send analytic refresh event
                String eventName = getEventName();
                String eventValue = getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.stop:

                // Stop playback of the track
                if (audioService != null)
                {
                    // Send an intent to the service
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio600619.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:

                // Format the title using the title and/or stream URI
                String title = "";
                // The service's current track is preferred. The local selection is used only when
                // the service has no track.
                if (audioService != null && audioService.isPrepared())
                {
                    // Add the title
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, trackTitle);

                    // Add the stream URI
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (title.length() > 0)
                            title += " " +
                                    currentItem.uri;
                        else
                            title = currentItem.uri;
                    }
                }

                // Is there a playlist associated with this activity?
                else if (this.playlist != null &&
                        this.playlist.getCurrentIndex() != -1)
                {
                    // Get the description of the current item
                    title = describeItem(this.playlist.getCurrentItem());
                }

                // Use the source label as the default text
                if (title.length() == 0)
                    title = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, labelIndex));

                // Get the intent to share the item
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                // Share the item through another application
                startActivity(intent);

                handled = true;
                break;

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }



    @Override
    public void onPause()
    {
        super.onPause();

        // Save the current index of the playlist
        saveListPosition();

        // onRetainCustomNonConfigurationInstance sets this again if the pause is part of a
        // configuration change.
        retainingInstance = false;
    }



    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // Prepare the "Track Info" dialog
            case DIALOG_SHOW_TRACK_INFO:

                // Is there info for the selected track?
                if (this.showingTrackInfo && this.infoDialogView != null)
                {
                    // Update the title
                    TextView titleTextView =
                            (TextView)this.infoDialogView.findViewById(R.id.title_text);

                    if (titleTextView != null)
                    {
                        // An empty title shows the "no title" text instead of a blank line.
                        if (this.infoTitle != null && this.infoTitle.length() > 0)
                            titleTextView.setText(this.infoTitle);

                        // There isn't even any title to show
                        else
                            titleTextView.setText(getString(R.string.track_has_no_title));
                    }

                    // Show the artist's section
                    View heading, line;
                    heading = this.infoDialogView.findViewById(R.id.artist_heading);
                    line = this.infoDialogView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView)this.infoDialogView.findViewById(R.id.artist_text);
                    if (this.infoArtist != null && this.infoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(this.infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Otherwise, hide the display fields for the empty text
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    // Show the album's section
                    heading = this.infoDialogView.findViewById(R.id.album_heading);
                    line = this.infoDialogView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView)this.infoDialogView.findViewById(R.id.album_text);
                    if (this.infoAlbum != null && this.infoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(this.infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Otherwise, hide the display fields for the empty text
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    // Show the year's section
                    heading = this.infoDialogView.findViewById(R.id.year_heading);
                    line = this.infoDialogView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView)this.infoDialogView.findViewById(R.id.year_text);
                    if (this.infoYear != null && this.infoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(this.infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Otherwise, hide the display fields for the empty text
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    // Show the shoutcast's section
                    heading = this.infoDialogView.findViewById(R.id.shoutcast_heading);
                    line = this.infoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView)this.infoDialogView.findViewById(R.id.shoutcast_text);
                    if (this.infoShoutcast != null && this.infoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(this.infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Otherwise, hide the display fields for the empty text
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    // Show the description's section
                    heading = this.infoDialogView.findViewById(R.id.description_heading);
                    line = this.infoDialogView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView)this.infoDialogView.findViewById(R.id.description_text);
                    if (this.infoDescription != null &&
                            this.infoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(this.infoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView =
                                    (ScrollView)this.infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, Audio600619.this.infoScrollY);
                                    }
                                });
                        }
                    }

                    // Otherwise, hide the display fields for the empty text
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;

            // Prepare the "Getting Track Info" dialog
            case DIALOG_GET_TRACK_INFO:

                // The pending item is read once. Callbacks capture this final copy, so a later
                // change to pendingItem does not affect them.
                final AudioItem selectedItem = pendingItem;

                if (selectedItem != null)
                {
                    // Is this a live stream?
                    if (selectedItem.type.isLiveStream())
                    {
                        final Downloader.DownloadListener playlistCallback =
                                new Downloader.DownloadListener()
                                    {
                                        @Override
                                        public void onDownloadError(
                                                String url, int code)
                                        {
                                            // Remember the failed URI so it is
                                            // not requested again
                                            lastBadHtml = selectedItem.uri;
                                            showTrackInfo(selectedItem,
                                                    DownloadResult.empty());
                                        }



                                        @Override
                                        public void onDownloadComplete(
                                                                      DownloadResult statusInfo)
                                        {
                                            showTrackInfo(selectedItem,
                                                    statusInfo);
                                        }

                                    };

                        // If the URI failed before, then show the info without
                        // contacting the stream server
                        if (!isNewHtml(selectedItem.uri))
                            showTrackInfo(selectedItem, DownloadResult.empty());

                        // Retrieve the stream's metadata using the callback above
                        else
                        {
                            this.pendingItem = selectedItem;
                            PlaylistFetcher fetcher = new PlaylistFetcher(playlistCallback);
                            this.infoTask = fetcher;
                            fetcher.execute(new String[]{selectedItem.uri});
                        }
                    }

                    else
                    {
                        this.pendingItem = selectedItem;

                        // Use the plugin to get the metadata
                        final TrackInfoCallback metadataCallback =
                                new TrackInfoCallback()
                                {
                                    @Override
                                    public void onTrackInfo(TrackInfo info)
                                    {
                                        showTrackInfo(selectedItem, DownloadResult.empty());
                                    }

                                };

                        if (selectedItem.isAsset())
                        {
                            // Read the metadata from the asset
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                            this.infoTask = assetTask;
                            try
                            {
                                String uri = selectedItem.uri;

                                // Use the audio folder as a relative path if
                                // it was provided
                                if (this.playlist != null && this.playlist.folder != null &&
                                    !"".equals(this.playlist.folder))
                                    uri = this.playlist.folder + "/" + uri;

                                // Open the asset
                                AssetFileDescriptor descriptor = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (IOException e)
                            {
                                // A missing asset still shows the dialog, only without metadata.
                                // The posted call runs after this method returns.
                                e.printStackTrace();

                                // Turn off the task
                                this.infoTask = null;
                                this.pendingItem = null;

                                // Show the info without metadata
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(selectedItem,
                                                    DownloadResult.empty());
                                        }
                                    });
                            }
                        }

                        // Retrieve the metadata from the URI
                        else
                        {
                            HttpMetadataTask httpTask = new HttpMetadataTask(metadataCallback);
                            this.infoTask = httpTask;
                            httpTask.execute(new String[]{selectedItem.uri});
                        }
                    }
                }

                // There is no selected item
                else
                {
                    // Schedule the dialog to be removed
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                }

                break;
        }
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        // Update the shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                // Update the check
                int shuffleId;

                // Anything other than SEQUENTIAL checks the "on" item.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleId = R.id.shuffle_mode_off;
                else
                    shuffleId = R.id.shuffle_mode_on;
                item = shuffleSubMenu.findItem(shuffleId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Update the repeat mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                // Update the check
                int repeatId;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatId = R.id.repeat_mode_off;
                }

                item = repeatSubMenu.findItem(repeatId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_TYPE_RINGTONE:

                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Set the ringtone
                    setTrackAs(pendingTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_TYPE_NOTIFICATION:

                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Set the sound
                    setTrackAs(pendingTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_TYPE_ALARM:

                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Set the alarm sound
                    setTrackAs(pendingTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }

        // Clear the pending status
        pendingType = -1;
        pendingTrack = -1;
    }



    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload or re-expand an expandable playlist
        if (this.playlistExpandable)
        {
            AdBanner.refresh();

            PlaylistStatus status = Audio600619_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_REFRESH_INTERVAL_MILLISECS);
            }
        }
    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }



    @Override
    public void onResume()
    {
        super.onResume();
    }



    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }



    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the item whose info is being retrieved so the retrieval can be
        // done again when this bundle is restored
        if (this.pendingItem != null)
        {
            // Saving the item lets onCreate restore it, so onPrepareDialog runs the fetch again.
            outState.putParcelable(GETTING_TRACK_INFO_STATE,
                    this.pendingItem);
        }

        // Save any special/bad files
        outState.putString(LAST_BAD7_HTML_STATE, this.lastBadHtml);

        // Save the info for the selected track
        outState.putBoolean(SHOWING_TRACK_INFO_STATE, this.showingTrackInfo);
        // The scroll position is captured only while the dialog is shown. Otherwise no value is
        // written, and a restore uses 0.
        if (this.showingTrackInfo && this.infoDialogView != null)
        {
            View scrollView =
                    this.infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_STATE, this.infoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_STATE, this.infoTitle);
        outState.putString(TRACK_INFO_ALBUM_STATE, this.infoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STATE, this.infoArtist);
        outState.putString(TRACK_INFO_YEAR_STATE, this.infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_STATE, this.infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_STATE,
                this.infoDescription);

        // Save the state of the "Refresh" progress icon
        outState.putBoolean(START_PROGRESS_STATE,
                this.startProgressWhenReady);
        outState.putBoolean(REFRESH_NEEDED_STATE,
                this.refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE_STATE, this.playlistExpandable);

        // Save the track title
        outState.putString(TRACK_TITLE_STATE,
                this.trackTitle);
    }



    @Override
    public void onStart()
    {
        super.onStart();

        // Get the current player type
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!this.serviceBound && !this.bindingPending)
        {
            this.bindingPending = true;
            Intent startIntent = new Intent(
                    "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.audio.action.START",
                    null, Audio600619.this, AudioService.class);
            startIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE",
                    0);
            bindService(startIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!this.cacheBound)
            this.cacheBound = bindService(new Intent("com.example.healthqa.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register to receive messages with the audio service
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(
                        this.audioServiceReceiver, intentFilter);
        }

        // Register to receive messages with the ringtone service
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(
                        this.ringtoneReceiver, intentFilter);
        }

        // Register to receive messages with the playlist manager
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                this.broadcastManager.registerReceiver(
                        this.playlistReceiver, intentFilter);
        }

        // Update the track status
        updateControls();
    }



    @Override
    public void onStop()
    {
        super.onStop();

        // If the playlist is not currently being saved, then start the
        // background service to save the playlist into internal storage
        if (this.playlistExpandable &&
                !Audio600619_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null)
        {
            // The cache task is cancelled so it does not run against a stopped activity.
            // onPostExecute checks isCancelled before touching the adapter.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if (this.serviceBound || this.bindingPending)
        {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }

        // Unbind from the cache service
        if (this.cacheBound)
        {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // Stop listening to the audio service
        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(
                    this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        // Stop listening to the ringtone service
        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(
                    this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        // Stop listening to the playlist manager
        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(
                    this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Forget the views that are attached to the audio service
        this.titleView = null;
        this.seekBar = null;

        // Stop the refresh animation
        stopRefreshAnimation();
    }



    @Override
    protected void onToolbarSwatchReady(int mainColor, int detailColor)
    {
        // -1 means the swatch has no main color, so the panel background is left unchanged.
        if (mainColor != -1)
        {
            this.toolbarColor = mainColor;
            LinearLayout playbackPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackPanel != null)
                playbackPanel.setBackgroundColor(this.toolbarColor);
        }

        // Update the control colors now that the swatch is available
        applyThemeColors(detailColor);
    }



    @Override
    protected void onUserLeaveHint()
    {
    }



    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


}
