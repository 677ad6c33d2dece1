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

import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.AudioService.PlaybackState;
import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.CacheItem.CacheState;
import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Playlist.AdvanceReason;
import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Playlist.ExpansionMode;
import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Playlist.PlaylistExpander;
import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Playlist.RepeatMode;
import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and the adapter's listener for row
 * taps and row context menus, which is why refreshList hands the activity to the PlaylistAdapter
 * constructor in several argument slots.
 */
public class Audio600820 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/*
	 * ======================================================================
	 * Broadcast message handler classes
	 * ======================================================================
	 */

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Registered in onStart for five audio-service actions through the local broadcast manager
		 * and unregistered in onStop, so it runs only while the activity is started.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// ignore broadcasts unless this activity's playlist is the service's playlist
			if (!isCurrentPlaylistPlaying()) return;

			// PlaybackState.valueOf needs the exact enum name in the STATE extra. A missing extra
			// throws NullPointerException and an unknown name throws IllegalArgumentException.
			if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.STATE");
				intent.getIntExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
				final PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						// when preparing, set track title
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						// Passing true shows the pause button only if this activity's playlist is
						// the one the service holds. The blink is stopped so the reset "0:00"
						// stays steady while the track loads.
						updatePlayPauseButtons(true);
						startTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						// when stopped, reset time
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startTimeBlink();
						// The title is cleared only when it is not the no-track placeholder, so a
						// stop after updatePlayerUi has shown "no track" keeps that text.
						if (statusText != null
								&& ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updatePlayerUi reloads the duration and the current position, and
						// schedules progressUpdater because the service now reports playing.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						startTimeBlink();
						break;
					case Paused:
						// when paused, update play/pause button and blink the time
						updatePlayPauseButtons(false);
						// Only the paused state starts the blink. Every other state goes through
						// startTimeBlink, which stops it and leaves the time visible.
						if (blinkTimer != null) blinkTimer.start();
						break;
					default:
						break;
				}
				// Rows draw their own play and cache state, so every state change redraws the
				// whole list.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra uses the same units as the seek bar's max, which
					// updatePlayerUi takes from the service's getDuration. A missing extra resets
					// the bar and the label to 0.
					int position = intent.getIntExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track placeholder. A real text is replaced by an
				// empty string when the service is stopped and the title already shows something
				// other than the placeholder, so a stopped player does not show a stale track
				// name.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.ERROR".equals(action)) {
				// An ERROR broadcast shows its message in the title line. A missing message leaves
				// the title as it is, and TRACK_CHANGED takes none of these branches.
				String errorMessage = intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED bring a new playlist through
	 * Audio600820_PlaylistManager.getLastPlaylist(), and NOT_LOADED starts an expansion from the
	 * resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@SuppressWarnings("incomplete-switch")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// hookup adapter to incoming playlist and refresh list
				boolean changed = true;
				// changed stays true when the service holds no playlist or holds one that is the
				// same as this activity's old list. It turns false when there is no service or the
				// service is playing another list, so a reload never takes over someone else's
				// playback. The later audioService calls rely on changed implying a non-null
				// service.
				if (audioService == null
						|| audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
					changed = false;
				}
				// The modes are read before the playlist field is replaced, so the incoming list
				// is given the modes the user already chose rather than whatever was saved with
				// it.
				RepeatMode r = getRepeatMode();
				ShuffleMode s = getShuffleMode();
				Playlist newPlaylist = Audio600820_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = r;
					playlist.shuffleMode = s;
					// syncServicePlaylist hands the list over only when the service is already on
					// this playlist or has none. The second setPlaylist below repeats that
					// hand-over only in the changed case.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only a LOADED list is saved here. The EXPAND request sets
					// SAVE_AFTER_EXPANDING, so an expanded list is not saved again in the branch
					// below.
					savePlaylist();
					if (changed) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					// if there is a current track and it's paused, start time blink
					if ((audioService != null)
							&& isCurrentPlaylistPlaying()
							&& (audioService.getPlaybackState() == PlaybackState.Paused)) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the playlist is rebuilt from the resource
				// arrays through the manager's EXPAND action.
				expandPlaylist();
			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// hookup adapter to incoming playlist and refresh list
				boolean changed = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
					changed = false;
				}
				RepeatMode r = getRepeatMode();
				ShuffleMode s = getShuffleMode();
				Playlist newPlaylist = Audio600820_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = r;
					playlist.shuffleMode = s;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (changed) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh spinner is stopped even when getLastPlaylist returned null, so a
				// failed hand-over does not leave it spinning.
				hideRefreshMenu();
			} else if (!"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
					intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must hold an exact PlaylistStatus name, or valueOf throws.
					// Only ERROR_EXPANDING has an effect here.
					PlaylistStatus statusValue = PlaylistStatus.valueOf(statusString);
					switch (statusValue) {
						case ERROR_EXPANDING:
							// could not expand the playlist
							hideRefreshMenu();
							break;
					}
				}
			}
		}
	}
	
	/*
	 * ======================================================================
	 * CacheSyncTask class
	 * ======================================================================
	 */
	
	/** Inner class used to sync cache state with audio service state */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
	
		/**
		 * Must be assigned before execute(). doInBackground reads the activity's playlist and
		 * service fields directly from the worker thread.
		 */
		Audio600820 owner;

		/**
		 * Walks every playlist row and, for each uri the cache service knows, matches its cached
		 * flag with the file on disk, starts queued downloads, and sets the playing, streaming or
		 * paused state on the current row. The result is a Boolean telling onPostExecute whether
		 * any row changed.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
				// When storage is not ready, keepCacheFiles is false and every cached file counts
				// as missing. Available rows lose their flag and DOWNLOADED rows fall back to
				// NONE.
				boolean keepCacheFiles = ConnectionChecker.isStorageReady();
				boolean autoDownloadQueuedFiles = ConnectionChecker.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean isCurrentList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = null;
					// For a list the service is not playing, isCurrentList is false and the
					// current item is AudioItem.empty(), so the current-item block below is
					// skipped.
					if (isCurrentList) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int listLen = owner.playlist.size();
					for (int i = 0; i < listLen; i++) {
						// Checked on each row, so a cancel from refreshList or onStop ends the
						// walk early. The partial result is then dropped by onPostExecute.
						if (isCancelled()) break;
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if (owner.cacheService.isItemKnown(uri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								// A row marked available whose file is gone loses its cached flag,
								// so the list stops offering it as downloaded.
								if (cacheItem.available) {
									// if cache file is missing, clear the downloaded flag
									boolean exists = keepCacheFiles && owner.isCacheFilePresent(cacheItem.path);
									if (! exists) {
										owner.cacheService.setItemCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									// A row still in DOWNLOADED state but not yet flagged
									// available gets the flag when its file exists, or goes back
									// to NONE when it does not. Both outcomes count as a change.
									boolean exists = keepCacheFiles && owner.isCacheFilePresent(cacheItem.path);
									if (exists) {
										owner.cacheService.setItemCached(uri, true);
									} else {
										// if there is no cache file - reset state
										owner.cacheService.setItemStatus(uri, CacheState.NONE);
									}
									changed = true;
								}
								CacheState cacheState = cacheItem.state;
								// Queued rows start downloading only when downloads are currently
								// allowed, and only for items that are downloadable and not live
								// streams.
								if (autoDownloadQueuedFiles && cacheState == CacheState.QUEUED) {
									// queued items are downloaded if autodownload is turned on
									if (item.isDownloadable() && ! item.type.isLiveStream()) {
										owner.cacheService.downloadFile(item.uri);
									}
								} else if (cacheState == CacheState.PLAYING
										|| cacheState == CacheState.STREAMING) {
									// Any PLAYING or STREAMING row that is not the service's
									// current item on this list is set to STOPPED. This clears
									// rows left over from an earlier track or another playlist.
									if (! isCurrentList || ! isCurrentItem) {
										// if previous playlist or non-current track, stop playing
										owner.cacheService.setItemStatus(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// if item is current, determine proper cache state
							if (isCurrentList && isCurrentItem) {
								// The current row's state follows the service: streaming or plain
								// playing while it plays, PAUSED while it is paused. In any other
								// service state the continue leaves the row untouched and does not
								// count a change.
								CacheState proposedCacheState = null;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										proposedCacheState = CacheState.STREAMING;
									} else {
										proposedCacheState = CacheState.PLAYING;
									}
								} else if (owner.audioService.isPaused()) {
									proposedCacheState = CacheState.PAUSED;
								} else {
									continue;
								}
								owner.cacheService.setItemStatus(uri, proposedCacheState);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service, only the file-presence checks run. No
					// playback states are set and no queued downloads are started.
					int listLen = owner.playlist.size();
					for (int i = 0; i < listLen; i++) {
						if (isCancelled()) break;
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (owner.cacheService.isItemKnown(uri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								if (cacheItem.available) {
									// if cache file is missing, clear the downloaded flag
									boolean exists = keepCacheFiles && owner.isCacheFilePresent(cacheItem.path);
									if (! exists) {
										owner.cacheService.setItemCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean exists = keepCacheFiles && owner.isCacheFilePresent(cacheItem.path);
									if (exists) {
										owner.cacheService.setItemCached(uri, true);
									} else {
										// if there is no cache file - reset state
										owner.cacheService.setItemStatus(uri, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return Boolean.valueOf(changed);
		}
	
		@Override
		protected final void onCancelled() {
		}
	
		/**
		 * Runs on the UI thread. The list is redrawn only when the walk finished without being
		 * cancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (! isCancelled() && changed.booleanValue()) {
				// just kick recyclerView to update all rows
				if (owner.recyclerView != null) {
					final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/*
	 * ======================================================================
	 * ServiceConnection classes
	 * ======================================================================
	 */

	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Takes the service object from the binder's serviceRef, then redraws the player before
		// looking at playlists. The null checks that follow still cover an empty reference.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) 
				((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// update all UI based on current audio service state
			updatePlayerUi();
			// if there is a current track and it's paused, start time blink
			if ((audioService != null)
					&& isCurrentPlaylistPlaying()
					&& (audioService.getPlaybackState() == PlaybackState.Paused)) {
				if (blinkTimer != null) blinkTimer.start();
			}
			if (audioService != null && playlist != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this activity's list. Auto-start
				// is turned off whenever the activity attaches or adopts a list.
				if (newPlaylist == null || newPlaylist.size() == 0) {
					// attach service to current playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// Auto-start in the service is switched off whenever this activity attaches or
					// adopts a list.
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(newPlaylist)) {
					// use the service's playlist
					playlist = newPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					final PlaylistAdapter adapter =
						(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
				}
				// A track number from the launching intent takes priority and is used up here by
				// setting it back to -1. Otherwise a pending auto-play starts the first row. Both
				// need a non-null playlist.
				if (autoPlayTrack >= 0) {
					// if track # specified in intent, play it
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// start playing first track in playlist
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// called when service stops without being unbound
			serviceBound = false;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's serviceRef gives the cache service. The cache file name is set before
			// mergeAndDelete is given the older file name. The sync task started next needs the
			// cacheService assigned here, so this is its earliest start point.
			cacheService = (AudioCacheService) 
				((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio600820_cache.dat");
			// sync the rows with the cache
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio600820.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// called when service stops without being unbound
			cacheBound = false;
			infoCallback = null;
		}
	};

	/*
	 * ======================================================================
	 * BlinkHelper
	 * ======================================================================
	 */

	/** Makes the time display blink */
	private BlinkHelper blinkTimer =
		new BlinkHelper(
				new Runnable() {
					// Each call flips the current-time label between visible and invisible.
					// timerToggle holds the state to apply on the next call.
					@Override
					public void run() {
						if (timeCurrentView != null) {
					        timeCurrentView.setVisibility(timerToggle ? View.VISIBLE : View.INVISIBLE);
					        timerToggle = ! timerToggle;
						}
					}
				});

	/*
	 * ======================================================================
	 * Fields
	 * ======================================================================
	 */

	private static boolean firstLaunch = true;

	/**
	 * True from the moment bindService is called until onStop. This keeps onStart from binding
	 * twice before onServiceConnected sets serviceBound, and lets onStop unbind even if the
	 * connection never arrived.
	 */
	private boolean bindRequested = false;
	/**
	 * Index into TrackLabels. It stays -1 until onCreate picks the default, and it provides the
	 * share text when a track gives none.
	 */
	int labelIndex = -1;
	/**
	 * Sound request (1 ringtone, 2 notification, 3 alarm) and row index kept while a permission
	 * dialog or the system settings screen is open. -1 in either field means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private int toolbarColor;

	private Playlist playlist;
	private String statusText;
	private Toast toast = null;
	private int accentColor = 0xdfffffff;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private boolean cacheBound = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareIconAllowed = true;
	private boolean playlistExpandable;
	/**
	 * Set to false in onCreate. When true, refreshList or onServiceConnected starts the first
	 * track and then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. It is read only on a fresh
	 * start, not after a state restore, and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	protected RecyclerView recyclerView;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for expandable playlists,
	 * and it survives rotation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show refresh progress made while no menu item existed yet.
	 * onCreateOptionsMenu applies it once the item is created.
	 */
	private boolean progressRefreshing;
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheApi infoCallback;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlayerType playerMode = PlayerType.STREAM;

	private int activeColor = 0xdfffffff;
	private boolean serviceBound = false;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created with the activity, so it posts to the UI thread. The metadata callbacks use it to
	 * touch dialogs from whatever thread they run on.
	 */
	private final Handler mainHandler = new Handler();
	// whether timeCurrentView is visible or not (for blinking)
	private boolean timerToggle = false;
	private int displayRotation = -1;
	// track info dialog members
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info dialog is loading. It is saved with the instance state, so a load cut off
	 * by rotation restarts in onPrepareDialog.
	 */
	AudioItem pendingInfoItem;
	private View trackInfoView;
	int trackInfoScrollY;
	AsyncMetadataLoader infoLoadTask;
	/**
	 * Uri whose metadata fetch last ended with error code -3 or -1. It is written from a download
	 * callback and read on the UI thread, which is why it is volatile, and differsFromLastHtml
	 * uses it to skip fetching that uri again.
	 */
	volatile String lastBadHtml;

	/* ======================================================================
	 * Private instance methods
	 * ======================================================================
	 */

	/** Returns the "listening to" text for an item */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title Song, artist A and year 1999 give "Song (A, 1999)". A web link then
		// appends its uri after a space. Without a title the uri is used, or an empty string when
		// the uri is empty too. A text that is not empty is wrapped in listening_to.
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(title);
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean haveArtist = artist != null && artist.length() > 0; 
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					sb.append(" (");
				}
				if (haveArtist) {
					sb.append(artist);
					if (haveAlbum) sb.append(", ").append(album);
					if (haveYear) sb.append(", ").append(year);
				} else if (haveAlbum) {
					sb.append(album);
					if (haveYear) sb.append(", ").append(year);
				} else if (haveYear) {
					sb.append(year);
				}
				if (haveArtist || haveAlbum || haveYear) {
					sb.append(")");
				}
				title = sb.toString();
				// Shareable items also carry their uri in the text, so the shared message carries
				// the address.
				if (item.isShareable()) {
					String description = item.uri;
					if (title.length() > 0) title = title + " ";
					title += description;
				}
			} else {
				title = item.uri;
				if (title != null && title.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
			nowPlayingText = title;
		}
		// Example: an item with an empty title and an empty uri yields "", which lets share
		// callers fall back to the track label text.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before API 23 (M) WRITE_SETTINGS is granted at install time, so the check is true
		// without asking. From M on, the user must grant it on a system screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/** Returns true if there is no telephony manager or the device has a phone */
	private boolean isNoCellular() {
		TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means the device has no telephony radio. Any other phone type, or no
		// TelephonyManager at all, returns true, and that result decides whether the ringtone
		// option is offered.
		return tmgr == null ||
			tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsSound(int type, int which) {
		// The request is stored before the permission check, so the dialog listeners and
		// onRequestPermissionsResult know which sound and row to apply once the answer comes back.
		pendingPermissionType = type;
		pendingPermissionTrack = which;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
         	!= PackageManager.PERMISSION_GRANTED) {
			
			// When the user has already refused once, the reason is shown first and the permission
			// is asked for only after OK. Cancel or the back key clear the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message =
					getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener =
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
			                case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio600820.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
			                	break;
			                default:
			        			pendingPermissionType = -1;
			        			pendingPermissionTrack = -1;
			                	break;
							}
						}
					};
				DialogInterface.OnCancelListener onCancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
			            public void onCancel(DialogInterface dialog) {
			    			pendingPermissionType = -1;
			    			pendingPermissionTrack = -1;
			            }
					};
				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {

				// The request code is the sound type itself (1 to 3), and
				// onRequestPermissionsResult maps it back to a ringtone type.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Request types map to ringtone types 1→1, 2→2 and 3→4. The ringtone service and
			// getSoundTypeName expect 4 for an alarm, not 3.
			switch (type) {
			case 1:
				sendToRingtoneService(which, 1);
				break;
			case 2:
				sendToRingtoneService(which, 2);
				break;
			case 3:
				sendToRingtoneService(which, 4);
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Expects ringtone type 1, 2 or 4, not the menu type 3. In order it checks for mounted
	 * external storage, a valid row, that the row is not a live stream, and that a ringtone is not
	 * requested while isNoCellular is false. It then starts SetRingtoneService with the item, the
	 * playlist folder and the type.
	 */
	private void sendToRingtoneService(int which, int type) {
		if (! isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(which)) {
				item = playlist.getItem(which);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else if (! isNoCellular() && type == 1) {
					String message = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else {
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.AUDIO_FOLDER",
					   playlist.folder);
					setRingtoneIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				}
			} else {
				String message = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.error_no_playlist);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		int resId;
		// Only 1, 2 and 4 are accepted. Any other value, such as the menu type 3, throws
		// IllegalArgumentException.
		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/*
	 * ======================================================================
	 * Activity lifecycle methods
	 * ======================================================================
	 */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the 0x32 used by requestWriteSettingsPermission. On return from the
		// system settings screen the pending sound request is retried only if writing settings is
		// now allowed, and dropped otherwise.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setAsSound(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				// without WRITE_SETTINGS there is nothing to do
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		// super still runs for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent protoIntent = null;
			final int viewId = v.getId();
			if (viewId == R.id.play) {
				// Play hands the activity's playlist to the service before sending the play
				// intent, so pressing play always moves the service onto this list, starting at
				// its current index (0 when there is no playlist).
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					protoIntent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int startTrackIndex = 0;
					if (playlist != null) {
						startTrackIndex = playlist.getCurrentIndex();
					}
					protoIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", startTrackIndex);
					protoIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
					startService(protoIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					protoIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(protoIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					protoIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(protoIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this list, prev and next go to the service, which changes
				// tracks. Otherwise only the local current index moves and the rows are redrawn,
				// with nothing played.
				if (isCurrentPlaylistPlaying()) {
					protoIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(protoIntent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					protoIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(protoIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Flips between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
				ShuffleMode s = getShuffleMode();
				if (s == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each tap moves the repeat mode one step: OFF → ONE_TRACK → ALL_TRACKS → OFF.
				RepeatMode r = getRepeatMode();
				switch (r) {
					case OFF:
						setRepeatMode(
								RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
								RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
								RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public final void onTrackSelected(int listPosition) {
		// A negative position is ignored, so nothing is played.
		if (listPosition < 0) return;
		playTrack(listPosition);
		// log play event
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int listPosition) {
		if (playlist != null && playlist.isValidIndex(listPosition)) {
			AudioItem item = playlist.getItem(listPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
				// download and playback entries for this track
				CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
				boolean isCurrent = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(listPosition);
				// Queued or downloading rows offer cancel. Rows that are not cached offer the two
				// download entries, but only for downloadable tracks that are not live streams.
				if (cacheItem.state == CacheState.QUEUED || cacheItem.state == CacheState.DOWNLOADING) {
					menu.add(13, listPosition, 0, R.string.audio_context_menu_cancel_download);
				} else if (! cacheItem.available && item.isDownloadable() && ! item.type.isLiveStream()) {
					menu.add(11, listPosition, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, listPosition, 0, R.string.audio_context_menu_download);
				}
				// isCurrent is true only when audioService is non-null, so the isPlaying() and
				// isPrepared() calls here run only with a bound service. Pause replaces play only
				// on the current row while it plays.
				if (! isCurrent || ! audioService.isPlaying()) {
					menu.add(14, listPosition, 0, R.string.audio_context_menu_play);
				} else {
					menu.add(16, listPosition, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrent && audioService.isPrepared()) {
					menu.add(17, listPosition, 0, R.string.audio_context_menu_stop);
					menu.add(18, listPosition, 0, R.string.audio_context_menu_back_to_start);
				}
				if (cacheItem.available) {
					menu.add(19, listPosition, 0, R.string.audio_context_menu_delete_download);
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the allowed flag and a true isNoCellular().
			if (ringtoneAllowed && isNoCellular()) {
				menu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int which = item.getItemId();
		// An item id of -1 marks an entry that carries no row position, so it goes straight to the
		// superclass.
		if (which == -1) return super.onContextItemSelected(item);
		// Groups 1–3 set sounds, 4 shares and 6 shows track info. Groups 11–19 are cache and
		// playback actions.
		switch (item.getGroupId()) {
			case 1:
				// make ringtone
				if (ringtoneAllowed) {
					// Without the WRITE_SETTINGS grant the user is first sent to the system
					// settings screen. onActivityResult then retries setAsSound with the same type
					// and row.
					if (canWriteSettings()) {
						setAsSound(1, which);
					} else {
						requestWriteSettingsPermission(1, which);
					}
				}
				break;
			case 2:
				// make notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setAsSound(2, which);
					} else {
						requestWriteSettingsPermission(2, which);
					}
				}
				break;
			case 3:
				// make alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setAsSound(3, which);
					} else {
						requestWriteSettingsPermission(3, which);
					}
				}
				break;
			case 4: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(which);
						if (item1 != null) {
							String message = buildNowPlayingText(item1);
							// An empty now-playing text, such as a row with no title and no uri,
							// falls back to the generic track label.
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										TrackLabels.getLabel(this, labelIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							String message = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					} else {
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			}
			case 6: {
				// display track info
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(which);
					if (item1 != null) {
						// The item is stored before showDialog, because onPrepareDialog for this
						// dialog reads pendingInfoItem to start the metadata load.
						pendingInfoItem = item1;
						showDialog(DialogId.DOWNLOADING_TRACK_INFO_DIALOG);
					}
				}
				break;
			}
			case 11: {
				// download the item and play it when ready
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(which);
					if (item1 != null) {
						if (item1.isDownloadable() && ! item1.type.isLiveStream()) {
							PendingIntent pi = null;
							// Two PendingIntents are created, each with its own request code from
							// PendingIntentIds.next(). The inner one reloads the saved playlist
							// JSON, and the outer one plays this row. Both go to the cache
							// service, which gets the outer one as its autoplay action.
							int intentId = PendingIntentIds.next();
							// create intent to play item now
							Playlist newPlaylist = playlist;
							String newTitle = item1.title;
							Intent intent = new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", which);
							intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
							if (newPlaylist != null) {
								intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_ID", newPlaylist.id);
							}
							intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_MANAGER_PREFIX",
								Audio600820_PlaylistManager.getPrefsName());
							if (newTitle != null && ! newTitle.isEmpty()) {
								intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TITLE", newTitle);
							}
							// add get-playlist intent as extra
							Intent plIntent = Audio600820_PlaylistManager
								.createLoadIntent(this, "Audio600820_playlist.json");
							PendingIntent pi1 = PendingIntent.getService(this,
								PendingIntentIds.next(), plIntent, 0);
							intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_LOAD_INTENT", pi1);
							pi = PendingIntent.getService(this, intentId, intent, 0);
							if (pi != null) {
								// With a bound cache service the download is requested directly.
								// Otherwise the service is started with a DOWNLOAD intent carrying
								// the uri, the autoplay flag and the play PendingIntent.
								if (cacheService != null) {
									cacheService.download(item1.uri, false, true, pi);
								} else {
									// if the cache service is not running, start it
									// with the track and autoplay params
									Intent startCache =
										new Intent("com.example.healthqa.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
									startCache.putExtra("com.example.healthqa.extra.FROM_URI", item1.uri);
									startCache.putExtra("com.example.healthqa.extra.AUTOPLAY", true);
									startCache.putExtra("com.example.healthqa.extra.AUTOPLAY_INTENT", pi);
									startService(startCache);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								String message = getString(
									R.string.error_unable_to_start_audio_service);
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			case 12: {
				// queue item for download
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(which);
					if (item1 != null) {
						if (item1.isDownloadable() && ! item1.type.isLiveStream()) {
							Intent intent = null;
							// Queuing without autoplay: the direct call when the cache service is
							// bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
							if (cacheService != null) {
								cacheService.downloadFile(item1.uri);
							} else {
								intent =
									new Intent("com.example.healthqa.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.healthqa.extra.FROM_URI", item1.uri);
								intent.putExtra("com.example.healthqa.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case 13: {
				// stop downloading this item
				if (playlist != null && cacheService != null) {
					AudioItem item1 = playlist.getItem(which);
					if (item1 != null) {
						cacheService.cancelDownload(item1.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				// play
				playTrack(which);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// pause the current track
				if (audioService != null) {
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current row. A stale menu on another row sends nothing.
					if (playlist != null && isCurrentPlaylistPlaying()) {
						if (playlist.isCurrentIndex(which)) {
							Intent intent = null;
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			}
			case 17: {
				// stop the current track
				if (audioService != null) {
					if (playlist != null && isCurrentPlaylistPlaying()) {
						if (playlist.isCurrentIndex(which)) {
							Intent intent = null;
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			}
			case 18: {
				// reset playback position
				if (audioService != null && playlist != null) {
					// On the current row of the service's list the service seeks to 0. On any row,
					// a bound cache service also has the item's size entry set to 0, and rows are
					// redrawn only if one of these happened.
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(which);
					boolean changed = false;
					if (isCurrent) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemSize(playlist.getItemUri(which), 0);
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(which), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {
				// delete cache item
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(which);
					if (item1 != null) {
						// Deleting goes through the bound cache service when there is one,
						// otherwise through a DELETE intent that starts it.
						if (cacheService != null) {
							cacheService.deleteFromCache(item1.uri);
						} else {
							Intent intent = null;
							intent =
								new Intent("com.example.healthqa.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.healthqa.extra.FROM_URI", item1.uri);
							startService(intent);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio600820_activity_title);

        /*********************************************************************
		 * Initialize music controls
         *********************************************************************/
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls layout is inflated from the stub before the buttons are looked up,
		// because the buttons live inside it. NO_ID keeps the inflated root's own id from its
		// layout.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        /*********************************************************************
		 * Initialize list view
         *********************************************************************/
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list and its layout manager exist before any playlist arrives. refreshList and the
		// list-position helpers use both and skip their work while they are null.
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (labelIndex == -1) {
			labelIndex = TrackLabels.getDefaultIndex(this);
		}

        /*********************************************************************
         * Initialize variables and activity from state
         ********************************************************************/

		boolean gettingTrackInfo;
		// These keys must match those written in onSaveInstanceState, including "LastBad7Html". A
		// pending info item means a metadata load was cut off, so it is treated like an open track
		// info dialog.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.
				getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.
				getString("LastBad7Html");
			pendingInfoItem =
				(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				gettingTrackInfo = true;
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
			progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not replay the
		// auto-play track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// if playlist is loading or expanding, wait for the result;
		// otherwise load it now
		if (! Audio600820_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists go through the manager service, asking for a saved copy at most
			// 86,400,000 ms (24 × 60 × 60 × 1000, one day) old. The age limit becomes 0 when a
			// track info dialog is showing or loading.
			playlistExpandable = Playlist
				.isExpandable(
						this,
						R.array.Audio600820_track_types,
						R.array.Audio600820_track_files
						);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = Long.valueOf(24 * 60 * 60 * 1000L);
				if (showingTrackInfo || gettingTrackInfo) {
					maxAgeMillis = 0;
				}
				startPlaylistLoad(maxAgeMillis);
			} else {
				// Non-expandable playlists are built here from the four resource arrays with the
				// saved modes. The class name serves as playlist id, and the list is shown at once
				// without waiting for a broadcast.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.title = "Audio600820/playlist_8";
				expander = expander.fromResources(
					this,
					R.array.Audio600820_track_files,
					R.array.Audio600820_track_titles,
					R.array.Audio600820_track_descriptions,
					R.array.Audio600820_track_types
				);
				expander.expansionMode = ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// While the manager is busy, the result arrives as a broadcast. Expandability is
			// computed only on a fresh start, because a restored state already carries it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
					.isExpandable(
							this,
							R.array.Audio600820_track_types,
							R.array.Audio600820_track_files
							);
				needRefreshAction = playlistExpandable;
			} 
			if (Audio600820_PlaylistManager.isExpanding(this)) {
				// activate progress on refresh menu item, if it exists
				showRefreshMenu();
			}
		}

		// set hardware volume button to control media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager winMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = winMgr.getDefaultDisplay();
		if (display != null) {
			// The rotation is stored once at creation from the default display.
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the text color from the toolbar theme.
		// onToolbarSwatchReady calls it again later with a real color.
		applyThemeColors(-1);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// OK and cancel both clear showingTrackInfo, so a closed dialog is not reopened from
			// the saved state after rotation.
			case DialogId.TRACK_INFO_DIALOG:
		        LayoutInflater inflater = null;
		        inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Audio600820.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio600820.this.showingTrackInfo = false;
						}
						})
					.create();
				break;
			case DialogId.DOWNLOADING_TRACK_INFO_DIALOG: {
				ProgressDialog loadDialog = new ProgressDialog(this);
				loadDialog.setMessage(getString(R.string.getting_track_info));
				loadDialog.setIndeterminate(true);
				// Cancelling the loading dialog stops the metadata task and forgets the item.
				// removeDialog makes the next showDialog build a fresh dialog, so onPrepareDialog
				// starts a new load.
				loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio600820.this.infoLoadTask != null) {
							Audio600820.this.infoLoadTask.cancel(true);
							Audio600820.this.infoLoadTask = null;
							Audio600820.this.pendingInfoItem = null;
							Audio600820.this.removeDialog(DialogId.DOWNLOADING_TRACK_INFO_DIALOG);
						}
						}
					});
				dialog = loadDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// add share button and action bar buttons
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the action bar with its icon, or removed entirely when the
		// icon is not allowed.
		if (shareIconAllowed) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is kept only when the refresh action applies. A progress request made
		// before the menu existed is applied now through showRefreshMenu.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRefreshing) showRefreshMenu();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBanner.load(this, ll);
	}

	@Override
	public void onDestroy() {
		// The metadata task is cancelled and the pending item dropped so no callback reaches a
		// destroyed activity's dialogs. audioService is cleared because the binding has ended.
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Shows a toast that there is no current track.
			case R.id.goto_current_track:
				String message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show(); 
				handled = true;
				break;
			case R.id.refresh:
				// save current list position
				saveListPosition();
				expandPlaylist();
				// log refresh event
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				String shareText = "";
				// While the service has a prepared track, its now-playing text (unless it is the
				// placeholder) and a shareable item's uri make up the text. Without a prepared
				// track the activity's current row is described, and the track label is the last
				// fallback.
				if ((audioService != null) && audioService.isPrepared()) {
					String titleText = audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0
							&& ! titleText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, titleText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							TrackLabels.getLabel(this, labelIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the first fully visible row and the playback state so restoreListPosition can
		// scroll back to that row.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		switch (id) {
			case DialogId.TRACK_INFO_DIALOG: {
				// Every field gets the same rule: its heading, divider and text are shown only
				// when the value is not empty, and hidden with GONE otherwise. A missing title
				// shows the no-title text instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (t != null) {
						t.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View header = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView field = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (field != null) {
							field.setText(trackInfoArtist);
							field.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (field != null) field.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					field = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (field != null) {
							field.setText(trackInfoAlbum);
							field.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (field != null) field.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					field = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (field != null) {
							field.setText(trackInfoYear);
							field.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (field != null) field.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (field != null) {
							field.setText(trackInfoShoutcast);
							field.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (field != null) field.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					field = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (field != null) {
							field.setText(trackInfoDescription);
							field.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// The scroll is posted so it runs after the dialog lays out its
								// text. A direct scrollTo would have no content height to scroll
								// within.
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, Audio600820.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (field != null) field.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DialogId.DOWNLOADING_TRACK_INFO_DIALOG:
			{
				final AudioItem item = pendingInfoItem;
				if (item != null) {
					// Live streams fetch server metadata through PlaylistFetcher, unless the uri
					// is the last one that failed with error -3 or -1. In that case the dialog
					// opens at once with an empty result.
					if (item.type.isLiveStream()) {
						if (differsFromLastHtml(item.uri)) {
							// fetch stream metadata in background
			    			pendingInfoItem = item;
			    			Downloader.DownloadListener metadataCallback =
			    				new Downloader.DownloadListener() {
			    					@Override
			    					public void onDownloadComplete(DownloadResult result) {
			    						showTrackInfo(item, result);
			    					}
			    					@Override
			    					public void onDownloadError(String url, int code) {
			    						if (code == -3 || code == -1) lastBadHtml = url;
			    					}
			    				};
			    			PlaylistFetcher infoTask = new PlaylistFetcher(metadataCallback);
							this.infoLoadTask = infoTask;
							infoTask.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
	    				pendingInfoItem = item;
	    				TrackInfoCallback metadataCallback = new TrackInfoLoadedCallback(this, item);
						// Packaged asset tracks are read through a file descriptor from the app's
						// assets, with the playlist folder in front: folder "audio" and uri
						// "a.mp3" open "audio/a.mp3". Any other track is read over HTTP by
						// HttpMetadataTask.
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(metadataCallback);
	    					infoLoadTask = task;
							try {
								String assetUri = item.uri;
								String folder = this.playlist != null ? this.playlist.folder : null;
								String fileName = assetUri;
								if (folder != null && ! "".equals(folder)) {
									fileName = folder + "/" + assetUri;
								}
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
							} catch (IOException e) {
								e.printStackTrace();
								infoLoadTask = null;
		    					pendingInfoItem = null;
		    					// When the asset cannot be opened, the loading dialog is removed
		    					// in a posted runnable rather than while it is still being
		    					// prepared.
		    					if (mainHandler != null) {
			    					mainHandler.post(new Runnable() {
			    						@Override
			    						public void run() {
			    							Audio600820.this.removeDialog(DialogId.DOWNLOADING_TRACK_INFO_DIALOG);
			    						}});
		    					}
							}
						} else {
	    					HttpMetadataTask task = new HttpMetadataTask(metadataCallback);
	    					infoLoadTask = task;
	    					String uri = item.uri;
	    					task.execute(new String[] {uri});
						}
					}
				} else {
					// dialog is removed if no item is pending
					if (mainHandler != null) mainHandler.post(new Runnable() {
						@Override
						public void run() {
							Audio600820.this.removeDialog(DialogId.DOWNLOADING_TRACK_INFO_DIALOG);
						}});
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current shuffle and repeat modes. Any repeat
		// mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffle_submenu = shuffle.getSubMenu();
			if (shuffle_submenu != null) {
				ShuffleMode s = getShuffleMode();
				int shuffle_item_id =
					(s == ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffle_item = shuffle_submenu.findItem(shuffle_item_id);
				if (shuffle_item != null) {
					shuffle_item.setChecked(true);
				}
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeat_submenu = repeat.getSubMenu();
			if (repeat_submenu != null) {
				RepeatMode r = getRepeatMode();
				int repeat_item_id = R.id.repeat_mode_off;
				switch (r) {
					case ONE_TRACK:
						repeat_item_id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeat_item_id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeat_item = repeat_submenu.findItem(repeat_item_id);
				if (repeat_item != null) {
					repeat_item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		// Request codes 1 to 3 come from setAsSound. An empty grant array (the request was
		// cancelled) or a refusal sends nothing.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// codes 1-3 map to ringtone types 1, 2, 4
					sendToRingtoneService(pendingPermissionTrack, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					sendToRingtoneService(pendingPermissionTrack, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					sendToRingtoneService(pendingPermissionTrack, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every result, including codes passed to the
		// superclass.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react. An EXPANDED status from the manager starts a new
		// expansion, and a SAVED one reloads the saved list with the one-day age limit.
		if (playlistExpandable) {
			AdBanner.refresh();
			PlaylistStatus status =
				Audio600820_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// if playlist has been saved, load saved playlist
				long maxAgeMillis = Long.valueOf(24 * 60 * 60 * 1000L);
				startPlaylistLoad(maxAgeMillis);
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

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the instance is being kept across a configuration change. onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save pending track info request, if any
		if (pendingInfoItem != null) {
			// The pending item is saved only when a load is in progress, so onCreate's null check
			// tells a cut-off load apart.
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		// current dialog contents
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing. Otherwise the last stored
		// trackInfoScrollY is not written under that key.
		if (showingTrackInfo && trackInfoView != null) {
			ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY(); 
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRefreshing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read from PodcastPreferences on each start.
		playerMode = PodcastPreferences.getPlayerType(this);

		/*********************************************************************
		 * Bind the audio service
		 *********************************************************************/

		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent serviceIntent =
				new Intent(
						"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.audio.action.START",
						null,
						this,
						AudioService.class);
			serviceIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound) {
			// cacheBound takes bindService's return value, so it is true as soon as the bind is
			// accepted, before onServiceConnected runs.
			cacheBound = bindService(new Intent("com.example.healthqa.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		/*********************************************************************
		 * Register broadcast receivers
		 ********************************************************************/

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.STATE_CHANGED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.POSITION_CHANGED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.TRACK_CHANGED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Redraws the controls from whatever service is already bound. A fresh binding redraws
		// again in onServiceConnected.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// only save playlist if it isn't already being saved or expanded
		if (playlistExpandable && ! Audio600820_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds whenever a bind was requested, even if the connection never arrived, and clears
		// both flags so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		// Nulling seekBar also stops progressUpdater, which reschedules only while seekBar is
		// non-null, until updatePlayerUi looks the views up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// A toolbar color of -1 means none was supplied, so the controls keep their background and
		// only the text colors are applied.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Returns the analytics event name */
	private static String getEventName() {
		// Lower-casing "Audio" gives the name "audio_event".
		return "Audio".toLowerCase() + "_event"; 
	}

	/** Supplies activity title for analytics */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio600820_activity_title);
	}

	/** Supplies activity type for analytics */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isParentReachable() {
		return Audio600820.parentPolicy.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static AndromoActivity.ParentChecker parentPolicy = new AndromoActivity.ParentChecker();

	private RepeatMode getRepeatMode() {
		// loadSavedRepeatMode falls back to OFF when nothing is stored, so the playlist and
		// service values are used only when getPrefs returns null. Example: a fresh install with a
		// list in ALL_TRACKS still reports OFF.
		RepeatMode r = loadSavedRepeatMode();
		if (r == null) {
			if (playlist != null) {
				r = playlist.repeatMode;
			} else if (audioService != null) {
				r = audioService.getRepeatMode();
			} else {
				r = RepeatMode.OFF;
			}
		}
		return r;
	}

	private ShuffleMode getShuffleMode() {
		// As for repeat: a missing stored value reads as SEQUENTIAL, so the playlist's and
		// service's modes are used only without a preferences object.
		ShuffleMode s = loadSavedShuffleMode();
		if (s == null) {
			if (playlist != null) {
				s = playlist.shuffleMode;
			} else if (audioService != null) {
				s = audioService.getShuffleMode();
			} else {
				s = ShuffleMode.SEQUENTIAL;
			}
		}
		return s;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.AudioActivity", MODE_PRIVATE);
	}

	private RepeatMode loadSavedRepeatMode() {
		RepeatMode r = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored name must be an exact RepeatMode name, or valueOf throws
			// IllegalArgumentException.
			r = RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return r;
	}

	private ShuffleMode loadSavedShuffleMode() {
	    ShuffleMode s = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
	    	s = ShuffleMode.valueOf(prefs.
	    			getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
	    return s;
	}

	private void refreshList() {
		if (recyclerView == null) return;
		// The adapter is created once and later only pointed at the new playlist, which keeps the
		// activity as its listeners.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio600820
					));
		} else {
			final PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Any running sync is cancelled and a new one started against the new playlist, so at most
		// one task walks the rows that the adapter shows.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// play the requested track if the service is stopped, or
			// paused on another playlist
			if (autoPlayTrack >= 0) {
				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! isCurrentList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (! autoPlayPending) return;
				boolean isCurrentList =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! isCurrentList) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/** Hands a newly loaded playlist to the audio service, keeping its current track */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list. When the service holds no list, the new
		// one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// prepareComparison runs before isIdenticalTo. When the service's list is
				// identical to the activity's old list, the new list is handed over without
				// changing its current index.
				Playlist.prepareComparison();
				if (! serviceList.isIdenticalTo(playlist)) {
					// A service busy with a different playlist keeps it, and the method returns
					// without handing anything over.
					if (! serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// try to use service's current item
					int serviceTrack = serviceList.getCurrentIndex();
					if (serviceTrack == -1
							|| ! AudioItem.areSame(serviceList.getItem(serviceTrack), audioService.getCurrentItem())) {
						// look up the service's current item in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceTrack = newPlaylist.indexOf(currentItem);
							if (serviceTrack == -1) {
								serviceTrack = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							serviceTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceTrack)) {
						newPlaylist.setCurrentIndex(serviceTrack);
					}
				}
				// match the audio service's state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.action.SAVE",
				null,
				this,
				Audio600820_PlaylistManager.class);
		String fileName = "Audio600820_playlist.json";
		intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME", fileName);
		// The list travels through setLastPlaylist rather than in the SAVE intent, which carries
		// only the file name.
		Audio600820_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void applyThemeColors(int textColor) {
		// -1 means no color was supplied: the text color comes from the toolbar theme when one is
		// set, otherwise activeColor keeps its previous value, starting at 0xdfffffff.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}
		// accentColor starts equal to activeColor and is replaced by the theme's secondary color
		// for it when a toolbar theme exists. The shuffle and repeat indicators use the accent,
		// and every other control uses the active color.
		accentColor = activeColor;
		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.getThemedContext(this, toolbarTheme),
				activeColor
			);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) text.setTextColor(activeColor);
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) text.setTextColor(activeColor);
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.next);
		if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) text.setTextColor(activeColor);
	}

	private void playTrack(int which) {
		if (playlist != null) {
			// The current index is set before the adapter is asked for the row, so the adapter
			// reads the updated index. Without an adapter or an item at that row, no play intent
			// is sent.
			playlist.setCurrentIndex(which);
		}
        final PlaylistAdapter adapter =
        	(PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(which) : null;
        if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				Intent intent = null;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", which);
				startService(intent);
				// trackTitleView is nulled so the next setTrackTitle looks the view up again.
				trackTitleView = null;
				// When the service is not bound yet, the play intent is also used to bind.
				// updatePlayerUi then runs from onServiceConnected instead of here.
				if (! serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
        }
	}

	private void startPlaylistLoad(long maxAgeMillis) {
		final Intent loadIntent =
			new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.action.LOAD",
					null,
					this,
					Audio600820_PlaylistManager.class);
			// The manager loads "Audio600820_playlist.json" only if it is younger than
			// maxAgeMillis, and answers with a LOADED or NOT_LOADED broadcast.
			loadIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME",
				"Audio600820_playlist.json");
			loadIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
			startService(loadIntent);
	}

	private void updateRepeatIndicator(RepeatMode r) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int resourceColor;
			// OFF uses the accent color, while ONE_TRACK (with the repeat-one icon) and ALL_TRACKS
			// use the active color.
			switch (r) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					resourceColor = accentColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					resourceColor = activeColor; 
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					resourceColor = activeColor; 
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(resourceColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(RepeatMode r, String message) {
		// The mode goes to the service, the playlist, the indicator and the preferences. commit()
		// writes at once, so getRepeatMode returns the new value immediately.
		if (audioService != null) audioService.setRepeatMode(r);
		if (playlist != null) playlist.repeatMode = r;
		updateRepeatIndicator(r);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", r.name());
				editor.commit();
    		}
    	}
		if (message != null && message.length() > 0) showToast(message);
	}

	private void updateShuffleIndicator(ShuffleMode s) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			int resourceColor;
			// SHUFFLE keeps whatever icon is already set and changes only the tint to the active
			// color. SEQUENTIAL resets the icon and uses the accent color.
			switch (s) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				resourceColor = accentColor;
				break;
			case SHUFFLE:
				resourceColor = activeColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(resourceColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(ShuffleMode s, String message) {
		if (playlist != null) {
			// Turning shuffle on reshuffles the activity's list each time. Turning it off only
			// changes the mode and keeps the current order.
			playlist.shuffleMode = s;
			// if shuffling, randomize playback
			if (s == ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist s_playlist = null;
		if (audioService != null) s_playlist = audioService.getPlaylist();
		if (s_playlist != null) {
			s_playlist.shuffleMode = s;
			// shuffle the service's playlist unless it already has our order
			if (s == ShuffleMode.SHUFFLE) {
				boolean equalLists = false;
				if (playlist != null) {
					equalLists = s_playlist.isIdenticalTo(playlist);
				}
				if (! equalLists) s_playlist.shuffle();
			}
		}
		updateShuffleIndicator(s);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under "PLAYLIST_MODE", the same key loadSavedShuffleMode reads.
				editor.putString("PLAYLIST_MODE", s.name());
				editor.commit();
    		}
    	}
		if (message != null && message.length() > 0) showToast(message);
	}

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// One click listener serves both buttons, so callers must check for BUTTON_POSITIVE. Back
		// or an outside tap goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the one on screen instead of queueing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean forceDisplayPlaying) {
		boolean isPlaying = false;
		// The pause button shows only when playing is requested and the service holds this
		// playlist. In every other case the play button shows, and exactly one of the two is
		// visible.
		if (forceDisplayPlaying && isCurrentPlaylistPlaying()) {
			isPlaying = true;
		}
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

	private void requestWriteSettingsPermission(int type, int which) {
		// The request is stored before the dialog opens. After the system settings screen returns,
		// onActivityResult (request code 0x32, which is 50) replays it.
		pendingPermissionType = type;
		pendingPermissionTrack = which;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
	                case DialogInterface.BUTTON_POSITIVE:
						Intent intent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is opened for this app's own package uri.
						Uri packageUri = Uri.parse("package:com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar");
						intent.setData(packageUri);
	        			Audio600820.this.startActivityForResult(intent, 0x32);
	                	break;
	                default:
	        			Audio600820.this.pendingPermissionType = -1;
	        			Audio600820.this.pendingPermissionTrack = -1;
	                	break;
					}
				}
			};
		DialogInterface.OnCancelListener onCancelListener =
			new DialogInterface.OnCancelListener() {
				@Override
	            public void onCancel(DialogInterface dialog) {
	    			Audio600820.this.pendingPermissionType = -1;
	    			Audio600820.this.pendingPermissionTrack = -1;
	            }
			};
		showConfirmDialog(message, onClickListener, onCancelListener);
	}


	private boolean differsFromLastHtml(String html) {
		// A null uri never counts as different. Example: if lastBadHtml holds "u" the result is
		// false for "u" and true for any other uri.
		boolean differs = html != null && ! html.equals(lastBadHtml);
		return differs;
	}

	/** Returns true if the cached file at the given path exists */
	private boolean isCacheFilePresent(String fromUri) {
		// False when the cache service is not bound or the path is empty.
		return cacheService != null && fromUri != null && fromUri.length() > 0
			&& new File(fromUri).exists();
	}

	private void showTrackInfo(final AudioItem item,
			final DownloadResult result) {
		// May be called from a download callback, so only the task fields are cleared here and all
		// dialog work is posted to the main handler.
		infoLoadTask = null;
		pendingInfoItem = null;
		if (mainHandler != null) mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Audio600820.this.removeDialog(DialogId.DOWNLOADING_TRACK_INFO_DIALOG);
				String title;
				String album = "";
				String artist = "";
				String year = "";
				String shoutcast = "";
				String description = "";
				// DownloadResult.empty() is compared by reference. For a real result the stream's
				// song title goes under the item title after two line breaks, and the status block
				// lists online state, listeners, peak, max and bitrate.
				if (result != null && result != DownloadResult.empty()) {
					String lineEnd = System.getProperty("line.separator");
					if (result.getSongTitle().length() > 0) {
						title = item.title
						+ lineEnd
						+ lineEnd
						+ result.getSongTitle();
					} else {
						title = item.title;
					}
					description = item.description;
					shoutcast = (result.status != 0)
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline);
					shoutcast +=
						lineEnd
							+ getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners)
							+ lineEnd
							+ getString(R.string.metadata_peak_listeners,
								result.peakListeners)
							+ lineEnd
							+ getString(R.string.metadata_max_listeners,
								result.maxListeners)
							+ lineEnd
							+ getString(R.string.metadata_bitrate,
								result.bitrate)
							;
				} else {
					title = item.title;
					description = item.description;
				}
				trackInfoTitle = title;
				trackInfoAlbum = album;
				trackInfoArtist = artist;
				trackInfoYear = year;
				trackInfoShoutcast = shoutcast;
				trackInfoDescription = description;
				// The fields are filled before showDialog, because onPrepareDialog copies them
				// into the views. The scroll restarts at the top for a new track.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DialogId.TRACK_INFO_DIALOG);
				differsFromLastHtml(item.uri);
			}
		});
	}

	private void setTrackTitle(String title) {
		// The text is also kept in statusText, which is saved with the instance state and compared
		// against the no-track placeholder elsewhere.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(time);
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) timeTotalView.setText(time);
	}

	private void expandPlaylist() {
		// Sent through the application context. A placeholder playlist with the current modes is
		// stored as the last playlist before the EXPAND request. The request names the four
		// resource arrays and asks the manager to save to the JSON file once done.
		Intent expandPlaylist =
			new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.action.EXPAND",
					null,
					getApplicationContext(),
					Audio600820_PlaylistManager.class);
		String location = "Audio600820/playlist_8";
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.title = location;
		expander.expansionMode = ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio600820_PlaylistManager.setLastPlaylist(expander.build());

		expandPlaylist.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio600820_track_files);
		expandPlaylist.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio600820_track_titles);
		expandPlaylist.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio600820_track_descriptions);
		expandPlaylist.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio600820_track_types);
		expandPlaylist.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME",
			"Audio600820_playlist.json");
		expandPlaylist.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandPlaylist);
		showRefreshMenu();
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears a pending progress request too, so a later onCreateOptionsMenu does not start the
		// spinner again.
		progressRefreshing = false;
	}

	private void restoreListPosition() {
		// Per-activity preferences. Without a saved value the list scrolls to row 0.
		final SharedPreferences stateState = getPreferences(MODE_PRIVATE);
		if (stateState != null) {
			int index = stateState.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
	    }
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// With no fully visible row (NO_POSITION) row 0 is saved. The playback state and
			// current index are stored only when a playlist exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			final SharedPreferences stateState = getPreferences(MODE_PRIVATE);
			if (stateState != null) {
				final SharedPreferences.Editor stateEditor = stateState.edit();
				if (stateEditor != null) {
					stateEditor.putInt("listIndex", index);
					if (playlist != null) {
						stateEditor.putString("playerState", playlist.playbackState.name());
						stateEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					stateEditor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds this same playlist, whatever its playback state, so it
		// is also true while paused or stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void startTimeBlink() {
	    // Stops the blink and leaves the time visible. It does nothing until timeCurrentView has
	    // been looked up by setCurrentTime.
	    if (blinkTimer != null && timeCurrentView != null) {
    		blinkTimer.stop();
	    	timeCurrentView.setVisibility(View.VISIBLE);
	    }
	}

	private void showRefreshMenu() {
		// Without a menu item yet, the flag stays set and onCreateOptionsMenu starts the progress
		// later. With an item the action view expands now and the flag is cleared.
		progressRefreshing = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRefreshing = false;
		}
	}

	// Updates seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms only while the service plays, so pausing or
			// stopping ends the loop. A position of -1 shows "0:00".
			if (audioService != null && seekBar != null) {
				final int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					String position =
						TimeFormat.format(currentPosition);
					setCurrentTime(position);
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}};

	private void updatePlayerUi() {
		// The seek bar is looked up on every call, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null) {
	    	// nothing to update without a seek bar
		} else if (audioService == null || ! isCurrentPlaylistPlaying()) {
	    	// reset controls
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			startTimeBlink();
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		} else {
			seekBar.setEnabled(true);
			// set media duration
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getCurrentPosition();
				String position;
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					position = TimeFormat.format(currentPosition);
				} else {
					seekBar.setProgress(0);
					position = "0:00";
				}
				setCurrentTime(position);
				int duration = audioService.getDuration();
				if (duration != -1) {
					String time =
						TimeFormat.format(duration);
					setTotalTime(time);
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only drags by the user seek, and only when the service holds this playlist. Progress
			// set from broadcasts or the updater comes with fromUser false and is ignored here.
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);
								String position = TimeFormat.format(progress);
								setCurrentTime(position);
							}
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/** Ids for the activity dialogs */
	private interface DialogId {
		/**
		 * TrackInfoLoadedCallback uses these values as the literals 2 and 3, so they must stay
		 * equal.
		 */
		static final int TRACK_INFO_DIALOG = 2;
		static final int DOWNLOADING_TRACK_INFO_DIALOG = 3;
	}

	final class TrackDownloadListener implements Downloader.DownloadListener {
		
		private final Audio600820 owner;
		
		private final AudioItem item;
		
		TrackDownloadListener(final Audio600820 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onDownloadComplete(final DownloadResult result) {
			owner.showTrackInfo(item, result);
		}

		@Override
		public final void onDownloadError(final String url, final int error) {
			// Only error codes -3 and -1 record the url as the last bad one. Other errors change
			// nothing.
			if (error == -3 || error == -1) {
				owner.lastBadHtml = url;
			}
		}

	}

	final class TrackInfoLoadedCallback implements TrackInfoCallback {
		
		private final Audio600820 owner;
		
		private final AudioItem item;
		
		TrackInfoLoadedCallback(final Audio600820 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			owner.removeDialog(3);
			owner.infoLoadTask = null;
			owner.trackInfoTitle = item.title;
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.pendingInfoItem = null;
			owner.showDialog(2);
		}

	}

}
