/*
 * Runs an audio playlist screen: a track list with play, pause, previous, next, shuffle and repeat
 * controls, plus per-track menus for download, playback, track info, sharing and setting a track
 * as a ringtone, notification or alarm sound. onStart binds AudioService and AudioCacheService and
 * registers local broadcast receivers. onStop saves the playlist, unbinds and unregisters, so
 * service fields are only live between those calls. The shown playlist is built from resource
 * arrays or delivered by Audio600673_PlaylistManager broadcasts, then handed to AudioService.
 * Commands go to the service as intents, and its broadcasts drive the seek bar, times, title and
 * button states.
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

import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.AudioService.PlaybackState;
import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Playlist.AdvanceReason;
import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Playlist.RepeatMode;
import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button and as PlaylistAdapter's track-click and
 * context-menu listener. A row tap arrives in onTrackSelected. A long press builds the menu in
 * onCreateTrackContextMenu, and the chosen entry comes back through onContextItemSelected.
 */
public class Audio600673 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	// Dialog IDs
	private final static int ID_GETTING_TRACK_INFO = 3;
	/**
	 * The finished info dialog. onPrepareDialog fills it from the trackInfo* fields each time it
	 * is shown.
	 */
	private final static int ID_TRACK_INFO = 2;

	// Permission request codes
	private final static int REQUEST_FILE_SAVE_SAVE_RINGTONE = 1;
	private final static int REQUEST_FILE_SAVE_SAVE_NOTIFICATION_SOUND = 2;
	private final static int REQUEST_FILE_SAVE_SAVE_ALARM_SOUND = 3;
	/**
	 * Used with startActivityForResult for the system write-settings screen. It must differ from
	 * the three codes above because onActivityResult switches on it.
	 */
	private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	// Context menu groups
	private final static int MENU_RINGTONE = 1;
	private final static int MENU_NOTIFICATION = 2;
	private final static int MENU_ALARM = 3;
	private final static int MENU_SHARE = 4;
	private final static int MENU_TRACK_INFO = 6;
	private final static int MENU_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_DOWNLOAD = 12;
	private final static int MENU_CANCEL_DOWNLOAD = 13;
	private final static int MENU_PLAY = 14;
	private final static int MENU_PLAY_TRACK = 15;
	private final static int MENU_PAUSE = 16;
	private final static int MENU_STOP = 17;
	private final static int MENU_RESET = 18;
	private final static int MENU_DELETE = 19;

	/**
	 * -1 means not yet resolved. onCreate replaces it with TrackLabels.getDefaultIndex before it is
	 * passed to TrackLabels.getLabel for the share text.
	 */
	int labelIndex = -1;

	// Requests for menu actions that may require permissions
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;

	// Your player type
    private PlayerType playerType = PlayerType.STREAM;

	// Track title
	private String statusText;

    // Utility objects
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so all instances of this screen share it. It backs isParentReachable.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	private static boolean firstLaunch = true;
	private int toolbarColor;
	/**
	 * Created on first use by showToast and reused, so a new message updates the same toast.
	 */
	private Toast toast = null;

	// Helper objects
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Views
	private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	// Colors
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	// Blinking current time while paused
	private BlinkHelper titleBlinker = new BlinkHelper(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// titleVisible starts false, so the first run hides the view and later runs
				// alternate show and hide.
				if (titleVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleVisible = !titleVisible;
			}
		}
	});
	/**
	 * True while the info dialog is up. Its OK and cancel listeners clear it. It is saved with the
	 * instance state so onPrepareDialog refills the dialog after recreation.
	 */
	boolean showingTrackInfo;
	private boolean titleVisible = false;

    /**
     * The playlist on screen. When the service already holds the same playlist, this field is
     * pointed at the service's own Playlist object, so both share one instance from then on.
     */
    private Playlist playlist;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

	// Saved list position
    protected LinearLayoutManager layoutManager;

	// Progress spinner
	private MenuItem refreshMenuItem;

	// Settings
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	// Other settings
	private boolean showShareAction = true;
	/**
	 * True when the resource arrays need expansion. In that case the playlist is loaded, expanded
	 * and saved through Audio600673_PlaylistManager instead of being built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item. Set together with playlistExpandable and saved with the
	 * instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra; -1 means none. Whichever
	 * runs first with both a playlist and a service, the service connection callback or
	 * refreshList, plays it and resets both fields.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Remembers a spinner request made before the refresh item existed, so onCreateOptionsMenu can
	 * replay it. Saved with the instance state.
	 */
	private boolean refreshSpinning;

	// Playlist listView
	protected RecyclerView recyclerView;

	// Audio service
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
            // The service returns a ServiceBinder, and the service instance is read through its
            // serviceRef.
            ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();

			// Set before the UI refresh and the playlist sync below, so those steps see a bound
			// service.
			serviceBound = true;

            // Refresh UI
            refreshPlaybackUi();

            // Restores the blinking time if the service was already paused on this playlist when
            // the connection was made.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == PlaybackState.Paused))
            {
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }

			// Keep the service's playlist and the displayed playlist in sync
            if (playlist != null && audioService != null)
			{
				Playlist playlist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes the one shown here but is
				// told not to start on its own.
				if (playlist == null || playlist.size() == 0)
				{
					audioService.setPlaylist(Audio600673.this.playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else if (Audio600673.this.playlist.isSamePlaylist(playlist))
				{
					// Switch to the playlist managed by AudioService
					Audio600673.this.playlist = playlist;

					audioService.startPosition = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(playlist);
					}
				}
				
				// An explicit track from the launch intent wins over a plain pending autoplay,
				// which starts at track 0. Both are cleared once one has played.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

            // Update shuffle and repeat buttons
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the bound flag is cleared here; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	/**
	 * serviceBindRequested is set as soon as bindService is called, so a second onStart does not
	 * bind again while the connection is pending. onStop clears both flags when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	// Audio cache service
	private AudioCacheService audioCacheService;
	/**
	 * pendingTask is cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingTask;
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
            ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// Register the cache files
            audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio600673_cache.dat");

			// Sync the cache state with the playlist
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio600673.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			pendingTask = null;
		}
	};

	// Task that syncs the cache state with the playlist
	private CacheSyncTask cacheSyncTask;

	// Last track URI whose info was shown
	volatile String lastTrackInfoHtml;

	// Track info dialog
	View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Track info dialog scroll position
	int trackInfoScrollY;

	// Item passed to showDialog() for creating and prepare the track info dialog
	AudioItem trackInfoPendingItem;
	
	// Task that is loading metadata for the track info dialog
	AsyncMetadataLoader trackInfoTask;
	
	// Periodically update the seek progress bar
	private final Handler handler = new Handler();
	/**
	 * One tick of the seek bar update. It reschedules itself every 1000 ms only while the service
	 * is playing, so it stops on its own after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int currentPosition = audioService.getCurrentPosition();
				// A position of -1 is still passed to setProgress, and SeekBar clamps it to its
				// minimum; the label shows 0:00 in that case.
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormat.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Audio service broadcast receiver
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Only process this broadcast if we're playing the current playlist
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			
			if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.STATE_CHANGED".equals(action))
			{
				// PlaybackState.valueOf throws NullPointerException if the extra is missing and
				// IllegalArgumentException if its name is unknown.
				String playbackState = intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.STATE");

				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);

				switch (PlaybackState.valueOf(playbackState))
				{
				// The seek bar may have been cleared by onStop, so it is looked up again before
				// being reset.
				case Stopped:
					// Update seekbar and current time
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					
					setCurrentTime("0:00");

					// Update play and pause buttons
					updatePlayPauseButtons(false);
					
					// Reset track title
                    stopTitleBlink();
					// The title is blanked unless it already shows the no_track message, which is
					// kept.
					if ((statusText != null) &&
						!statusText.equals(
							getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					
					break;
					
				// The pause button appears as soon as preparation starts, and the elapsed time
				// resets to 0:00.
				case Preparing:
					// Update track title
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// Update play and pause buttons
					updatePlayPauseButtons(true);

					stopTitleBlink();

					// Update current time to 0
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					
					setCurrentTime("0:00");
					
					break;
					
				// refreshPlaybackUi sets the seek bar range and times and restarts the one-second
				// progress ticks.
				case Playing:
					// Update seekbar, enable progress update and set current time
					refreshPlaybackUi();

					// Update play and pause buttons
					updatePlayPauseButtons(true);
					
                    stopTitleBlink();
					
					break;
					
				// Only the buttons change; the elapsed time starts blinking in place of progress
				// updates.
				case Paused:
					// Update play and pause buttons
					updatePlayPauseButtons(false);

					// Start blinking the time
					if (titleBlinker != null)
					{
						titleBlinker.start();
					}

					break;

				default:
					break;
				}
				
				// Redraws every row after any state change so each row's play state matches the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Moves the bar and label to the position carried by the broadcast, defaulting
					// to 0.
					int seekPosition = intent.getIntExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.NOW_PLAYING_TEXT");

				// An empty or missing text becomes the no_track message.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// While stopped with a real title showing, new text blanks it. For example,
					// stopped with "Song A" shown and "Song B" arriving gives "". With no_track
					// shown, "Song B" is displayed.
					if ((audioService != null) &&
						(audioService.getPlaybackState() == PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(
							getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				
				setTrackTitle(nowPlayingText);
			}
			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do when the track changes
			}
			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Playlist manager service broadcast receiver
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Determine if the audioService is currently playing from our current playlist
				boolean playingFromCurrentPlaylist = false;
				if (audioService != null)
				{
					Playlist svcPlaylist = audioService.getPlaylist();
					playingFromCurrentPlaylist =
						(svcPlaylist == null) ? true : svcPlaylist.isSamePlaylist(playlist);
				}
				
				// Get new playlist from playlist manager service
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getShuffleMode();
				Playlist newPlaylist = Audio600673_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					
					// Keep AudioService and PlaylistManagerService together
					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Write to cache
					savePlaylist();

					if (playingFromCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// The blinking time is restored if the service is paused on this playlist.
					refreshPlaybackUi();

					if ((audioService != null) &&
						isPlayingCurrentPlaylist() &&
						(audioService.getPlaybackState() == PlaybackState.Paused))
					{
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
					}
				}
			}
			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy could be loaded, so the playlist is built again from resources.
				expandPlaylist();
			}
			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Determine if the audioService is currently playing from our current playlist
				boolean playingFromCurrentPlaylist = false;
				if (audioService != null)
				{
					Playlist svcPlaylist = audioService.getPlaylist();
					playingFromCurrentPlaylist =
						(svcPlaylist == null) ? true : svcPlaylist.isSamePlaylist(playlist);
				}
				
				// Get new playlist from playlist manager service
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getShuffleMode();

				Playlist newPlaylist = Audio600673_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					
					// Keep AudioService and PlaylistManagerService together
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (playingFromCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when no playlist came back.
				hideRefreshSpinner();
			}
			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do once the playlist is saved
			}
			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600673.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion failure acts, by stopping the spinner; other statuses are
				// ignored.
				String playlistStatusStr = intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.STATUS");
				if (playlistStatusStr != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Audio cache service broadcast receiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * SetRingtoneService broadcast receiver
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// No action is taken for these broadcasts
			if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Task that brings the cache state of the playlist's items up to date.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio600673 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Copied once, so a playlist swapped in mid-run does not change the list being walked.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				// Storage and download permission are read once per run, not per item.
				boolean storageReady = ConnectionChecker.isStorageReady();
				boolean canDownload = ConnectionChecker.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// When the service is on another playlist, currentItem is AudioItem.empty()
					// and onCurrentPlaylist stays false, so the current-item update below never
					// runs.
					boolean onCurrentPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();

					// Checks for cancellation before each item, so refreshList or onStop can cut a
					// long run short.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.isItemKnown(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// Marked cached, but the file is missing or storage is not ready,
								// so the cached flag is cleared.
								if (cacheItem.available)
								{
									if (!(storageReady && activity.cachedFileExists(cacheItem.path)))
									{
										activity.audioCacheService.setItemCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReady && activity.cachedFileExists(cacheItem.path))
									{
										activity.audioCacheService.setItemCached(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// QUEUED items start downloading only if downloads are allowed,
								// the item can be downloaded and it is not a live stream. PLAYING
								// or STREAMING on any item other than the service's current one
								// becomes STOPPED.
								CacheItem.CacheState status = cacheItem.state;
								if (canDownload && (status == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
									&& (!onCurrentPlaylist || !isCurrentItem))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item takes STREAMING or PLAYING while playing and PAUSED
							// while paused. If the service is doing neither, continue leaves the
							// stored state as it is.
							if (onCurrentPlaylist && isCurrentItem)
							{
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying())
								{
									newStatus = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
								{
									newStatus = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}

								activity.audioCacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = currentPlaylist.size();

					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isItemKnown(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.available)
								{
									if (storageReady && activity.cachedFileExists(cacheItem.path))
									{
										continue;
									}

									activity.audioCacheService.setItemCached(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (storageReady && activity.cachedFileExists(cacheItem.path))
									{
										activity.audioCacheService.setItemCached(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			// Autoboxed to Boolean and unboxed again in onPostExecute.
			return changed;
		}

		/**
		 * AsyncTask calls onCancelled instead of onPostExecute once cancel has been called, so a
		 * cancelled run never redraws the list.
		 */
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only when some entry actually changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
    /**
     * Sets the track as a system sound after verifying that
     * external storage is available.
     *
     * @param trackIndex The track's position in the playlist.
     * @param soundType The RingtoneManager sound type.
     */
    private void setTrackAs(final int trackIndex, final int soundType)
    {
    	// Checks run in a fixed order: external storage, then live stream, then phone support for
    	// ringtones, and only then does SetRingtoneService start. Each failure shows a toast
    	// naming the sound type.
    	if (!isExternalStorageMounted())
    	{
			Toast.makeText(
				Audio600673.this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist != null)
		{
			// An out-of-range index gives a null item and the "could not get selected item" toast.
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(
						Audio600673.this,
						getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType)),
						Toast.LENGTH_LONG).show();
				}
				// Check if we're on the phone or WiFi only (no ringtone support)
				else if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(
						Audio600673.this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				}
				else
				{
					// The service receives the item, the playlist's folder and the RingtoneManager
					// type. Its broadcasts come back to SetRingtoneReceiver.
					Intent intent = new Intent(Audio600673.this, SetRingtoneService.class);
					intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(
					Audio600673.this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
				Audio600673.this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
    }
	
	/**
	 * Displays a dialog asking the user to confirm an action.
	 * 
	 * @param message The confirmation text.
	 * @param listener Listener that will receive the user action.
	 * @param cancelListener Listener that is called when the dialog is cancelled.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the button id it receives.
		// Back or outside taps go to cancelListener.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);

			builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Displays a toast message.
	 * @param text
	 */
	private void showToast(String text)
	{
		// Null or empty text is ignored.
		if ((text != null) && (text.length() > 0))
		{
		    if (toast == null)
		    {
		    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    }
		    
		    if (toast != null)
		    {
		    	toast.setText(text);
		    	toast.show();
		    }
		}
	}

	/**
	 * Builds the text that is shared for a track.
	 */
	private String buildShareText(AudioItem item)
	{
		// Builds "title (artist, album, year)", keeping only the parts present and then appending
		// a shareable uri. For example, title "T", artist "A", year "Y", no album and uri "u" give
		// "T (A, Y) u". That is wrapped in the listening_to string; an empty result stays "".
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// With only a title and no details, the title is used without parentheses.
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}

					title = details + ")";
				}

				// A shareable uri is appended after a space. With no title the uri alone is used,
				// and with neither, the text stays empty.
				text = item.isShareable() ?
					((title.length() > 0) ? title + " " : title) + item.uri :
					title;
			}
			else
			{
				// An item with no title falls back to its uri, if it has one.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					text = item.uri;
				}
			}
		}

		// Callers treat the "" result as a cue to share the default label instead.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

    /**
     * Sets the color for the playback status icons.
     */
    private void applyThemeColors(int baseColor)
    {
        // Get color from theme if absent
        if (baseColor == -1)
        {
            // With -1, the text colour of the toolbar theme becomes primaryColor. With no toolbar
            // theme, primaryColor keeps its previous value.
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = baseColor =
                    ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
		else
		{
			primaryColor = baseColor;
		}
        
        // Matches the primary colour unless a toolbar theme supplies a secondary colour derived
        // from the primary.
        secondaryColor = primaryColor;
        
		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor =
				ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, toolbarTheme),
				primaryColor);
		}

		// Play, pause, previous, next, title and times use the primary colour. The shuffle and
		// repeat indicators start in the secondary, inactive colour. Any view missing from the
		// layout is skipped.
		ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

	/**
	 * @return A string with the activity type. 
	 * @see {@link AndromoActivity}
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * @return A string with the current activity title. 
	 * @see {@link AndromoActivity}
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio600673_activity_title);
	}

    @Override
    protected boolean getHandleCustomWindowColor()
    {
            return false;
    }

	/**
	 * @return An array of strings with the names of the parent classes.
	 * @see {@link AndromoActivity}
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent screen class names come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * @return False since this is not a detail activity.
	 * @see {@link AndromoActivity}
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * @return True if the parent activity can be reached.
	 */
	@Override
	protected boolean isParentReachable()
	{
		// Decided by the shared ParentChecker with the "material" argument.
		return navigationHelper.isReachable(this, "material");
	}
	
	/**
	 * @return True since this activity uses a toolbar.
	 * @see {@link AndromoActivity}
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Sets the activity content view to the audio layout.
	 * 
	 * @see AndromoActivity
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private static String analyticsEventName()
	{
		// "Audio".toLowerCase() is "audio", so this always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up views first, then restores saved state, then obtains a playlist, either by
		// asking the manager or by building it from resource arrays.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio600673_activity_title);

		// Inflate the playback controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated controls keep the id given in their own layout instead of
			// taking the stub's.
			stub.setInflatedId(View.NO_ID);
			// If inflation yields nothing, the stub is hidden so it takes no space.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Button click listeners
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// Playlist list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance.
		if (labelIndex == -1)
		{
			labelIndex = TrackLabels.getDefaultIndex(this);
		}

		// Restore saved state
		boolean trackInfoWanted;
		if (savedInstanceState != null)
		{
			// The dialog counts as wanted if it was open, or if a fetch was under way, which the
			// pending item shows.
			trackInfoWanted = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoWanted;
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoPendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoPendingItem != null)
			{
				trackInfoWanted = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Restored so onCreateOptionsMenu can show the spinner again and keep or drop the
			// refresh item.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoWanted = false;
		}

		Intent intent = getIntent();
		// Read only on first creation, so recreating the activity does not replay the launch
		// request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is busy, its broadcast will deliver the playlist, so none is requested
		// here.
		if (!Audio600673_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio600673_track_types,
				R.array.Audio600673_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Normally a saved copy up to 86400000 ms (24 hours) old is accepted. With the
				// info dialog open or wanted, 0 is passed as the maximum age instead.
				loadPlaylist((!showingTrackInfo && !trackInfoWanted) ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable tracks are built straight from the resource arrays, with the
				// saved modes and the class name as the playlist id, and shown at once.
				Playlist.PlaylistExpander builder =
					new Playlist.PlaylistExpander(this);
				// This is the same title that expandPlaylist uses.
				builder.title = "Audio600673/playlist_7";

				Playlist.PlaylistExpander loaded = builder.fromResources(this,
					R.array.Audio600673_track_files,
					R.array.Audio600673_track_titles,
					R.array.Audio600673_track_descriptions,
					R.array.Audio600673_track_types);
				loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();

				playlist = loaded.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On first creation the flags are derived from the resources; on recreation the
				// saved values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio600673_track_types,
					R.array.Audio600673_track_files);
			}

			if (Audio600673_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBanner.load(
			this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 means the colours are taken from the toolbar theme.
		applyThemeColors(-1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Back from the system write-settings screen. If the permission is now granted, the stored
		// request continues into the storage permission step; otherwise it is dropped.
		case REQUEST_WRITE_SETTINGS_PERMISSION:
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingSoundType != -1))
				{
					saveWithPermission(pendingRequestCode, pendingSoundType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handle button click
	 */
	@Override
	public void onClick(View view)
	{
		// Control buttons are told apart by view id.
		if (view == null)
		{
			return;
		}

		int viewId = view.getId();

		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// The service always takes the shown playlist before play, which can switch it
				// away from another screen's playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				
	            // Start audio service playing audio from the playlist
				Intent playIntent =
					new Intent(
							audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				// Playback starts at the playlist's current index, or 0 without a playlist.
				playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX",
					(playlist != null ? playlist.getCurrentIndex() : 0));
				playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent =
					new Intent(
							audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
            if (audioService != null)
            {
                Intent stopIntent =
                        new Intent(
                                        audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(stopIntent);
            }
		}
		else if (viewId == R.id.prev)
		{
			// When the service is on this playlist, it moves to the previous track. Otherwise only
			// the local cursor moves and the list is redrawn to highlight it.
			if (isPlayingCurrentPlaylist())
			{
				Intent prevIntent =
					new Intent(
						audioService.getPrevAction(),
						null,
						this,
						audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			// Same pattern as previous, using advance with a MANUAL reason for the local move.
			if (isPlayingCurrentPlaylist())
			{
				Intent nextIntent =
					new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
			ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(
                    ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(
                    ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
		}
		else if (viewId == R.id.indicator_repeat)
		{
			RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch (repeatMode)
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
			default:
				break;
			}
		}
	}

    /**
     * Context menu was created for a track.
     */
    @Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
        // Only allow a valid index
        if ((playlist == null) || !playlist.isValidIndex(position))
        {
			return;
		}

        // Get the AudioItem object
        AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

			// The download and playback entries that act on this track
			CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
			// "current" means the service is on this playlist and this row is its current track.
			boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
			// A queued or downloading track offers only cancel. Otherwise, a track not yet cached
			// that can be downloaded and is not live offers "download and play" and "download".
			if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))
			{
				menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			}
			else if (!cacheItem.available && item.isDownloadable() && !item.type.isLiveStream())
			{
				menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			}
			// current implies a bound service, so isPlaying is only reached with one. Play is
			// offered unless this track is the one playing; then pause is offered.
			if (!current || !audioService.isPlaying())
			{
				menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
			}
			else
			{
				menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
			}
			// Stop and back to start are offered only for the current track once the service has
			// prepared it.
			if (current && audioService.isPrepared())
			{
				menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
				menu.add(MENU_RESET, position, 0, R.string.audio_context_menu_back_to_start);
			}
			if (cacheItem.available)
			{
				menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The sound-type and share entries are added even when the item could not be read. The
		// ringtone entry also needs a phone.
		if (ringtoneEnabled && hasPhoneService())
		{
			menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Called by the system when a user clicks on an item in a context menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID holds the track index
		int index = item.getItemId();

		// Items added without a track position go to the base class.
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		switch (item.getGroupId())
		{
    	default:
    		return super.onContextItemSelected(item);

        // The pending item is stored first, because the progress dialog's onPrepareDialog reads it
        // to start the fetch.
        case MENU_TRACK_INFO:
			if (playlist != null)
			{
				AudioItem trackInfoItem = playlist.getItem(index);
				if (trackInfoItem != null)
				{
					trackInfoPendingItem = trackInfoItem;
			    	showDialog(ID_GETTING_TRACK_INFO);
				}
			}
			break;

        // Each sound type needs the write-settings permission first, then the storage permission
        // inside saveWithPermission. Without the first, the user is sent to the settings screen
        // and the request resumes in onActivityResult.
        case MENU_RINGTONE:
        {
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					saveWithPermission(REQUEST_FILE_SAVE_SAVE_RINGTONE, index);
				}
				else
				{
					requestWriteSettingsPermission(REQUEST_FILE_SAVE_SAVE_RINGTONE, index);
				}
			}
    		break;
        }

        case MENU_NOTIFICATION:
        {
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					saveWithPermission(REQUEST_FILE_SAVE_SAVE_NOTIFICATION_SOUND, index);
				}
				else
				{
					requestWriteSettingsPermission(REQUEST_FILE_SAVE_SAVE_NOTIFICATION_SOUND, index);
				}
			}
    		break;
        }

        case MENU_ALARM:
        {
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					saveWithPermission(REQUEST_FILE_SAVE_SAVE_ALARM_SOUND, index);
				}
				else
				{
					requestWriteSettingsPermission(REQUEST_FILE_SAVE_SAVE_ALARM_SOUND, index);
				}
			}
    		break;
        }

        // Builds the share text from the track. If that is empty, it shares the listening_to
        // string with the default label. The chooser is started only if an intent was built.
        case MENU_SHARE:
			if (shareEnabled)
			{
				if (playlist != null)
				{
					AudioItem shareItem = playlist.getItem(index);
					if (shareItem != null)
					{
						String shareText = buildShareText(shareItem);
						String text = (shareText.length() == 0) ?
							getString(R.string.listening_to, TrackLabels.getLabel(this, labelIndex)) :
							shareText;

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}

				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;

		// Builds an AudioService play intent for this track and wraps it in a PendingIntent for
		// the cache service, which runs it after the download with autoplay on.
		case MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				// Get item from index
                AudioItem queueItem = playlist.getItem(index);
                if ((queueItem != null) && queueItem.isDownloadable() && !queueItem.type.isLiveStream())
				{
                    String filename = "Audio600673_playlist.json";
                    
                    // Two separate PendingIntentIds.next() values are used, so the play and load
                    // PendingIntents get distinct request codes.
                    int requestCode = PendingIntentIds.next();

                    Playlist pl = playlist;
					String title = queueItem.title;
					
					intent = new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", index);
					intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);

					if (pl != null)
					{
						intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_ID",
								pl.id);
					}
					intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_MANAGER_PREFIX",
						Audio600673_PlaylistManager.getActionPrefix());

					if ((title != null) && !title.isEmpty())
					{
						intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TITLE", title);
					}

					// Get the Intent for loading the playlist
					Intent loadIntent = Audio600673_PlaylistManager.createLoadIntent(this, filename);

					// Wrap that in a PendingIntent for the audio service intent
					PendingIntent loadPendingIntent =
						PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0);
					
					// Put the Intent that loads the current playlist in the audio service's play intent
					intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

					// Create a PendingIntent and send it to the cache service
					PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
					if (pi != null)
					{
						// Uses the bound cache service directly, or sends a DOWNLOAD intent with
						// the same autoplay PendingIntent when it is not bound.
						if (audioCacheService != null)
						{
							audioCacheService.download(queueItem.uri, false, true, pi);
						}
						else
						{
							Intent downloadIntent = new Intent("com.example.healthqa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.example.healthqa.extra.FROM_URI", queueItem.uri);
							downloadIntent.putExtra("com.example.healthqa.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.example.healthqa.extra.AUTOPLAY_INTENT", pi);
							
							startService(downloadIntent);
						}

						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			
			break;
			
		// Queues a download without playing; AUTOPLAY is false when the service is reached through
		// an intent.
		case MENU_DOWNLOAD:
			if (playlist != null)
			{
				// Get item from index
                AudioItem downloadItem = playlist.getItem(index);
                if ((downloadItem != null) &&
                    downloadItem.isDownloadable() &&
                    !downloadItem.type.isLiveStream())
				{
                    if (audioCacheService == null)
					{
						Intent downloadIntent = new Intent("com.example.healthqa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.example.healthqa.extra.FROM_URI", downloadItem.uri);
						downloadIntent.putExtra("com.example.healthqa.extra.AUTOPLAY", false);
					
						startService(downloadIntent);
					}
					else
					{
						audioCacheService.downloadFile(downloadItem.uri);
					}
				}
            }
            break;
			
		// Cancelling needs a bound cache service; otherwise the selection does nothing.
		case MENU_CANCEL_DOWNLOAD:
			if ((playlist != null) && (audioCacheService != null))
			{
				// Get item from index
                AudioItem cancelItem = playlist.getItem(index);
                if (cancelItem != null)
				{
					audioCacheService.cancelDownload(cancelItem.uri);
                }
            }
			break;

		// Both play entries go through playTrack, which also sets the playlist's current index.
		case MENU_PLAY:
		case MENU_PLAY_TRACK:
			playTrack(index);

			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		
		// Pause and stop act only when the service is on this playlist and this row is its current
		// track. Start position and auto start are cleared first.
		case MENU_PAUSE:
			if ((audioService != null) &&
				(playlist != null))
			{
				boolean onCurrentPlaylist =
					(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index));
				
				if (onCurrentPlaylist)
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);

					Intent pauseIntent =
								new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		
		case MENU_STOP:
			if ((audioService != null) &&
				(playlist != null))
			{
				boolean onCurrentPlaylist =
					(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index));
				
				if (onCurrentPlaylist)
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);

					Intent stopIntent =
							new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		
		// For the current track, playback seeks to 0 and the cached size is set to 0. For other
		// tracks only the cached size is reset, which needs the cache service.
		case MENU_RESET:
			if ((audioService != null) &&
				(playlist != null))
			{
				boolean itemWasReset = false;

				boolean onCurrentPlaylist =
					(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index));
				
				if (onCurrentPlaylist)
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);

					if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getItemUri(index), 0);
					}

					itemWasReset = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemSize(playlist.getItemUri(index), 0);

					itemWasReset = true;
				}
				
				if (itemWasReset)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes the cached copy, by intent when the cache service is not bound.
		case MENU_DELETE:
			if (playlist != null)
			{
				AudioItem deleteItem = playlist.getItem(index);
				if (deleteItem != null)
				{
					if (audioCacheService == null)
					{
						Intent deleteIntent = new Intent("com.example.healthqa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.example.healthqa.extra.FROM_URI", deleteItem.uri);

						startService(deleteIntent);
					}
					else
					{
						audioCacheService.deleteFromCache(deleteItem.uri);
					}
				}
			}
			break;
		}

		// Every handled group reports the selection as consumed.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		// The info dialog's view is kept in trackInfoView so onPrepareDialog and
		// onSaveInstanceState can reach its fields and scroll view. Both OK and cancel clear
		// showingTrackInfo.
		case ID_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case ID_GETTING_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// Cancelling stops the running fetch and removes the dialog, so it is built
					// fresh next time. With no task running, cancel only dismisses it.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoPendingItem = null;
						removeDialog(ID_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

    /**
     * Actions from the activity.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set share action properties
		if (showShareAction)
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
		{
			menu.removeItem(R.id.share);
		}

		// Set refresh option and progress spinner
        if (needRefreshAction)
        {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

   		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
	public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
        
        AdBanner.load(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Releases resources. Called whenever the activity finishes.
	 */
    @Override
	public void onDestroy()
	{
		// Stop loading track info
    	if (trackInfoTask != null)
    	{
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}

    	trackInfoPendingItem = null;
    	
    	audioService = null;

    	super.onDestroy();
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not handled here, or returning false, go on to the base class.
		boolean valueReturned = false;

		switch (item.getItemId())
		{
		case R.id.refresh:
		{
			saveListPosition();
			expandPlaylist();
	
			analyticsEventName();
			getActivityTitleForAnalytics();

			valueReturned = true;

			break;
		}
			
		// Always shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			valueReturned = true;

			break;
			
		case R.id.repeat_mode_all:
			RepeatMode repeatMode0 = RepeatMode.ALL_TRACKS;
			// Repeat changes count as handled only when a playlist exists.
			valueReturned = (playlist != null);
            if (valueReturned)
            {
                setRepeatMode(repeatMode0, null);
            }
			break;
            
		case R.id.repeat_mode_off:
			RepeatMode repeatMode1 = RepeatMode.OFF;
			valueReturned = (playlist != null);
            if (valueReturned)
            {
                setRepeatMode(repeatMode1, null);
            }
			break;
            
		case R.id.repeat_mode_single:
			RepeatMode repeatMode2 = RepeatMode.ONE_TRACK;
			valueReturned = (playlist != null);
            if (valueReturned)
            {
                setRepeatMode(repeatMode2, null);
            }
			break;
            
		// Shuffle changes return false, so the base class also sees the selection.
		case R.id.shuffle_mode_off:
    		ShuffleMode shuffleMode1 = ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode1, null);

            valueReturned = false;
			break;
            
		case R.id.shuffle_mode_on:
    		ShuffleMode shuffleMode2 = ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode2, null);

            valueReturned = false;
			break;
            
        case R.id.share:
        {
			String shareText = "";

			// With a prepared service, the now-playing text is shared, with the current item's uri
			// appended if it can be shared. Otherwise the playlist's current item is described
			// through buildShareText, and the default label is used if nothing remains.
			if ((audioService != null) && audioService.isPrepared())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
					!nowPlaying.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isShareable())
				{
					if (shareText.length() > 0)
					{
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				shareText = buildShareText(playlist.getCurrentItem());
			}

			String text = (shareText.length() == 0) ?
				getString(R.string.listening_to, TrackLabels.getLabel(this, labelIndex)) :
				shareText;

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);

			valueReturned = true;
        	break;
        }
        	
        // Sends stop only when bound, but always reports the item as handled.
        case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent =
						new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}

			valueReturned = true;
			break;

		default:
			break;
		}

		return valueReturned || super.onOptionsItemSelected(item);
	}

    @Override
	public void onPause()
	{
    	// The list position and playback summary are written on every pause, so
    	// restoreListPosition sees the latest values.
    	super.onPause();

		saveListPosition();

    	retainingInstance = false;
	}

    /**
     * Initializes the track information dialog.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		// Each time a dialog is shown: the info dialog is filled from the trackInfo* fields, and
		// the progress dialog starts a metadata fetch for trackInfoPendingItem.
		super.onPrepareDialog(id, d);
        
        switch (id)
        {
        case ID_TRACK_INFO:
        	if (showingTrackInfo)
        	{
        		if (trackInfoView != null)
        		{
					TextView textView = null;
					View divider = null;
					View heading = null;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// A missing title shows the track_has_no_title string.
						textView.setText(
							((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title));
					}

					// Each optional section — artist, album, year, stream status and description —
					// shows its heading, divider and text only when its value is non-empty;
					// otherwise all three are hidden.
					heading = trackInfoView.findViewById(R.id.artist_heading);
					divider = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
	
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
	
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
	
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}					
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
	
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
	
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
	
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}					
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
	
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
	
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
	
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}					
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
	
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
	
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
	
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}					
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
	
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
	
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							// Restore the scroll position after the view redraws
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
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
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
	
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
	
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
        		}
        	}
        	break;

		case ID_GETTING_TRACK_INFO:
        	{
       	 		// Copied to a final local because the callbacks below need it after the field is
       	 		// cleared.
       	 		final AudioItem trackInfoPendingItem = this.trackInfoPendingItem;
            	if (trackInfoPendingItem != null)
            	{
                	if (trackInfoPendingItem.type.isLiveStream()) 
                	{
                		// Check to make sure that this file HTML did not change
                		if (!hasHtmlChanged(trackInfoPendingItem.uri))
                		{
                            showTrackInfo(trackInfoPendingItem, DownloadResult.empty());
                        }
                        else
                        {
                        	this.trackInfoPendingItem = trackInfoPendingItem;
            
                			// Have an AsyncTask perform the Http fetch off the main
							// thread.
							Downloader.DownloadListener callback =
								new Downloader.DownloadListener()
							{
								@Override
								public void onDownloadComplete(DownloadResult result)
								{
									showTrackInfo(trackInfoPendingItem, result);
								}

								@Override
								public void onDownloadError(String url, int code)
								{
									// Remembers the URL so the next request for it skips the
									// fetch.
									if (code == -3 || code == -1) lastTrackInfoHtml = url;
								}
							};
							
							PlaylistFetcher controller =
								new PlaylistFetcher(callback);
							trackInfoTask = controller;
				                
							// Start the async task
							controller.execute(trackInfoPendingItem.uri);
                		}
                	}
                	else
                	{
                		// Non-stream tracks read tags: asset files through an asset file
                		// descriptor, anything else over HTTP.
                		this.trackInfoPendingItem = trackInfoPendingItem;
            
                		// Create the callback that will receive the tag data from the metadata task
						TrackInfoCallback callback =
							new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								// title is always null here, so the title shown is the track's own
								// title. Artist, album and year come from the tags when any were
								// found.
								String title = null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
								trackInfoTask = null;
								Audio600673.this.trackInfoPendingItem = null;

								// The progress dialog is removed, not dismissed, so it is built
								// fresh next time.
								removeDialog(ID_GETTING_TRACK_INFO);

								trackInfoTitle =
									((title != null) && (title.length() > 0)) ?
										title :
										trackInfoPendingItem.title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = trackInfoPendingItem.description;

								trackInfoScrollY = 0;

								showingTrackInfo = true;
								showDialog(ID_TRACK_INFO);
							}
						};
						
                		// If it's an asset, create the asset metadata task, otherwise create the
                		// HTTP metadata task to process the URI
                		if (trackInfoPendingItem.isAsset())
                		{
                			// Create the controller
							AssetMetadataTask controller =
								new AssetMetadataTask(callback);
							trackInfoTask = controller;
							
							try
							{
								// An asset inside a playlist folder is opened as folder/uri. For
								// example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
								String file = trackInfoPendingItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								file =
									(folder != null && !"".equals(folder)) ?
										folder + "/" + file : file;
								
								// Open a file descriptor for the asset
								AssetFileDescriptor assetFd = getAssets().openFd(file);
								
				                // Start the metadata task
			                	controller.execute(assetFd);
							}
				            catch (IOException e)
				            {
				            	// If the asset cannot be opened, the dialog still shows the
				            	// track's own title and description, posted so it runs after this
				            	// method returns.
				            	e.printStackTrace();

	                    		trackInfoTask = null;
	                    		this.trackInfoPendingItem = null;

								Handler handler = Audio600673.this.handler;
	                    		if (handler != null)
	                    		{
	                    			handler.post(new Runnable()
	                    			{
	                    				@Override
	                    				public void run()
	                    				{
	                    					showTrackInfo(trackInfoPendingItem, DownloadResult.empty());
	                    				}
	                    			});
	                    		}
				            }
				        }
				        else
				        {
                			// Create the controller
							HttpMetadataTask controller =
								new HttpMetadataTask(callback);
							trackInfoTask = controller;
							
			                // Start the Http fetch
			                controller.execute(trackInfoPendingItem.uri);
				        }
					}
                }
                else
                {
                	// Without a pending item, for example after it was cleared, the progress
                	// dialog is removed on the next loop pass.
                	Handler handler = Audio600673.this.handler;
                	if (handler != null)
                	{
                		handler.post(new Runnable()
                		{
                			@Override
                			public void run()
                			{
                				removeDialog(ID_GETTING_TRACK_INFO);
                			}
                		});
                	}
                }
        	}
        	break;
        }
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        // Ticks the shuffle and repeat submenu entries that match the current modes.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
		    SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                int id =
                	(shuffleMode == ShuffleMode.SEQUENTIAL) ?
                		R.id.shuffle_mode_off :
                		R.id.shuffle_mode_on;
                
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
		    }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)
        {
		    SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case OFF: id = R.id.repeat_mode_off; break;
                case ONE_TRACK: id = R.id.repeat_mode_single; break;
                case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                default: break;
                }
                
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
		    }
        }
            
    	return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The track index travels in pendingSoundType, and the request code picks the
		// RingtoneManager type.
		switch (requestCode)
		{
		case REQUEST_FILE_SAVE_SAVE_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setTrackAs(  pendingSoundType, RingtoneManager.TYPE_RINGTONE );
			}
			break;
			
		case REQUEST_FILE_SAVE_SAVE_NOTIFICATION_SOUND:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setTrackAs( pendingSoundType, RingtoneManager.TYPE_NOTIFICATION );
			}
			break;
			
		case REQUEST_FILE_SAVE_SAVE_ALARM_SOUND:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setTrackAs( pendingSoundType, RingtoneManager.TYPE_ALARM );
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// The pending request is cleared whatever the result, including codes passed to the base
		// class.
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}
	
    @Override
	protected void onRestart()
	{
    	super.onRestart();

    	// Only expandable playlists are refreshed on return. An expanded status triggers a new
    	// expansion; a saved one reloads the file, accepting a copy up to 24 hours old.
    	if (playlistExpandable)
        {
			AdBanner.refresh();

        	PlaylistStatus playlistStatus = Audio600673_PlaylistManager.readStatus(this);
        	
        	if (playlistStatus == PlaylistStatus.EXPANDED)
        	{
				expandPlaylist();
				return;
        	}

        	if (playlistStatus == PlaylistStatus.SAVED)
        	{
				loadPlaylist(86400000L);
        	}
        }
    }

	/**
	 * Called when the activity is restored from an instance
	 * saved in onSaveInstanceState().
	 */
	@Override
	protected void onRestoreInstanceState(Bundle b)
	{
		super.onRestoreInstanceState(b);
	}

	private SharedPreferences getPrefs()
	{
		// Shared by every instance of this screen through a fixed preferences file name.
		return getSharedPreferences("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.AudioActivity", 0);
	}
	
	private RepeatMode getRepeatMode()
	{
        // loadRepeatPref returns null only when getPrefs does, so the fallback to the playlist,
        // the service or OFF runs only then.
        RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null)
        {
        	if (playlist != null)
        	{
        		repeatMode = playlist.repeatMode;
        	}
    		else if (audioService != null)
        	{
        		repeatMode = audioService.getRepeatMode();
        	}
        	else
        	{
        		repeatMode = RepeatMode.OFF;
        	}
        }

        return repeatMode;
	}
	
	private ShuffleMode getShuffleMode()
	{
        ShuffleMode playlistMode = loadShufflePref();
        if (playlistMode == null)
        {
        	if (playlist != null)
        	{
        		playlistMode = playlist.shuffleMode;
        	}
        	else if (audioService != null)
        	{
        		playlistMode = audioService.getShuffleMode();
        	}
        	else
        	{
        		playlistMode = ShuffleMode.SEQUENTIAL;
        	}
        }

        return playlistMode;
	}
	
	private RepeatMode loadRepeatPref()
	{
		RepeatMode valueReturned = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name.
			valueReturned =
                RepeatMode.valueOf(
    				prefs.getString(
    					"REPEAT_MODE", 
    					RepeatMode.OFF.name()));
		}
		
		return valueReturned;
	}

	private ShuffleMode loadShufflePref()
	{		
		ShuffleMode valueReturned = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			valueReturned =
                ShuffleMode.valueOf(
    				prefs.getString(
    					"PLAYLIST_MODE", 
    					ShuffleMode.SEQUENTIAL.name()));
		}
		
		return valueReturned;
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only if a fetch was under way; onCreate treats its presence as
        // a wish to show the dialog.
        if (trackInfoPendingItem != null)
        {
        	outState.putParcelable("GettingTrackInfo", trackInfoPendingItem);
        }
        
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
        	// The scroll offset is captured only while the dialog is open; otherwise the previous
        	// value is not written.
        	View scroller = trackInfoView.findViewById(R.id.scrollview);
        	if (scroller != null)
        	{
        		trackInfoScrollY = scroller.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
    }
	
	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to load the playlist file if it is no older than maxAgeMillis. The
		// result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadIntent =
			new Intent(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600673.PlaylistManager.action.LOAD",
				null,
				this,
				Audio600673_PlaylistManager.class);
		loadIntent.putExtra(
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME",
			"Audio600673_playlist.json");
		loadIntent.putExtra(
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);

		startService(loadIntent);
	}

    private void savePlaylist()
	{
		Intent saveIntent =
			new Intent(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600673.PlaylistManager.action.SAVE",
				null,
				this,
				Audio600673_PlaylistManager.class);
		saveIntent.putExtra(
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME",
			"Audio600673_playlist.json");

		// Set the playlist that should be written out
		Audio600673_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}
	
	private void expandPlaylist()
	{
		Intent expandIntent =
			new Intent(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600673.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio600673_PlaylistManager.class);

		// Passes the manager a bare playlist with this screen's title, id and modes, plus the
		// resource ids of the track arrays. The expanded result arrives as PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander builder =
			new Playlist.PlaylistExpander(this);
		builder.title = "Audio600673/playlist_7";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		
		// Set the playlist that should be expanded
		Audio600673_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600673_track_files);
		expandIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600673_track_titles);
		expandIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600673_track_descriptions);
		expandIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600673_track_types);
        expandIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME", "Audio600673_playlist.json");

        // Asks the manager to write the expanded playlist to the file too.
        expandIntent.putExtra(
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(expandIntent);
        
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
	}

	/**
	 * Hands the new playlist to the audio service, carrying over the
	 * track that the service is currently on.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			
			if (audioPlaylist != null)
			{
				// Called before the comparisons below.
				Playlist.prepareComparison();
				// If the service holds another Playlist object, there are two cases. A different
				// playlist is left alone, and the service is not touched at all. For the same
				// playlist, the service's current track is looked up in the new list: first at the
				// service's own index if that slot still holds its current item, then by item,
				// then by uri. If none is found, the new list keeps its own index.
				if (!audioPlaylist.isIdenticalTo(playlist))
				{
					if (!audioPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					// Example: the service sits at index 4 on track X. If the new list still has X
					// at 4, it keeps 4. If X moved to 2, the item or uri lookup finds 2. If X is
					// gone, the new list's own index stands.
					int newIndex = audioPlaylist.getCurrentIndex();
					
					if (newIndex == -1 ||
						!AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null)
						{
							newIndex = newPlaylist.indexOf(serviceTrack);
							if (newIndex == -1)
							{
								// Still don't have it, compare by URI
								newIndex = newPlaylist.indexOf(serviceTrack.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(newIndex))
					{
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				
				// Even when the new list is not moved to the service's track, it takes the
				// service's playback state, so rows draw correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			// The service switches to the new list with no start offset.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private void setRepeatMode(final RepeatMode repeatMode, String message)
	{
		// The mode goes to the service, the shown playlist, the indicator and preferences, so all
		// agree.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
	
        if (playlist != null)
        {
        	playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        
        // Write it to the preferences
		SharedPreferences prefs = getPrefs(); 
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the mode is stored before any toast.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setShuffleMode(final ShuffleMode shuffleMode, String message)
	{
		// Shuffling the shown playlist reorders it right away.
		if (playlist != null)
        {
        	playlist.shuffleMode = shuffleMode;

            // Shuffle immediately
        	if (shuffleMode == ShuffleMode.SHUFFLE)
        	{
            	playlist.shuffle();
        	}
        }
		
		Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
		if (pl != null)
		{
            pl.shuffleMode = shuffleMode;
            
            // Shuffle immediately
        	if (shuffleMode == ShuffleMode.SHUFFLE)
        	{
            	// The service's playlist is shuffled separately only if it is a different object,
            	// so a shared instance is not shuffled twice.
            	if ((playlist != null) ?
            		!pl.isIdenticalTo(playlist) :
            		true)
            	{
                	pl.shuffle();
            	}
        	}
		}

        updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs(); 
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void saveWithPermission(final int requestCode, final int index)
	{
		// Stores the request so the permission callbacks can resume it.
		pendingRequestCode = requestCode;
		pendingSoundType = index;
		
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        		Manifest.permission.WRITE_EXTERNAL_STORAGE) 
        		!= PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        			Manifest.permission.WRITE_EXTERNAL_STORAGE))
        	{
                // Show an explanation to the user, then request the permission
                // if the user agrees.
        		showConfirmDialog(getString(R.string.file_save_permission_request),
        		
        		new DialogInterface.OnClickListener()
        		{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
			            	ActivityCompat.requestPermissions(
			            		Audio600673.this,
			            		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			            		pendingRequestCode);
			            	break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingSoundType = -1;
	            			break;
						}
					}},
				
        		new DialogInterface.OnCancelListener()
        		{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}});
            }
        	else
        	{
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	            			requestCode);
        	}
            return;
        }

        // The permission is already granted.
        switch (requestCode)
        {
        case REQUEST_FILE_SAVE_SAVE_RINGTONE:
			setTrackAs(
				pendingSoundType,
				RingtoneManager.TYPE_RINGTONE);
			break;
			
        case REQUEST_FILE_SAVE_SAVE_NOTIFICATION_SOUND:
			setTrackAs(
				pendingSoundType,
				RingtoneManager.TYPE_NOTIFICATION);
			break;
			
		case REQUEST_FILE_SAVE_SAVE_ALARM_SOUND:
			setTrackAs(
				pendingSoundType,
				RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
        }
		
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

    private void requestWriteSettingsPermission(
		final int requestCode,
		final int index)
	{
    	// Explains why, then opens the system write-settings screen for this package.
    	// onActivityResult resumes the request.
    	pendingRequestCode = requestCode;
		pendingSoundType = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
        		
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
	            	break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingSoundType = -1;
	    			break;
				}
			}},
		
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}});
	}
	
	/**
	 * @return True if this app may modify the system settings.
	 */
	private boolean canWriteSettings()
	{
		// Before API 23, writing settings needs no runtime grant, so this is always true.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	/**
	 * Utility function to see whether this device has a
	 * phone feature.
	 */
	private boolean hasPhoneService()
	{
        // Need to distinguish Tablets from Phones since they have same OS
        TelephonyManager tm =
        	(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as no phone.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * @return A string with a name for the given sound type
	 */
	private String getSoundTypeName(int soundType)
    {
        // Callers in this class pass only the three RingtoneManager types; any other value throws.
        switch (soundType)
        {
        case RingtoneManager.TYPE_RINGTONE:
              return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
              return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
              throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * @return True if the external storage is mounted, false if not
     */
    private static boolean isExternalStorageMounted()
    {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	/**
	 * @return True if the cache service has a local file for the given path.
	 */
	private boolean cachedFileExists(String path)
	{
		// The answer is false without the cache service or with an empty path.
		return (audioCacheService != null) &&
			(path != null) &&
			(path.length() > 0) &&
			new File(path).exists();
	}
	
	/**
	 * Replaces the refresh menu item with a progress spinner.
	 */
	private void showRefreshSpinner()
	{
        // Expanding the refresh action view shows the spinner in its place.
        if (refreshMenuItem != null)
        {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

		// If the item does not exist yet, the request is remembered for onCreateOptionsMenu; once
		// shown, it is cleared.
		refreshSpinning = (refreshMenuItem == null);
	}

	/**
	 * Replaces a progress spinner with the refresh item.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}
	
	private void refreshPlaybackUi()
	{
		// Looked up each time because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		// Update SeekBar
		if (seekBar != null)
		{
			// The bar is enabled only when the service is on this playlist; otherwise everything
			// resets to 0:00 and no_track.
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// Update the maximum of the SeekBar
					int duration = audioService.getDuration();
					// The bar's range is the track duration, so progress values are positions in
					// the same units the service reports.
					seekBar.setMax(duration);
	
					// Update the title to display the new track
					if ((trackTitleView == null) ||
						(statusText == null) ||
						statusText.equals(
							getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
	
					// Update current time
					int currentPosition = audioService.getCurrentPosition();
					String currentTime;
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormat.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					
					setCurrentTime(currentTime);
					
					duration = audioService.getDuration();
					setTotalTime(
						(duration != -1) ?
							TimeFormat.format(duration) :
							"0:00");
					
					// Starts the one-second tick chain only while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
	
				// SeekBar change listener
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Do nothing
					}
	
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// Do nothing
					}
	
					@Override
					public void onProgressChanged(
							SeekBar bar,
						int progress,
						boolean fromUser)
					{
						// User drags seek only when the service is on this playlist, but the time
						// label follows the drag either way.
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.format(progress));
						}
					}
				});

				// Update play and pause buttons
	            updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				// Redraws the rows so none keeps a playing mark.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void stopTitleBlink()
	{
		// The time view is made visible again in case the blink stopped with it hidden.
		if ((titleBlinker != null) && (currentTimeView != null))
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void restoreListPosition()
	{
		// Uses this activity's own preferences; with nothing saved the list goes to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Set the position of the playlist listView to its previous location
    		int listIndex = prefs.getInt("listIndex", 0);
    		if (layoutManager != null)
    		{
    			layoutManager.scrollToPosition(listIndex);
    		}
        }
    }

	private void saveListPosition()
	{
		if (layoutManager != null)
        {
			// -1 means no row is fully visible, so row 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
    			SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null)
    			{
    				editor.putInt("listIndex", listIndex);
    				if (playlist != null)
    				{
    					// The playback state name and current index are stored with the row
    					// position.
    					editor.putString("playerState", playlist.playbackState.name());
    					editor.putInt("currentTrack", playlist.getCurrentIndex());
    				}

    				editor.commit();
    			}
            }
        }
	}
	
	/**
	 * Shows the total time of the track.
	 */
	private void setTotalTime(String totalTime)
	{
		// Looked up on first use.
		if (totalTimeView == null)
		{
			totalTimeView =
				(TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Shows the current playback time.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView =
					(TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String trackText)
	{
        // statusText is updated even when the title view cannot be found.
        statusText = trackText;
		
		if (trackTitleView == null)
		{
			trackTitleView =
				(TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackText);
		}
	}

	/**
	 * Checks whether the audio service is playing from the playlist that's
	 * currently being displayed.
	 * 
	 * @return True if the service's playlist is the current playlist, otherwise false.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// True only with a bound service and a playlist that isSamePlaylist reports as the
		// service's.
		return ((audioService != null) &&
				(playlist != null) ?
				playlist.isSamePlaylist(audioService.getPlaylist()) :
				false);
	}
	
	private boolean hasHtmlChanged(final String link)
	{
		// A null link never counts as changed.
		return
			((link != null) && !link.equals(lastTrackInfoHtml));
	}

	private void showTrackInfo(final AudioItem trackInfoItem, final DownloadResult result)
	{
		// Cleared right away so a later fetch can start. The dialog work is posted to the handler,
		// since download callbacks may arrive from elsewhere.
		trackInfoTask = null;
		trackInfoPendingItem = null;

		Handler handler = Audio600673.this.handler;
		if (handler != null)
		{
			handler.post(
				new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(ID_GETTING_TRACK_INFO);

					// Only a real download result adds the stream's song title and listener
					// details.
					if ((result != null) && (result != DownloadResult.empty()))
					{
						String newline = System.getProperty("line.separator");

						// Example: track title "Radio" and song title "Tune" give "Radio", two
						// line breaks, then "Tune".
						trackInfoTitle =
							(result.getSongTitle().length() > 0) ?
								trackInfoItem.title + newline + newline + result.getSongTitle() :
								trackInfoItem.title;

						// Status, current and unique listeners, peak, maximum and bitrate go on
						// separate lines in the stream section.
						trackInfoShoutcast =
							getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								newline +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
								newline +
								getString(R.string.metadata_peak_listeners, result.peakListeners) +
								newline +
								getString(R.string.metadata_max_listeners, result.maxListeners) +
								newline +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = trackInfoItem.title;
						trackInfoShoutcast = "";
					}
					
					// Stream info has no tag data, so those sections are emptied and hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackInfoItem.description;
					
			        trackInfoScrollY = 0;
	
					showingTrackInfo = true;
					showDialog(ID_TRACK_INFO);
	
					hasHtmlChanged(trackInfoItem.uri);
				}
			});
		}
	}

	/**
	 * Updates the shuffle indicator.
	 * 
	 * @param shuffleMode The shuffle mode for the current playlist.
	 */
	private void updateShuffleIndicator(final ShuffleMode shuffleMode)
	{
		// SEQUENTIAL, and any value not listed, show the plain icon in the inactive colour.
		// SHUFFLE only switches to the active colour.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
			default:
			case SEQUENTIAL:
                indicator.setImageDrawable(
	                	getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SHUFFLE:
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Updates the repeat indicator.
	 * 
	 * @param repeatMode The repeat mode for the current playlist.
	 */
	private void updateRepeatIndicator(final RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			// OFF uses the plain repeat icon in the inactive colour. ONE_TRACK uses the repeat-one
			// icon and ALL_TRACKS the plain icon, both in the active colour.
			switch (repeatMode)
			{
			default:
			case OFF:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ALL_TRACKS:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

				int colorPrimary = ThemeUtils.getThemeColor(Audio600673.this, R.attr.colorPrimary);
				indicator.setColorFilter(colorPrimary);
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Hide/show the play and pause buttons depending on whether we're
	 * playing or paused.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when playing and the service is on this playlist, so another
		// playlist's playback leaves play showing here.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
	            pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryDarkColor)
    {
            // -1 means no vibrant colour, so the controls keep their background.
            if (vibrantColor != -1)
            {
                    toolbarColor = vibrantColor;
                    
                    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
                    if (linearLayout != null)
                    {
                            linearLayout.setBackgroundColor(toolbarColor);
                    }
            }

            // A -1 dark colour makes applyThemeColors fall back to the toolbar theme.
            applyThemeColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	// The flag is set here and cleared again in onPause.
    	retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

	/**
	 * Binds the audio service and registers the broadcast receivers.
	 */
    @Override
	public void onStart()
    {
        // Binds both services if not bound or pending, registers the three receivers, then draws
        // the controls from whatever state is known.
        super.onStart();

        // Read player type from prefs
        playerType = PodcastPreferences.getPlayerType(this);
                
        if (!serviceBound && !serviceBindRequested)
        {
        	serviceBindRequested = true;
            
            // Bind the AudioService
            Intent serviceIntent =
            		new Intent(
            				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.audio.action.START",
            			null,
            			this,
            			AudioService.class);
            // The player type extra is always 0 here.
            serviceIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
            
            bindService(
                    serviceIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Bind the AudioCacheService
        if (!cacheServiceBound && !cacheServiceBindRequested)
        {
            // Set before binding so repeated onStart calls do not bind again.
            cacheServiceBindRequested = true;
            bindService(
                    new Intent("com.example.healthqa.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages from the audio service
        if (audioServiceReceiver == null)
        {
        	// Only these five actions with the default category reach AudioServiceReceiver.
        	IntentFilter intentFilter =
        			new IntentFilter("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.STATE_CHANGED");
        	intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        	audioServiceReceiver = new AudioServiceReceiver();
        	
        	if (audioServiceReceiver != null)
        	{
        		broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        	}
        }

        // Register to receive messages from the ringtone helper
        if (setRingtoneReceiver == null)
        {
        	IntentFilter intentFilter =
        			new IntentFilter("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_SET");
        	intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        	setRingtoneReceiver = new SetRingtoneReceiver();
        	
        	if (setRingtoneReceiver != null)
        	{
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        	}
        }

        // Register to receive messages from the playlist manager
        if (playlistManagerReceiver == null)
        {
        	IntentFilter intentFilter =
        			new IntentFilter("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600673.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600673.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	intentFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600673.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        	playlistManagerReceiver = new PlaylistManagerReceiver();
        	
        	if (playlistManagerReceiver != null)
        	{
            	broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        	}
        }

        // Run now with any known state; the service connection callback refreshes again once
        // bound.
        refreshPlaybackUi();
    }
    
	/**
	 * Saves the playlist, unbinds the service and unregisters the receivers.
	 */
    @Override
    public void onStop()
    {
    	// An expandable playlist is saved unless the manager is already saving or expanding. Then
    	// the sync task is cancelled, services are unbound and receivers removed.
    	super.onStop();

    	// Save the expanded playlist
        if (playlistExpandable)
        {
			if (!Audio600673_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
        }

    	if (cacheSyncTask != null)
    	{
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}

    	// Unbinds even when only a bind was requested, and clears both flags so onStart binds
    	// again.
    	if (serviceBound || serviceBindRequested)
        {
        	unbindService(audioServiceConnection);
	        serviceBound = false;
	        serviceBindRequested = false;
        }

        if (cacheServiceBound || cacheServiceBindRequested)
        {
        	unbindService(cacheServiceConnection);
        	cacheServiceBound = false;
        	cacheServiceBindRequested = false;
        }

        // Stop getting broadcasts from the audio service
        if (audioServiceReceiver != null)
        {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
        	broadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
        	broadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }

        // Cleared so the views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshSpinning.
        hideRefreshSpinner();
    }

	@Override
	public void onTrackSelected(int i)
	{
		// Negative positions are ignored.
		if (i < 0)
		{
			return;
		}

		playTrack(i);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int i)
	{
		// The current index changes even if the service is not bound, so the row is still
		// highlighted.
		if (playlist != null)
		{
			playlist.setCurrentIndex(i);
		}

		PlaylistAdapter adapter =
			(PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter; without an adapter or item nothing plays.
		AudioItem item =
			(adapter != null) ?
				adapter.getItem(i) :
				null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);

				// Start audio service playing audio from the playlist
				Intent playIntent =
					new Intent(
							audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", i);
				startService(playIntent);
				
				// Cleared so setTrackTitle looks up the title view again.
				trackTitleView = null;

				// If no connection exists yet, it binds with the play intent. The connection
				// callback then refreshes the controls.
				if (!serviceBound)
				{
					serviceBindRequested = true;

					bindService(
		                playIntent,
		                audioServiceConnection,
			            Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	private void refreshList()
	{
        // Creates the adapter on the first call and otherwise switches it to the current playlist.
        // It then restarts cache sync, restores the scroll position and handles a pending
        // autoplay.
        if (recyclerView == null)
        {
        	return;
        }

        if (recyclerView.getAdapter() == null)
	    {
	    	recyclerView.setAdapter(
		    	new PlaylistAdapter(
				    this,
				    this,
				    this,
		    		playlist,
					R.layout.audio_list_row_audio600673));
	    }
	    else
	    {
			PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
		    }
	    }

        // Sync the cache state with the playlist
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        // Any earlier sync is cancelled so only one task updates the list.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
        	if (autoPlayTrack >= 0)
        	{
        		boolean playingPlaylistFinished =
        			playlist.isSamePlaylist(audioService.getPlaylist());
        		
        		// Autoplay runs if the service is stopped, or paused on another playlist. Example:
        		// paused on this playlist, nothing starts; paused elsewhere, the requested track
        		// plays.
        		if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylistFinished))
        		{
        			// Play it
        			playTrack(autoPlayTrack);
        		}
        		
        		// Reset it
        		autoPlayTrack = -1;
        	}
        	else if (autoPlayPending)
        	{
        		boolean playingPlaylistFinished =
	        		playlist.isSamePlaylist(audioService.getPlaylist());

        		if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylistFinished))
        		{
	        		// Play it from the beginning
	        		playTrack(0);
        		}
        	}

            // The pending flag is cleared whenever a service exists, whether or not anything
            // played.
            autoPlayPending = false;
        }
	}

	/**
	 * The object to notify when a download has finished
	 *
	 */
	final class TrackDownloadListener implements Downloader.DownloadListener {
		// Outer class reference
		final Audio600673 owner;

		// The track whose info is being downloaded
		final AudioItem item;

		// A constructor that stores the track to be associated with the callback
		TrackDownloadListener(final Audio600673 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		// Called when the track info is successfully downloaded
		@Override
		public final void onDownloadComplete(final DownloadResult result) {
			// Display the downloaded track info
			owner.showTrackInfo(item, result);
		}

		// Called when an error occurs downloading the track info
		@Override
		public final void onDownloadError(final String message, final int errorCode) {
			// Keep the message only for these two error codes
			if (errorCode == -3 || errorCode == -1) {
				// The other error codes leave the stored URL as it is, so the next request for
				// that link fetches again.
				owner.lastTrackInfoHtml = message;
			}		
		}
	}

	/**
	 * Displays a Toast with the "Unable to get track info" message
	 *
	 */
	final class TrackInfoFailedRunnable implements Runnable {

		// Outer class reference
		final Audio600673 owner;

		// Stores the activity whose dialog is removed and on which the Toast is shown
		TrackInfoFailedRunnable(final Audio600673 owner) {
			this.owner = owner;
		}

		/**
		 * Removes the progress dialog, which has the same value 3 as ID_GETTING_TRACK_INFO, then
		 * shows the failure toast.
		 */
		@Override
		public final void run() {
			// Remove the pending display dialog
			owner.removeDialog(3);

			// Display the generic info fetch error that appears in a Toast
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
