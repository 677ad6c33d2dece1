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
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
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

import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.AudioService.PlaybackState;
import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.CacheItem.CacheState;
import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Playlist.RepeatMode;
import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the adapter's track-click and
 * context-menu listener, so one instance handles every input on the screen.
 */
public class Audio604089 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean initialized = true;

	/**
	 * Shared by all instances of the screen; isParentReachable asks it, with the key "material",
	 * whether the parent screen can be reached.
	 */
	private static ParentChecker accessChecker = new ParentChecker();

	/**
	 * Set in onCreate. onStart registers the three receivers with this LocalBroadcastManager and
	 * onStop unregisters them, so they hear only broadcasts sent inside this app's process through
	 * the local manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * playTrack, onClick and refreshPlayerUi use recyclerView without a null check, so onCreate
	 * must have found it; layoutManager is the object saveListPosition and restoreListPosition
	 * read and scroll.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;

	/**
	 * True from the moment showTrackInfo prepares the info dialog until its OK or cancel handler
	 * runs. It is saved with instance state, and onCreate uses it to load the saved playlist with
	 * a max age of 0 instead of 24 hours.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog's description. onSaveInstanceState captures it
	 * while the dialog is shown, onPrepareDialog restores it with a posted scrollTo, and
	 * showTrackInfo resets it to 0 for new info.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the text the info dialog (id 2) shows. showTrackInfo sets title,
	 * shoutcast and description and blanks artist, album and year; onPrepareDialog hides each
	 * section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * Track whose metadata is being fetched. It is set before showDialog(3), read by
	 * onPrepareDialog to start the fetch, saved as a Parcelable across recreation, and cleared
	 * when results arrive, the wait is cancelled, or the asset cannot be opened.
	 */
	AudioItem pendingItem;

	/**
	 * The metadata task currently running, kept so that cancelling the wait dialog or destroying
	 * the activity can cancel it with interruption.
	 */
	AsyncMetadataLoader pendingTask;

	/**
	 * Stream URL recorded by onDownloadError for codes -3 and -1. isNewInfoSource compares against
	 * it, so a stream URL stored here is not fetched again and its dialog shows only the item's
	 * own text; it is saved and restored with instance state.
	 */
	volatile String lastInfoSource;

	/**
	 * Tint for play, pause, previous and next, the title and time text, and an active shuffle or
	 * repeat indicator. applyToolbarColors replaces the starting value once a swatch or theme
	 * colour is known.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Tint for shuffle and repeat indicators in their inactive state; applyToolbarColors takes it
	 * from the toolbar theme's secondary colour, falling back to accentColor.
	 */
	private int indicatorColor = 0xdfffffff;

	// Audio service
	private AudioService audioService;
	private ServiceConnection audioConnection;
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop.
	 * bindRequested records that bindService was already called, so onStart does not bind twice
	 * and onStop unbinds even when the connection never completed.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Registered in onStart only while null and set back to null in onStop, so there is at most
	 * one registration at a time.
	 */
	private AudioServiceReceiver audioReceiver;

	// Audio cache service
	private AudioCacheService cacheService;
	/**
	 * Same pairing as for the audio service: cacheBound follows the connection callbacks,
	 * cacheBindRequested marks a bind call so onStop knows to unbind.
	 */
	private ServiceConnection cacheConnection;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * Feature switches, all true here. Each one gates both its entry in the context menu or
	 * options menu and the matching branch in onContextItemSelected or onCreateOptionsMenu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Index passed to TrackLabels.getLabel for the fallback share text when a track gives no
	 * title; -1 until onCreate picks the default index.
	 */
	int labelIndex = -1;

	// Playlist
	private Playlist playlist;
	/**
	 * True when the track resource arrays need expanding by the manager. onStop then saves the
	 * playlist and onRestart reloads or re-expands it; it is saved with instance state because
	 * onCreate only recomputes it when the manager is idle.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service are ready. onCreate sets it
	 * false; onServiceConnected and refreshPlaylistView clear it after honouring it.
	 */
	private boolean autoPlayPending;
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists and restored
	 * from instance state, because onCreate only recomputes it on a fresh start or when the
	 * manager is idle.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;

	// Track loader
	private AudioCacheApi trackLoader;

	// Player UI references
	private ImageButton playButton;
	/**
	 * Looked up lazily on first use; updatePlayPauseButtons keeps exactly one of play and pause
	 * visible when both are present.
	 */
	private ImageButton pauseButton;

	/**
	 * Re-fetched on every refreshPlayerUi call and nulled in onStop. Its maximum is the service's
	 * duration and its progress takes the values getCurrentPosition returns, which TimeFormat
	 * turns into text.
	 */
	private SeekBar progressBar;
	/**
	 * View references looked up on first use by their setters. titleView is nulled in playTrack
	 * and onStop so that the next setTrackTitle looks it up again.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * The most recent CacheSyncTask started. refreshPlaylistView cancels the previous one before
	 * starting another, and onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Both receivers follow the audioReceiver pattern: registered in onStart while null,
	 * unregistered and nulled in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created on the first showToast call and then reused, with only its text changed for each new
	 * message.
	 */
	private Toast toast = null;
	/**
	 * Drives the pause blink of the current-time view; started on Paused, stopped through
	 * stopTitleBlink on Preparing, Stopped, Playing and the idle reset.
	 */
	private BlinkHelper titleBlinker;
	private Runnable progressUpdater;

	/**
	 * Background colour for the music controls, set from onToolbarSwatchReady when that callback
	 * passes something other than -1.
	 */
	private int swatchColor;

	/**
	 * Next visibility the blink runnable gives the current-time view; it flips on every tick.
	 */
	private boolean titleVisible = false;

	/**
	 * A Handler built with no arguments binds to the Looper of the thread creating the activity,
	 * so runnables posted from showTrackInfo and onPrepareDialog run on that thread and may touch
	 * views and dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * The position of the track to autoplay, or -1 for none.
	 */
	private int pendingAutoPlayTrack = -1;

	// Display rotation at creation time
	private int displayRotation = -1;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set when the refresh animation is requested before the refresh menu item exists.
	 * onCreateOptionsMenu starts the animation once the item is found; it is saved with instance
	 * state.
	 */
	private boolean progressPending;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored with instance state and compared
	 * with the no_track string to decide whether the title may be replaced or blanked.
	 */
	private String statusText;

	// State when permission requested
	private int pendingRequestCode = -1;
	/**
	 * Kept across permission and settings round trips: the request code (1 ringtone, 2
	 * notification, 3 alarm) and the track position. Both go back to -1 once the request is
	 * handled, declined or cancelled.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Builds the two service connections and the two runnables before any lifecycle call, so
	 * onStart can bind with audioConnection and cacheConnection at once.
	 */
	public Audio604089() {
		audioConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName className, final IBinder binder) {
				// The binder exposes the service through serviceRef; the null checks below allow
				// for a null result.
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				serviceBound = true;
				// Redraw first, so a service that is already playing shows its position and title
				// as soon as the bind completes.
				refreshPlayerUi();

				// If we are paused, start blinking the current time
				if (audioService != null && isCurrentPlaylistActive()) {
					// Only Paused needs action here, because the blink has to start on its own;
					// other states are reflected by refreshPlayerUi and later broadcasts.
					switch (audioService.getPlaybackState()) {
						case Paused:
							if (titleBlinker != null) {
								titleBlinker.start();
							}
							break;
					}
				}

				// Now that the binding is complete, make sure we are using the active playlist.
				if (playlist != null && audioService != null) {
					// If the service already holds a non-empty list that isSamePlaylist with ours,
					// the service's instance is adopted so both sides share one current index and
					// state. An empty or missing service list is replaced by ours without
					// auto-start. A different non-empty list is left alone, and ours is unchanged.
					Playlist newPlaylist = audioService.getPlaylist();
					if (newPlaylist != null && newPlaylist.size() != 0) {
						if (playlist.isSamePlaylist(newPlaylist)) {
							playlist = newPlaylist;
							audioService.startPosition = 0;
							audioService.setAutoStart(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(newPlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
					}

					// A track named by the launching intent wins over the generic autoplay
					// request. Both requests are cleared so playback starts only once, even if the
					// connection is made again.
					if (pendingAutoPlayTrack >= 0) {
						playTrack(pendingAutoPlayTrack);
						pendingAutoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}

				// Set shuffle/repeat state using saved preferences.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(final ComponentName className) {
				// Only the flag is cleared; the audioService field keeps its value until onDestroy
				// sets it to null.
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				// Points the service at the shared cache file and then calls mergeAndDelete with
				// this screen's own file name, before the rows are synced against the cache.
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheBound = true;
				cacheService.setCacheFile("audio_cache.dat");
				cacheService.mergeAndDelete("Audio604089_cache.dat");

				// Synchronize the rows with the cache
				cacheTask = new CacheSyncTask();
				// doInBackground dereferences activity without a check, so the field must be set
				// before execute.
				cacheTask.activity = Audio604089.this;
				cacheTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				// trackLoader is cleared along with the flag.
				trackLoader = null;
			}
		};

		// Blinks the current time view on and off while playback is paused.
		titleBlinker = new BlinkHelper(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					// Each tick flips the view between visible and invisible; stopTitleBlink stops
					// the blinker and forces the view back to VISIBLE, so a stopped blink never
					// leaves the time hidden.
					currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
					titleVisible = !titleVisible;
				}
			}
		});

		// Updates the seek bar and current time once a second while playing.
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					if (progressBar != null) {
						int currentTime = audioService.getCurrentPosition();
						// A -1 position means the service has no position to report; the time text
						// then shows 0:00.
						if (currentTime != -1) {
							progressBar.setProgress(currentTime);
							setCurrentTime(TimeFormat.format(currentTime));
						} else {
							progressBar.setProgress(currentTime);
							setCurrentTime("0:00");
						}

						if (audioService.isPlaying()) {
							// The runnable reschedules itself one second later only while the
							// service is playing, so the loop ends on its own after a pause or
							// stop; refreshPlayerUi starts it again, including from a Playing
							// broadcast.
							progressBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};

	}

	/**
	 * Example: title "T", artist "A", year "Y" and web URI "u" give "T (A, Y) u" before
	 * listening_to is applied. An empty title falls back to the URI. A result that is not empty
	 * goes through listening_to; an empty one, as for a null item, is returned as it is.
	 */
	private String formatTrackTitle(final AudioItem item) {
		String title = "";

		if (item != null) {
			String displayTitle = item.title;
			if (displayTitle != null && displayTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				// Worked cases for the parentheses: artist "A" only gives "T (A)"; album "B" and
				// year "Y" without an artist give "T (B, Y)"; artist and year give "T (A, Y)";
				// with no extras the title stays "T".
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// If we have additional metadata, append it to the description in parentheses.
				if (hasArtist || hasAlbum || hasYear) {
					displayTitle += " (";

					if (hasArtist) {
						displayTitle += artist;

						if (hasAlbum) {
							displayTitle += ", " + album;
						}

						if (hasYear) {
							displayTitle += ", " + year;
						}
					} else if (hasAlbum) {
						displayTitle += album;

						if (hasYear) {
							displayTitle += ", " + year;
						}
					} else if (hasYear) {
						displayTitle += year;
					}

					displayTitle += ")";
				}

				// If the item has a web URI, append it to the description.
				if (item.isShareable()) {
					// The URI is added only for items that report isShareable; the length check
					// puts a space before it, and a non-empty title always gets that space.
					if (displayTitle.length() > 0) {
						displayTitle += " ";
					}

					displayTitle += item.uri;
				}

				title = displayTitle;
			} else {
				// With no title the metadata is skipped and the bare URI is used, without the
				// isShareable check applied above; a null or empty URI leaves the result empty.
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					title = item.uri;
				}
			}
		}

		title = (title.length() > 0) ? getString(R.string.listening_to, title) : title;
		return title;
	}

	/**
	 * Runs the set-as-sound action once WRITE_EXTERNAL_STORAGE is granted. The request is stored
	 * first so the rationale dialog and onRequestPermissionsResult can resume it. With the
	 * permission already held it dispatches at once (1 ringtone, 2 notification, 3 alarm; any
	 * other code does nothing) and then clears the stored request.
	 */
	private void applySoundWithPermission(int requestCode, int positionIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = positionIndex;

		// See if we should check permission at runtime.
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Without the permission the method returns after showing the rationale or starting the
		// request; the action continues in onRequestPermissionsResult with the stored track index.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// shouldShowRequestPermissionRationale is true after an earlier denial, so an
			// explanation is shown first and the request is repeated only when the user presses
			// OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

				// Show an explanation to the user *asynchronously*
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:

								// User agreed. Request the permission again.
								ActivityCompat.requestPermissions(Audio604089.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// Intentional fall-through

							default:
								// Clear state
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						// Clear state
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				// Back, an outside touch and the negative button all end in clearing the stored
				// request, so a later permission result finds code -1.
				showConfirmDialog(message, listener, cancelListener);

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}

		switch (requestCode) {
			case 1:
				setAsSound(positionIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(positionIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(positionIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// Clear state
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Initiates loading of the saved playlist.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent m = new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio604089.PlaylistManager.action.LOAD",
				null, this, Audio604089_PlaylistManager.class);
		m.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME",
				"Audio604089_playlist.json");
		// maxAge is in milliseconds: onCreate passes 24 * 60 * 60 * 1000 = 86,400,000 or 0 while
		// track info is shown, and onRestart passes 86,400,000 directly. PlaylistManagerReceiver
		// adopts the list on PLAYLIST_LOADED and expands from resources on PLAYLIST_NOT_LOADED.
		m.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(m);
	}

	/**
	 * Shows fetched metadata for item. The pending fields are cleared at once, so a later cancel
	 * of the wait dialog finds no task to cancel; all dialog work is posted to handler and runs on
	 * its thread whichever thread delivers the result.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {

		pendingTask = null;
		pendingItem = null;

		if (handler != null) {

			handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes the wait dialog (id 3) before the info dialog (id 2) opens.
					// removeDialog also discards it, so the next showDialog(3) builds a fresh one.
					removeDialog(3);

					final String crlf = System.getProperty("line.separator");

					// A null result, or one equal to what DownloadResult.empty() returns, shows
					// only the item's own title and an empty stream section, which onPrepareDialog
					// then hides.
					if (result == null || result == DownloadResult.empty()) {

						// Clear the info
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";

						// NB: Track info dialog is not recreated until it is
						// shown, so we pass it in in the onPrepareDialog callback.
					} else {
						String title = result.getSongTitle();
						if (title.length() > 0) {
							// Example: item "Radio" and song "Live" give "Radio", two line
							// separators, then "Live". An empty song title leaves just "Radio".
							trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						int currentListeners = result.currentListeners;
						int peakListeners = result.peakListeners;

						int uniqueListeners = result.uniqueListeners;
						String statusString =
								getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						// Builds five lines: online or offline from a non-zero or zero status,
						// then current and unique listeners, peak, maximum, and bitrate.
						trackInfoShoutcast = statusString + crlf
								+ getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + crlf
								+ getString(R.string.metadata_peak_listeners, peakListeners) + crlf
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + crlf
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// onPrepareDialog copies these fields into the dialog's views, so they must
					// all be set before showDialog(2).
					showDialog(2);
					isNewInfoSource(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle indicator with accentColor when shuffling and indicatorColor otherwise.
	 * SEQUENTIAL and the default branch also reset the drawable; SHUFFLE keeps the drawable
	 * already set.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int tint;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = indicatorColor;
					break;

				case SHUFFLE:
					tint = accentColor;
					break;

				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(indicatorColor, Mode.SRC_IN);
					return;
			}

			shuffleIcon.setColorFilter(tint, Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and the service's list, updates the icon,
	 * stores the mode under PLAYLIST_MODE and shows onMessage as a toast when it is not empty; the
	 * options menu passes null to skip the toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String onMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Switching to SHUFFLE reorders the local list right away; switching back to
			// SEQUENTIAL only changes the mode field here.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When isIdenticalTo reports that the service list matches ours, that list was
				// already shuffled above, so it is not shuffled a second time.
				if (playlist == null || !servicePlaylist.isIdenticalTo(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences savedPreferences = getAudioPreferences();
		if (savedPreferences != null) {
			SharedPreferences.Editor editor = savedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value as soon as
				// this method returns.
				editor.commit();
			}
		}

		if (onMessage != null && onMessage.length() > 0) {
			showToast(onMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in indicatorColor; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending with accentColor from the final setColorFilter.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int tint;
			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = indicatorColor;
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = accentColor;
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					tint = accentColor;
					break;

				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(indicatorColor, Mode.SRC_IN);
					return;
			}

			repeatIcon.setColorFilter(tint, Mode.SRC_IN);
		}
	}

	/**
	 * Follows setShuffleMode, but the service receives the mode through setRepeatMode instead of
	 * an edit of its playlist, and the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String onMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences savedPreferences = getAudioPreferences();
		if (savedPreferences != null) {
			SharedPreferences.Editor editor = savedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (onMessage != null && onMessage.length() > 0) {
			showToast(onMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button argument; back or an
	 * outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		// Show an explanation to the user *asynchronously*
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		AlertDialog dialog = dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Shows pause only while playing is true and our list is the one the service holds; a service
	 * playing another list still shows play here.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		boolean active = playing && isCurrentPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {

			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a missing path or an unbound cache service. Otherwise it checks that the cached
	 * file at that path exists.
	 */
	private boolean hasCachedFile(final String fileName) {
		// The exists check runs on the path exactly as stored in the cache entry.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * True for any non-null URL that differs from lastInfoSource; while lastInfoSource is null,
	 * every non-null URL counts as new.
	 */
	private boolean isNewInfoSource(final String itemSource) {
		boolean newSource = itemSource != null && !itemSource.equals(lastInfoSource);
		return newSource;
	}

	/**
	 * Asks the user to grant WRITE_SETTINGS on the system settings screen. The request is stored
	 * first; when the screen returns with request code 50, onActivityResult resumes it through
	 * applySoundWithPermission if the grant now holds.
	 */
	private void promptWriteSettings(int requestCode, int positionIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = positionIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int button) {
				switch (button) {

					case DialogInterface.BUTTON_POSITIVE:
						// User agreed. Open the system settings; the result arrives in onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open the entry for this app's
						// package.
						intent.setData(Uri.parse("package:com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// Intentional fall-through

					default:
						// Clear state
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}

		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Clear state
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Hands newPlaylist to the service, carrying over the current track index and the player
	 * state. If the service holds a playlist that is neither the playlist field itself nor
	 * isSamePlaylist with newPlaylist, the method returns early and the service keeps its own
	 * list. The identity check uses the playlist field, so callers assign playlist = newPlaylist
	 * first, as both PlaylistManagerReceiver branches do.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepareComparison();
				// When the service holds exactly our list, nothing is remapped and only the
				// playback state below is copied.
				if (!currentPlaylist.isIdenticalTo(playlist)) {

					// A different playlist is playing; leave the service alone.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Keep the currently playing item current in the new list.
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The index is remapped when the service has none, or when the item at its
					// index no longer equals the one it plays. Example: the service is on index 2
					// but plays an item that sits at index 5 in newPlaylist; the lookup by item,
					// or failing that by URI, returns 5.
					if (currentIndex == -1
							|| !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							currentIndex = newPlaylist.indexOf(playingItem);

							// If not found, look it up by URI
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(playingItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// Only an index isValidIndex accepts is applied; otherwise newPlaylist keeps
					// its own current index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new list takes the service's playback state, so its rows show playing or
				// paused marks that match the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Now copy the current playlist into the service
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Empty and null messages are skipped.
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
	 * Sets accentColor from the swatch title colour and re-tints every player control. White is
	 * taken to mean no particular colour, so the toolbar theme's text colour is used when a theme
	 * is set; with no theme, accentColor keeps its previous value. onCreate calls it with white,
	 * so controls use the theme colour until a swatch arrives.
	 */
	private void applyToolbarColors(final int swatchColor) {
		int colorToUse = swatchColor;
		if (colorToUse == Color.WHITE) {
			int toolbarThemeResourceId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResourceId != 0) {
				int foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId));
				colorToUse = foregroundColor;
				accentColor = colorToUse;
			}
		} else {
			accentColor = colorToUse;
		}

		// Shuffle and repeat indicators get the toolbar theme's secondary colour (the accent where
		// it has none), so an active mode, tinted with accentColor, stands out from them.
		indicatorColor = accentColor;
		int toolbarThemeResourceId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResourceId != 0) {
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId), accentColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(accentColor, Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(accentColor, Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(accentColor, Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(indicatorColor, Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(indicatorColor, Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * Hands the track to SetRingtoneService with the playlist folder and a RingtoneManager type.
	 * The checks run in order (external storage mounted, a playlist, an item at that position, not
	 * a live stream, and a telephony-capable device for ringtones), and each failure shows a long
	 * toast instead.
	 */
	private void setAsSound(final int position, final int type) {

		// Make sure we can write to external storage
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// hasTelephony counts a missing TelephonyManager as capable, so only a
						// device that reports PHONE_TYPE_NONE is refused a ringtone.
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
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
			Toast
					.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
							Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setTotalTime(final String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Makes position the current track and asks the service to play it with a play-action intent
	 * carrying TRACK_INDEX.
	 */
	private void playTrack(final int position) {

		// Set the current track
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// Get the playlist item
		AudioItem item = null;
		// The item comes from the adapter; if the adapter has no item there, or the service is not
		// bound, only the current index moves and nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}

		// Start the stream if it is valid
		if (item != null && audioService != null) {

			// Set up playback
			audioService.setPlaylist(playlist);
			// The service gets our list and start position 0 before the intent, so TRACK_INDEX
			// refers to this list.
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			// Send the play command
			Intent m = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			m.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", position);
			startService(m);

			// Force the title view to be reloaded
			titleView = null;

			// Bind to the service if it isn't bound yet
			if (!serviceBound) {
				bindRequested = true;
				// Binding with the same play intent creates the service if needed, and
				// onServiceConnected redraws the UI, so no refresh is made on this path.
				bindService(m, audioConnection, Context.BIND_AUTO_CREATE);
			} else {

				// The service is already running, so we must explicitly make sure the UI
				// gets refreshed.
				refreshPlayerUi();
			}
		}
	}

	private void setCurrentTime(final String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Lower-cases the fixed prefix and appends the suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getSoundTypeName(final int type) {
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resourceId);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved with
	 * instance state and restored by onCreate.
	 */
	private void setTrackTitle(final String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Hands the manager a playlist built with the current modes, together with the four track
	 * resource arrays. With SAVE_AFTER_EXPANDING the result is written to the same JSON file that
	 * loadPlaylist reads. The static setCurrentPlaylist call comes before startService so it is
	 * already in place when the intent is handled.
	 */
	private void expandPlaylist() {

		Intent saveIntent = new Intent(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio604089.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio604089_PlaylistManager.class);
		// Modes come from getShuffleMode and getRepeatMode, so the saved preferences carry into
		// the expanded list.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.title = "Audio604089/playlist_11";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio604089_PlaylistManager.setCurrentPlaylist(expander.build());
		saveIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio604089_track_files);
		saveIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio604089_track_titles);
		saveIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio604089_track_descriptions);
		saveIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio604089_track_types);
		saveIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME",
				"Audio604089_playlist.json");
		saveIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(saveIntent);

		// The animation stops when PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status, or in onStop.
		startRefreshAnimation();
	}

	/**
	 * Binds playlist to the list, re-syncs the rows with the cache, restores the saved scroll
	 * position and then honours a pending autoplay. Autoplay needs both playlist and audioService;
	 * when either is null the requests stay set for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter; later calls only swap its playlist, so the
			// adapter instance survives reloads.
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604089));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Synchronize the rows with the cache
		if (cacheTask != null) {
			// cancel(true) makes the old task stop at its next isCancelled check, so it does not
			// go on writing cache state for a replaced playlist.
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different list;
				// a service that is playing, or paused on our list, is left alone. Either way the
				// request is used up.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(pendingAutoPlayTrack);
				}

				pendingAutoPlayTrack = -1;

			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}

			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Holds the shuffle and repeat modes. The file name does not include this class name, unlike
	 * the playlist and cache file names used here.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved preference wins, and it defaults to OFF when unset. The playlist and service
	 * fallbacks apply only when getAudioPreferences returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = getSavedRepeatMode();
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
	 * Same order as getRepeatMode: the saved value (SEQUENTIAL when unset), then the playlist's
	 * mode, then the service's.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode name;
	 * setRepeatMode stores name() values, which always parse back.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences savedPreferences = getAudioPreferences();
		if (savedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					savedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	/**
	 * Same as getSavedRepeatMode, for the PLAYLIST_MODE key and ShuffleMode names.
	 */
	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences savedPreferences = getAudioPreferences();
		if (savedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode
					.valueOf(savedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Reads listIndex from the activity's own getPreferences file, separate from the audio
	 * preferences; it is 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences savedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (savedPreferences != null) {
			int firstItem = savedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItem);
			}
		}

	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state name and current index. It runs in onPause and before a manual
	 * refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstFullyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstFullyVisiblePosition == -1) {
				firstFullyVisiblePosition = 0;
			}

			SharedPreferences savedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (savedPreferences != null) {
				SharedPreferences.Editor editor = savedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstFullyVisiblePosition);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service is bound and holds a list that isSamePlaylist with ours. Most UI
	 * updates and every AudioServiceReceiver event are gated on it.
	 */
	private boolean isCurrentPlaylistActive() {
		boolean result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

		return result;
	}

	/**
	 * Below API 23 (M) WRITE_SETTINGS needs no runtime grant, so the result is true; from M the
	 * user grants it on the system settings screen.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation() {
		// If the menu item isn't ready yet, start the animation once it is.
		if (refreshItem != null) {
			// Expanding the refresh item's action view is the animation; stopRefreshAnimation
			// collapses it again.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	@Override
	public void onTrackSelected(final int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		if (playlist == null) {
			return;
		}

		if (playlist.isValidIndex(position) == false) {
			return;
		}

		// The group IDs are handled in onContextItemSelected
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group IDs: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11-19 download
			// and playback. The item ID is the track position, and onContextItemSelected switches
			// on both.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);

			// Without a bound cache service the entry from CacheItem.empty() is used for the
			// checks below.
			CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
			boolean current = isCurrentPlaylistActive() && playlist.isCurrentIndex(position);
			// A queued or downloading track offers only cancel; a track with no available copy
			// that is downloadable and not a live stream offers download-and-play and download.
			if (cacheItem.state == CacheState.QUEUED || cacheItem.state == CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (!cacheItem.available && item.isDownloadable() && !item.type.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
			// current can only be true when isCurrentPlaylistActive saw a non-null service, so
			// audioService is set wherever it is called below.
			if (!current || !audioService.isPlaying()) {
				menu.add(14, position, 0, R.string.audio_context_menu_play);
			} else {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
			}
			if (current && audioService.isPrepared()) {
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_back_to_start);
			}
			if (cacheItem.available) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony, the same rule setAsSound applies.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio604089_activity_title);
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
		// Reachability is decided by the shared ParentChecker.
		return accessChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request 50 is the settings screen opened by promptWriteSettings. If WRITE_SETTINGS is
		// now granted and a request is stored, the action resumes through the storage permission
		// step; otherwise the stored request is dropped.
		if (requestCode == 50) {

			// User returned from the settings activity.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {

				// Clear state
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player buttons by view id; each command goes to the service as an intent so
	 * it is handled on the service side.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}

		int itemId = view.getId();

		if (itemId == R.id.play) {
			if (audioService != null) {
				// Play always hands the service this activity's list and resumes at its current
				// index, or index 0 when there is no list.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				// Send the play command
				Intent m = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				m.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", currentIndex);
				m.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
				startService(m);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (itemId == R.id.pause) {
			if (audioService != null) {
				Intent m = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(m);
			}
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent m = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(m);
			}
		} else if (itemId == R.id.prev) {
			// Previous and next reach the service only when our list is the active one; otherwise
			// they move the local current index and redraw the rows without starting playback.
			if (isCurrentPlaylistActive()) {
				Intent m = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(m);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (itemId == R.id.next) {
			if (isCurrentPlaylistActive()) {
				Intent m = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(m);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (itemId == R.id.indicator_shuffle) {

			// If the current state is sequential, turn shuffle on, otherwise turn it off.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (itemId == R.id.indicator_repeat) {
			// Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
			// naming the new mode.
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
		}

	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		// Look up the position
		int position = item.getItemId();
		// An item id of -1 carries no track position and goes to the superclass.
		if (position == -1) {

			// No item selected
			return super.onContextItemSelected(item);
		}

		// The group ID selects the action and the item ID holds the track position, as added in
		// onCreateTrackContextMenu.
		int groupId = item.getGroupId();

		switch (groupId) {
			case 1:
				// Set as ringtone
				if (ringtoneEnabled) {
					// Each sound type first needs WRITE_SETTINGS. With it the storage permission
					// step follows; without it the settings prompt stores the request for
					// onActivityResult.
					if (canWriteSettings()) {
						applySoundWithPermission(1, position);
					} else {
						promptWriteSettings(1, position);
					}
				}
				break;

			case 2:
				// Set as notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(2, position);
					} else {
						promptWriteSettings(2, position);
					}
				}
				break;

			case 3:
				// Set as alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(3, position);
					} else {
						promptWriteSettings(3, position);
					}
				}
				break;

			case 4:
				// Share
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						String trackTitle = null;
						if (trackItem != null) {
							trackTitle = formatTrackTitle(trackItem);
							// An empty formatted title, as for an item with neither title nor URI,
							// falls back to listening_to with the current track label.
							if (trackTitle.length() == 0) {
								trackTitle = getString(R.string.listening_to, TrackLabels.getLabel(this, labelIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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
				break;

			case 6:
				// Track info
				if (playlist != null) {
					// Storing pendingItem before showDialog(3) matters because onPrepareDialog
					// starts the fetch from that field.
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {

						// Store the track being examined
						pendingItem = trackItem;

						// Show the progress dialog
						showDialog(3);
					}
				}
				break;

			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// Download-and-play wraps a play intent for this position in a
						// PendingIntent and passes it to the cache service, directly or in a
						// DOWNLOAD intent with AUTOPLAY set when unbound. The play intent also
						// carries the playlist id, the manager's action prefix, the title and a
						// PendingIntent for the manager's load intent.
						int notIgnored = PendingIntentIds.next();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						Intent ignored = new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.audio.action.PLAY", null,
								this, AudioService.class);
						ignored.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", position);
						ignored.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);

						// These parameters are used to re-create the playlist.
						if (currentPlaylist != null) {
							ignored.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}

						ignored.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_MANAGER_PREFIX",
								Audio604089_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							ignored.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TITLE", title);
						}

						Intent r = Audio604089_PlaylistManager.createLoadIntent(this, "Audio604089_playlist.json");
						// Each PendingIntent gets its own request code from
						// PendingIntentIds.next(), so the system treats them as separate intents
						// rather than reusing one.
						PendingIntent p = PendingIntent.getService(this, PendingIntentIds.next(), r, 0);
						ignored.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_LOAD_INTENT", p);

						PendingIntent go = PendingIntent.getService(this, notIgnored, ignored, 0);
						if (go != null) {
							if (cacheService != null) {
								cacheService.download(trackItem.uri, false, true, go);
							} else {
								Intent m = new Intent("com.example.healthqa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								m.putExtra("com.example.healthqa.extra.FROM_URI", trackItem.uri);
								m.putExtra("com.example.healthqa.extra.AUTOPLAY", true);
								m.putExtra("com.example.healthqa.extra.AUTOPLAY_INTENT", go);
								startService(m);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// When the cache service is not bound it is started with a DOWNLOAD intent
						// and AUTOPLAY false instead of a direct call.
						if (cacheService == null) {
							Intent m = new Intent("com.example.healthqa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							m.putExtra("com.example.healthqa.extra.FROM_URI", trackItem.uri);
							m.putExtra("com.example.healthqa.extra.AUTOPLAY", false);
							startService(m);
						} else {
							cacheService.downloadFile(trackItem.uri);
						}
					}
				}
				break;

			case 13:
				// Cancel download
				if (playlist != null && cacheService != null) {
					// Cancelling needs a bound cache service and does nothing otherwise.
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				// Play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause
				if (audioService != null && playlist != null) {
					// Pause and stop act only when our list is active and position is its current
					// track; any other position is ignored.
					Playlist activePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(activePlaylist)) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent m = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(m);
						}
					}
				}
				break;

			case 17:
				// Stop
				if (audioService != null && playlist != null) {
					Playlist activePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(activePlaylist)) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent m = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(m);
						}
					}
				}
				break;

			case 18:
				// Clear playback position
				if (audioService != null && playlist != null) {
					Playlist activePlaylist = audioService.getPlaylist();
					boolean recyclerViewChanged = false;
					// For the current track the service also seeks to 0 before the cache entry is
					// reset. For any other track only the cache entry is reset, and only when the
					// cache service is bound.
					if (playlist.isSamePlaylist(activePlaylist) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						// Also reset the item for next playback
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(position), 0);
						}
						recyclerViewChanged = true;
					} else if (cacheService != null) {

						// Not the current track; just reset the cached position.
						cacheService.setItemSize(playlist.getItemUri(position), 0);
						recyclerViewChanged = true;
					}

					if (recyclerViewChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete downloaded file
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						Intent m;
						if (cacheService != null) {
							cacheService.deleteFromCache(trackItem.uri);
						} else {
							m = new Intent("com.example.healthqa.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							m.putExtra("com.example.healthqa.extra.FROM_URI", trackItem.uri);
							startService(m);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every listed group returns true even when its guard skipped the action, so the selection
		// is not passed on to the superclass.
		return true;
	}

	/**
	 * Sets up the controls, restores the saved dialog and menu state, then gets the playlist one
	 * of three ways: wait for a manager that is already loading, ask the manager to load the saved
	 * JSON for an expandable list, or build the list straight from resources. Services are bound
	 * later, in onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title to the name of this activity
		setToolbarTitle(R.string.Audio604089_activity_title);

		// The music controls come from a ViewStub; if inflation returns null, the stub is hidden
		// instead.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID as the inflated id, the inflated layout keeps the id from its own XML.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {

				// There was an inflation problem
				stub.setVisibility(View.GONE);

			}
		}

		// All the button handlers are shared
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without null checks across the class, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelIndex == -1) {
			labelIndex = TrackLabels.getDefaultIndex(this);
		}

		// Restore the saved info state
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The blocked stream URL and the interrupted fetch item survive recreation, so a
			// stream recorded as failing is not fetched again and an unfinished fetch is known.
			lastInfoSource = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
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

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check the startup flags
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// AutoPlayTrack from the launching intent is read only on a fresh start, so recreation
			// does not start it again.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is still loading or expanding, refresh state is recomputed only on a
		// fresh start. After recreation it comes from the bundle.
		if (Audio604089_PlaylistManager.isLoading(this)) {

			// The playlist manager is still working on the playlist.
			if (savedInstanceState == null) {
				refreshPending = Playlist.isExpandable(
						this, R.array.Audio604089_track_types, R.array.Audio604089_track_files);
				playlistExpandable = refreshPending;
			}

			if (Audio604089_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio604089_track_types,
					R.array.Audio604089_track_files);

			if (playlistExpandable) {
				refreshPending = true;

				// Load the saved playlist; use a 24-hour max age unless track info is being shown.
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000L);
			} else {

				// Build the playlist from the bundled resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.title = "Audio604089/playlist_11";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Audio604089_track_files, R.array.Audio604089_track_titles,
						R.array.Audio604089_track_descriptions, R.array.Audio604089_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				// Built synchronously, so refreshPlaylistView can bind it at once; autoplay waits
				// for the service, which is still unbound at this point.
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Handle ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBanner.load(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// White means no swatch yet, so the toolbar theme's colours apply until
		// onToolbarSwatchReady supplies real ones.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Dialog 2 shows the collected track info and dialog 3 is an indeterminate wait while it is
	 * fetched. The framework calls onPrepareDialog before each showing, and that is where dialog 2
	 * is filled and the fetch for dialog 3 starts.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// OK and back both clear showingTrackInfo, so onPrepareDialog and
								// onCreate stop treating the info as shown.
								showingTrackInfo = false;

							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;

							}
						})
						.create();
				dialog = trackInfoDialog;
				break;

			case 3:
				// Waiting for track info
				ProgressDialog trackInfoWaitDialog = new ProgressDialog(this);
				trackInfoWaitDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoWaitDialog.setIndeterminate(true);
				trackInfoWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// The wait is torn down only when a task was started; removeDialog(3) lets
						// the next request build a fresh dialog.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}

					}
				});
				dialog = trackInfoWaitDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Keeps the refresh item only for expandable lists. If an expansion started before the menu
	 * existed, progressPending makes its animation start here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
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

		// refreshItem is kept so the animation can be started and stopped later; without refresh
		// it is nulled and the item removed.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBanner.load(this, adLayout);
	}

	/**
	 * Cancels a running metadata fetch and drops the service reference; unbinding and
	 * unregistering were already done in onStop.
	 */
	@Override
	public void onDestroy() {

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding so refreshPlaylistView can restore
				// it when the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
				String stateInfo = "";

				// A prepared service gives the now-playing text, skipped when it is empty or
				// equals no_track, plus the URI of a shareable current item. Otherwise the local
				// current track is formatted, and with neither, the current track label is shared.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						stateInfo = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isShareable()) {
							if (stateInfo.length() > 0) {
								stateInfo += " ";
							}
							stateInfo += currentItem.uri;
						}
					}
				} else if (playlist != null) {
					int position = playlist.getCurrentIndex();
					if (position != -1) {
						stateInfo = formatTrackTitle(playlist.getCurrentItem());
					}
				}

				String shareString = stateInfo;
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to,
							TrackLabels.getLabel(this, labelIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(shareIntent);
				handled = true;

				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent m = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(m);
				}

				handled = true;
				break;

			default:
				break;
		}

		if (handled || super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	/**
	 * Saves the list position and playback snapshot every time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Save state information
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * For dialog 2, copies the trackInfo fields into the view and hides each section whose text is
	 * empty. For dialog 3, starts the fetch that fits pendingItem: stream metadata for a live
	 * stream whose URL is new, an asset task for a bundled file, or an HTTP task otherwise.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Setup track info dialog
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(
							(trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title)
									: trackInfoTitle);
				}

				// Each section has a heading, a divider line and a text view, and the three are
				// shown or hidden together; the same pattern repeats for album, year, stream
				// status and description.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The layout must be fully inflated before scrolling
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {

			// Start the loader task
			if (pendingItem != null) {
				final AudioItem item = pendingItem;

				Downloader.DownloadListener listener = new Downloader.DownloadListener() {
					@Override
					public void onDownloadComplete(final DownloadResult result) {
						showTrackInfo(item, result);
					}

					@Override
					public void onDownloadError(String url, int code) {
						// Codes -3 and -1 record the URL, so isNewInfoSource rejects it on the
						// next request.
						if (code == -3 || code == -1) {
							lastInfoSource = url;
						}
					}
				};
				TrackInfoCallback infoCallback = new Audio604089InfoCallback(this, item);

				if (item.type.isLiveStream()) {

					// Only fetch stream metadata from a source not seen before
					if (isNewInfoSource(item.uri)) {
						pendingItem = item;

						PlaylistFetcher fetcher = new PlaylistFetcher(listener);
						pendingTask = fetcher;
						fetcher.execute(new String[]{item.uri});

					} else {
						// A recorded source goes straight to the info dialog with an empty result,
						// showing the item title and description only.
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					pendingItem = item;
					if (item.isAsset()) {

						// Read the metadata from the bundled asset
						AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
						pendingTask = assetTask;
						try {
							String assetSourcePath = item.uri;
							// Asset paths are relative to the playlist folder when one is set:
							// folder "audio" and URI "a.mp3" open "audio/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								assetSourcePath = playlist.folder + "/" + (assetSourcePath);
							}
							AssetFileDescriptor fd = getAssets().openFd(assetSourcePath);
							assetTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							// Post back to the main thread
							if (handler != null) {
								final AudioItem finalItem = item;
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										Toast.makeText(Audio604089.this,
												getString(R.string.getting_track_info_failed, finalItem.title), Toast.LENGTH_LONG)
												.show();
									}
								});
							}
						}
					} else {
						HttpMetadataTask httpTask = new HttpMetadataTask(infoCallback);
						pendingTask = httpTask;
						httpTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without pendingItem there is nothing to fetch, so the wait dialog is closed with
				// a failure toast that names no track.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);

							Toast.makeText(Audio604089.this, getString(R.string.getting_track_info_failed, ""),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the radio items that match the current shuffle and repeat modes each time the menu is
	 * shown; an unknown repeat mode falls back to the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem = null;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem radioButton =
						subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (radioButton != null) {
					radioButton.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {

				// Check the sub menu item for the current repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem radioButton = subMenu.findItem(id);
				if (radioButton != null) {
					radioButton.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Resumes the stored set-as-sound action when storage permission is granted, using the stored
	 * track index since the request code names only the sound type. An empty grant array means the
	 * request was cancelled. The stored state is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// All requests here are for WRITE_EXTERNAL_STORAGE
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Clear state
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable lists, the playlist is refreshed after a return from the background: an
	 * EXPANDED status re-expands it and a SAVED status reloads it with a 24-hour (86,400,000 ms)
	 * max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdBanner.refresh();

			PlaylistStatus status = Audio604089_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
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

	/**
	 * Saves the dialog texts, scroll offset, pending fetch item, menu flags and title text that
	 * onCreate reads back; the keys must match those in onCreate.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastInfoSource);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is stored only while the info dialog is shown; otherwise the
				// key is absent and onCreate falls back to 0.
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services and registers the three local receivers each time the
	 * activity becomes visible; onStop undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service if it isn't bound yet
		if (!serviceBound && !bindRequested) {
			// bindRequested stops a second bind while one is still pending; it is reset in onStop.
			bindRequested = true;

			Intent m = new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.audio.action.START", null, this,
					AudioService.class);
			m.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
			bindService(m, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service if it isn't bound yet
		if (!cacheBound) {
			cacheBindRequested = true;
			bindService(new Intent("com.example.healthqa.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for service broadcast events
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.STATE_CHANGED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.POSITION_CHANGED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.TRACK_CHANGED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Listen for ringtone completion broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Listen for playlist manager events
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio604089.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio604089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio604089.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio604089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio604089.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Reset the UI
		refreshPlayerUi();
	}

	/**
	 * Undoes onStart. An expandable list is saved unless the manager is already saving, the cache
	 * sync is cancelled, both services are unbound, the receivers unregistered, and the view
	 * references that refreshPlayerUi and setTrackTitle look up again are dropped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// An expandable playlist is saved on stop unless the manager is saving it already.
			if (!Audio604089_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// Stop any ongoing tasks
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the service so the ServiceConnection isn't leaked
		if (serviceBound || bindRequested) {
			// Unbinding when only bindRequested is set covers a bind that had not yet connected.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unbind from the cache service
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		// Stop listening for broadcast events
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch colour of -1 leaves the controls' background as it is; the title colour always goes
	 * to applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int swatchTitleColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			// Set the color of the music controls
			LinearLayout stateContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (stateContainer != null) {
				stateContainer.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarColors(swatchTitleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Redraws the seek bar, times, title and play/pause buttons from the service while our list is
	 * active; otherwise resets them all to the idle look with no_track. Without a seek bar in the
	 * layout it does nothing.
	 */
	private void refreshPlayerUi() {

		// Always get the seek bar reference.
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isCurrentPlaylistActive()) {
				progressBar.setEnabled(true);

				if (audioService.isPrepared()) {
					progressBar.setMax(audioService.getDuration());

					// The title is taken from the service only when the view is not cached, the
					// text is unset, or it still shows no_track, so text set by broadcasts is
					// kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String stateText = audioService.getNowPlayingText();
						setTrackTitle(stateText);
					}

					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						progressBar.setProgress(currentTime);
						setCurrentTime(TimeFormat.format(currentTime));
					} else {
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// If playing, start the progress updater
					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater loop.
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}

				// Seek to a new position if the progress changed
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar s, final int progress, final boolean fromuser) {
						if (fromuser && audioService != null) {
							if (isCurrentPlaylistActive()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				// Rows are redrawn so they match the idle state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The list reaches the manager through its static setCurrentPlaylist rather than the intent,
	 * so it is set before startService.
	 */
	private void savePlaylist() {
		Intent m = new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio604089.PlaylistManager.action.SAVE",
				null, this, Audio604089_PlaylistManager.class);
		m.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME",
				"Audio604089_playlist.json");

		Audio604089_PlaylistManager.setCurrentPlaylist(playlist);
		startService(m);
	}

	/**
	 * Stops blinking and leaves the time visible; it does nothing until the current-time view has
	 * been looked up.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reconciles each track's cache status with the files on disk, the storage and the service,
	 * off the UI thread. The activity field must be set before execute, because doInBackground
	 * dereferences it without a check. Returns Boolean true when any entry changed, so that
	 * onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio604089 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Read once, since the UI thread may replace it while this runs
			Playlist playlist = activity.playlist;
			boolean updateCacheService = false;

			// Synchronize the file status as needed
			if (playlist != null && activity.cacheService != null) {

				// Storage readiness and download permission are read once per run, not once per
				// track.
				boolean hasConnection = ConnectionChecker.isStorageReady();
				boolean cacheEnabled = ConnectionChecker.isDownloadAllowed();

				Playlist p;
				// With the service bound, playback marks and queued downloads are reconciled too;
				// without it, only file availability is checked.
				if (activity.audioService != null) {
					p = activity.audioService.getPlaylist();
					boolean matchesPlaylist = playlist.isSamePlaylist(p);
					// When another list is active, serviceItem is AudioItem.empty(), and
					// matchesPlaylist also gates every use of isCurrent below.
					AudioItem serviceItem = matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Iterate over all the tracks as needed
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrent = item.isSameAs(serviceItem);

							if (activity.cacheService.isItemKnown(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

								// An entry stays available only while storage is ready and
								// its cached file exists. A DOWNLOADED entry becomes available
								// again when both hold and drops to NONE otherwise. Either way the
								// list is redrawn.
								if (cacheItem.available) {
									if (!hasConnection || (!activity.hasCachedFile(cacheItem.path))) {

										activity.cacheService.setItemCached(itemUri, false);
										updateCacheService = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (hasConnection && (activity.hasCachedFile(cacheItem.path))) {

										activity.cacheService.setItemCached(itemUri, true);
									} else {

										activity.cacheService.setItemStatus(itemUri, CacheState.NONE);
									}

									updateCacheService = true;
								}

								CacheState status = cacheItem.state;
								// A queued entry starts downloading once downloads are allowed,
								// but only for downloadable tracks that are not live streams.
								if (cacheEnabled && (status == CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on a track that is no
									// longer current is turned into STOPPED.
									if (!matchesPlaylist || !isCurrent) {
										activity.cacheService.setItemStatus(itemUri, CacheState.STOPPED);
										updateCacheService = true;

									}
								}
							}

							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other state leaves the entry
							// as it is.
							if (matchesPlaylist && isCurrent) {
								// Update the cache status of the current track.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(itemUri, CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(itemUri, CacheState.PLAYING);
									}
									updateCacheService = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(itemUri, CacheState.PAUSED);
									updateCacheService = true;
								}
							}
						}
					}
				} else {

					// Iterate over all the tracks as needed
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.cacheService.isItemKnown(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

								if (cacheItem.available) {
									if (!hasConnection || !activity.hasCachedFile(cacheItem.path)) {

										activity.cacheService.setItemCached(itemUri, false);
										updateCacheService = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (hasConnection && activity.hasCachedFile(cacheItem.path)) {

										activity.cacheService.setItemCached(itemUri, true);
									} else {

										activity.cacheService.setItemStatus(itemUri, CacheState.NONE);
									}

									updateCacheService = true;
								}
							}
						}
					}
				}
			}

			return updateCacheService;
		}

		@Override
		protected void onPostExecute(Object resultValue) {
			// doInBackground always returns a Boolean; the list is redrawn only when some entry
			// changed.
			boolean postResult = (Boolean) resultValue;

			if (!isCancelled() && postResult) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				}
			}
		}

	}

	/**
	 * Applies AudioService broadcasts to the player controls and ignores all of them while our
	 * list is not the active one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			// If there is no player, or if the wrong playlist is playing, then
			// just ignore all events that arrive
			if (!isCurrentPlaylistActive()) {
				return;
			}

			if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.STATE_CHANGED".equals(action)) {
				String stateAsString = intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.STATE");
				intent.getIntExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a string that is not a PlaybackState
				// name and NullPointerException when the extra is missing.
				final PlaybackState state = PlaybackState.valueOf(stateAsString);

				switch (state) {
					// Preparing already shows pause and resets the position to 0:00, before audio
					// starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopTitleBlink();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:

						if (progressBar == null) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}

						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						stopTitleBlink();
						// Stopped blanks a real title but keeps no_track as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// Playing redraws through refreshPlayerUi, which also restarts the
						// progress loop.
						refreshPlayerUi();

						updatePlayPauseButtons(true);

						stopTitleBlink();
						break;

					// Paused shows play and starts the blink, which runs until the next Preparing,
					// Stopped or Playing.
					case Paused:

						updatePlayPauseButtons(false);

						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;

					default:
						break;
				}

				// Update the icons in the playlist
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.POSITION_CHANGED".equals(action)) {

				if (progressBar != null) {
					int progress = intent.getIntExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.SEEK_POSITION",
							0);
					progressBar.setProgress(progress);
					setCurrentTime(TimeFormat.format(progress));
				}
			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Text that arrives while the service is stopped
				// blanks a title that already shows something other than no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves it unchanged.
				String message = intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Adopts playlists produced by the manager. A loaded list is also saved back; an expanded list
	 * stops the refresh animation; a missing saved list starts an expansion; an ERROR_EXPANDING
	 * status stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			// serviceUsesPlaylist and both modes are read before the playlist field is replaced.
			// After the swap, isSamePlaylist would compare the service against the new list, and
			// getRepeatMode/getShuffleMode could fall back to the new list's values instead of the
			// current ones.
			if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio604089.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Check if the audio service is using this activity's playlist
				boolean serviceUsesPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Store per-playlist settings
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// Check for a copy of the loaded list
				Playlist loadedPlaylist = Audio604089_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Set the per-playlist settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Reconcile the playback position with the service
					syncServicePlaylist(playlist);

					// Reset the views and icons
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Saving right after a load hands the manager the list with the current modes
					// applied.
					savePlaylist();

					// If the service was on this list, or had none, it now gets the new instance
					// at start position 0.
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					// If we are paused, start blinking the current time
					if (audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio604089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// No saved playlist; expand one from the resources.
				expandPlaylist();
			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio604089.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Same reads as for a loaded list, taken before the playlist field is replaced.
				boolean serviceUsesPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Store per-playlist settings
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// Check for a copy of the expanded list
				Playlist newerPlaylist = Audio604089_PlaylistManager.getCurrentPlaylist();
				if (newerPlaylist != null) {
					playlist = newerPlaylist;

					// Set the per-playlist settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Reconcile the playback position with the service
					syncServicePlaylist(playlist);

					// Reset the views and icons
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The animation stops even when the manager returned no list.
				stopRefreshAnimation();
			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio604089.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio604089.PlaylistManager.broadcast.ERROR"
					.equals(action)) {

				String statusAsString = intent.getStringExtra(
						"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.STATUS");
				if (statusAsString != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

		}
	}

}
