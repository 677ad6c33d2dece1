/*
 * Shows one playlist of audio tracks with play, pause, skip, seek, shuffle and repeat controls.
 * Playback runs by sending intents to a bound AudioService, while a bound AudioCacheService tracks
 * downloaded copies of tracks. onStart binds both services and registers three local broadcast
 * receivers; onStop saves state, unbinds the services and unregisters the receivers. Between those
 * calls the receivers keep the controls, title and rows in step with the service and with
 * playlists that Audio602290_PlaylistManager loads or expands. Each new playlist is reconciled
 * with the one the service already holds, so the playing track stays selected. Shuffle and repeat
 * choices are kept in shared preferences and read back before any playlist or service value.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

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
 * The activity acts as its own click listener and as both PlaylistAdapter callbacks.
 * refreshPlaylistView passes `this` three times when it builds the adapter, so row taps reach
 * onTrackSelected and row long-presses reach onCreateTrackContextMenu.
 */
public class Audio602290 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Both ids are passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog
	 * switch on them: 2 is the finished track info dialog and 3 is the indeterminate progress
	 * shown while metadata is fetched.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" theme.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	private static boolean sInitialized = true;
	private LocalBroadcastManager localBroadcastManager;
	// Toolbar variables
	private int toolbarSwatchColor;
	/**
	 * -1 means no label has been picked yet. onCreate replaces it with
	 * TrackLabels.getDefaultIndex, and the share actions use the label at this index when a track
	 * yields no text of its own.
	 */
	int labelIndex = -1;
	/**
	 * Written by every setTrackTitle call, even when the title view is missing. It is saved in the
	 * instance state and compared with the no_track string to decide whether the service's
	 * now-playing text should replace it.
	 */
	private String statusText; // the now-playing text
	// Service variables
	private AudioService audioService;
	/**
	 * Set to true only in onServiceConnected and cleared on disconnect or in onStop, so it tells
	 * whether audioService came from a live binding.
	 */
	private boolean serviceBound = false;
	/**
	 * Set just before each bindService call to the player, so onStart does not bind a second time
	 * while a bind is still pending. onStop unbinds when either this or serviceBound is set, which
	 * also undoes a bind that never connected.
	 */
	private boolean bindRequested = false;
	private AudioCacheService cacheService;
	/**
	 * onStart stores bindService's return value here, and onServiceConnected sets it again. onStop
	 * unbinds only when it is true.
	 */
	private boolean cacheBound;
	private AudioCacheApi cacheHandle;
	/**
	 * Starting tints for the controls until applyToolbarColors, which onCreate calls with -1,
	 * derives real values from the theme or the toolbar swatch.
	 */
	private int accentColor = -536870913, iconTint = -536870913;
	private ImageButton playButton, pauseButton;
	/**
	 * displayRotation records the display rotation at creation. autoPlayTrack comes from the
	 * launching intent's "AutoPlayTrack" extra and uses -1 for none; it is consumed once, either
	 * in onServiceConnected or in refreshPlaylistView, and then reset to -1.
	 */
	private int displayRotation = -1, autoPlayTrack = -1;
	// Time variables
	private TextView currentTimeView, totalTimeView;
	/**
	 * Flipped on every run of the blink runnable, so the current-time view alternates between
	 * shown and hidden while playback is paused.
	 */
	private boolean blinkVisible = false;
	private TextView titleView;
	private SeekBar seekBar;
	/**
	 * Holds the request code of a set-as-sound request (1 ringtone, 2 notification, 3 alarm) while
	 * a permission dialog or the system settings screen is open. -1 means nothing is pending, and
	 * every accept, deny and cancel path resets it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Pairs with pendingRequestCode and holds the playlist row position of the track to set as a
	 * sound. onRequestPermissionsResult hands it to setAsSound once the permission is granted.
	 */
	private int pendingRequestType = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text on screen instead of
	 * queueing behind the previous one.
	 */
	private Toast toast = null;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Boolean variables
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true,
			shareEnabled = true, showShareIcon = true;
	/**
	 * progressWhenReady records that refresh progress was requested before the refresh menu item
	 * existed, and needRefresh decides whether that item stays in the menu; both survive
	 * recreation through the instance state. retainedInstance is true only between
	 * onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean autoPlayPending, playlistExpandable, progressWhenReady, needRefresh, retainedInstance;
	// Broadcast variables
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	// Service connections
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName serviceName,
											 IBinder serviceBinder) {
			// The binder carries a reference to the service object; get() can return null, which
			// the null checks on audioService below and elsewhere allow for.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;

			// Runs before the playlists are reconciled, so the controls first reflect whatever the
			// service already reports.
			refreshPlayerUi();

			// When the service holds this playlist but is paused, the current time starts blinking
			// to show the paused state.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null)
					blinkHelper.start();
			}

			// Both a local playlist and a bound service are needed before anything can be
			// reconciled.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already plays this same playlist, its instance is adopted
					// so the current index and playback state shown match what is playing.
					// Autostart is switched off so the handover does not begin playback.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						// Refresh the playlist view
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					} // if
				} // if
				else {
					// Stopped/Empty/Null Playlist in Service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				} // else

				// A track requested by the launching intent wins over a generic autoplay. Both
				// flags are cleared once used, so the request runs a single time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} // if
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				} // else if
			} // if

			// Both indicators are refreshed from getShuffleMode and getRepeatMode, which read the
			// saved preferences before any playlist or service value.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		} // onServiceConnected(ComponentName serviceName, IBinder serviceBinder)

		@Override
		public final void onServiceDisconnected(ComponentName serviceName) {
			// Only the flag is cleared here; audioService keeps its last reference until onDestroy
			// sets it to null.
			serviceBound = false;
		} // onServiceDisconnected(ComponentName serviceName)
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName serviceName,
											 IBinder serviceBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef
					.get();
			cacheBound = true;

			// The cache service is pointed at the shared cache file first, and only then asked to
			// merge and delete this activity's own cache file, so the merge has its target set.
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio602290_cache.dat");

			// Bring the rows in line with the cache
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio602290.this;
			cacheSyncTask.execute();
		} // onServiceConnected(ComponentName serviceName, IBinder serviceBinder)

		@Override
		public final void onServiceDisconnected(ComponentName serviceName) {
			// Clearing the flag lets the next onStart bind the cache service again.
			cacheBound = false;
			cacheHandle = null;
		} // onServiceDisconnected(ComponentName serviceName)
	};
	private CacheSyncTask cacheSyncTask;

	/**
	 * Toggles the current-time view each time BlinkHelper runs it. It is started while playback is
	 * paused, and stopTimeBlink stops it and leaves the view visible.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} // if
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				} // else

				blinkVisible = !blinkVisible;
			} // if
		} // run()
	}); // blinkHelper
	/**
	 * Created with the activity on the main thread, so runnables posted here from download or
	 * metadata callbacks run dialog work on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Moves the seek bar and the current-time text to the service's position and posts itself
	 * again after 1000 ms only while the service reports playing, so the loop ends by itself on
	 * pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int Music_Position = audioService.getCurrentPosition();
					// -1 means the service has no position. The bar is set to -1 and the time
					// reads "0:00" instead of a formatted value.
					if (Music_Position != -1) {
						seekBar.setProgress(Music_Position);

						// Update the current time
						setCurrentTimeText(TimeFormat
								.format(Music_Position));
					} // if
					else {
						seekBar.setProgress(Music_Position);
						setCurrentTimeText("0:00");
					} // else

					// Update the progress every second
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					} // if
				} // if
			} // if
		} // run()
	}; // progressRunnable

	// Track info
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Dialogs
	private View trackInfoView;
	/**
	 * The track whose info is being fetched. It is saved as a Parcelable so a recreated activity
	 * can restart the fetch, and it is cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	AsyncMetadataLoader metadataTask;
	/**
	 * A URL whose status page fetch failed with code -3 or -1. While a live stream's uri equals
	 * it, the track info dialog is shown without fetching again. It is volatile so a write from
	 * the download callback is seen by the thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * Non-null only while the options menu contains the refresh item. showRefreshAction and
	 * hideRefreshAction expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	// Track information
	private String buildTrackLabel(AudioItem audioItem) {
		// Style: "Track Title (Album, Artist, Year) URI"
		String result = "";
		// Example: title "Song", no album, artist "Band", year "1999", and a shareable uri "u"
		// give "Song (Band, 1999) u", which is then wrapped in the listening_to string. With no
		// title, the bare uri is used and shareability is not checked.
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean haveAlbum = false;
				boolean haveArtist = false;
				boolean haveYear = false;

				if (album != null && album.length() > 0) {
					haveAlbum = true;
				} // if

				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				} // if

				if (year != null && year.length() > 0) {
					haveYear = true;
				} // if

				result = title;
				// The parenthesis is only opened when at least one of album, artist or year has
				// text, and the first part present is written without a leading comma.
				if (haveAlbum || haveArtist || haveYear) {
					result += " (";

					if (haveAlbum) {
						result += album;
						if (haveArtist) {
							result += ", " + artist;
						} // if

						if (haveYear) {
							result += ", " + year;
						} // if
					} // if
					else if (haveArtist) {
						result += artist;
						if (haveYear) {
							result += ", " + year;
						} // if
					} // else if
					else if (haveYear) {
						result += year;
					} // else if

					result += ")";
				} // if

				// Append the track URI if it can be shared
				if (audioItem.isShareable()) {
					if (result.length() > 0) {
						result += " ";
					} // if

					result += audioItem.uri;
				} // if
			} // if
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					result = audioItem.uri;
				} // if
			} // else
		} // if

		// An empty result is returned as it is, so the caller's generic label applies.
		return result.length() > 0 ? getString(R.string.listening_to, result) : result;
	} // buildTrackLabel(AudioItem audioItem)

	/**
	 * The pending fields are set before any prompt, because the permission result arrives later in
	 * onRequestPermissionsResult and needs them. fileType carries the playlist row position of the
	 * track.
	 */
	private void checkPermissionAndSave(int requestCode, int fileType) {
		pendingRequestCode = requestCode;
		pendingRequestType = fileType;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				Audio602290.this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Do we need to show the user a rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Audio602290.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio602290.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
								} // switch
							} // onClick(DialogInterface dialog, int which)
						} // OnClickListener
						,
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							} // onCancel(DialogInterface dialog)
						} // OnCancelListener
				);
			} // if

			else {
				// Request the permission
				ActivityCompat.requestPermissions(
						Audio602290.this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			} // else
		} // if
		else {
			// The permission is already granted, so the sound is set at once and the pending
			// request is cleared.
			switch (requestCode) {
				case 1: // Ringtone
					setAsSound(fileType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2: // Notification sound
					setAsSound(fileType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3: // Alarm sound
					setAsSound(fileType, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			} // switch

			pendingRequestCode = -1;
			pendingRequestType = -1;
		} // else
	} // checkPermissionAndSave(int requestCode, int fileType)

	/**
	 * Asks Audio602290_PlaylistManager to load the playlist saved in the JSON file if it is no
	 * older than maxAgeMilliSecs. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter makes the receiver expand the playlist instead.
	 */
	private void requestPlaylistLoad(long maxAgeMilliSecs) {
		Intent loadIntent = new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio602290.PlaylistManager.action.LOAD",
				null, Audio602290.this, Audio602290_PlaylistManager.class);
		loadIntent.putExtra(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME",
				"Audio602290_playlist.json");
		loadIntent.putExtra(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);

		startService(loadIntent);
	} // requestPlaylistLoad(long maxAgeMilliSecs)

	void showTrackInfo(final AudioItem audioItem,
							   final DownloadResult browserInfo) {
		// Both are cleared first, so a state save after this point no longer restarts a fetch that
		// has finished.
		metadataTask = null;
		pendingItem = null;

		// Metadata callbacks may arrive off the main thread, so all dialog work is posted to the
		// handler.
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, so the next showDialog
					// builds a fresh one.
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

					String trackShoutcastInfo;

					// No stream data, either null or the shared empty result checked by identity,
					// leaves the title as the track's own and the stream section empty.
					if (browserInfo == null
							|| browserInfo == DownloadResult.empty()) {
						trackInfoTitle = audioItem.title;
						trackShoutcastInfo = "";
					} // if
					else {
						String lineSeparator = System
								.getProperty("line.separator");

						// Example: track title "Radio" and page title "Tune" give "Radio", two
						// line separators, then "Tune". An empty page title leaves the track title
						// alone.
						String pageTitle = browserInfo.getSongTitle();
						if (pageTitle.length() > 0) {
							trackInfoTitle = audioItem.title
									+ lineSeparator
									+ lineSeparator
									+ pageTitle;
						} // if
						else {
							trackInfoTitle = audioItem.title;
						} // else

						// Build the listener statistics
						String listenersInfo;
						// A non-zero status counts as online; the listener, peak, maximum and
						// bitrate lines are added below it, one per line.
						if (browserInfo.status != 0) {
							listenersInfo = getString(R.string.metadata_status_online);
						} // if
						else {
							listenersInfo = getString(R.string.metadata_status_offline);
						} // else

						listenersInfo += lineSeparator
								+ getString(R.string.metadata_current_listeners,
								browserInfo.currentListeners, browserInfo.uniqueListeners);

						listenersInfo += lineSeparator
								+ getString(R.string.metadata_peak_listeners,
								browserInfo.peakListeners);

						listenersInfo += lineSeparator
								+ getString(R.string.metadata_max_listeners,
								browserInfo.maxListeners);

						listenersInfo += lineSeparator
								+ getString(R.string.metadata_bitrate,
								browserInfo.bitrate);

						trackShoutcastInfo = listenersInfo;
					} // else

					trackInfoShoutcast = trackShoutcastInfo;
					// Artist, album and year are cleared, so their sections are hidden in
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					// The flag must be set before showDialog, because onPrepareDialog fills the
					// fields only while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);

					hasChangedHtml(audioItem.uri);
				} // run()
			});
	} // showTrackInfo(AudioItem audioItem, DownloadResult browserInfo)

	/**
	 * SEQUENTIAL sets the plain shuffle icon with iconTint, and SHUFFLE keeps the current icon but
	 * tints it with accentColor. Any other value resets to the plain icon and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconTint;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					return;
			} // switch

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		} // if
	} // updateShuffleIndicator(Playlist.ShuffleMode mode)

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The local playlist takes the mode and, when switching to SHUFFLE, is shuffled at once.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			} // if
		} // if

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} // if
		else {
			servicePlaylist = null;
		} // else

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is shuffled too unless isIdenticalTo reports it matches the
			// local one, which was just shuffled. This keeps the same list from being shuffled
			// twice; with no local playlist it is always shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true)) {
				servicePlaylist.shuffle();
			} // if
		} // if

		updateShuffleIndicator(mode);

		// commit writes the preference synchronously, so getShuffleMode reads the new value right
		// away.
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			} // if
		} // if

		// The toolbar button passes a message and so shows a toast; the options menu passes null
		// and changes the mode silently.
		if (message != null && message.length() > 0) {
			showToast(message);
		} // if
	} // setShuffleMode(Playlist.ShuffleMode mode, String message)

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			int color;
			// OFF uses the repeat icon with iconTint, ONE_TRACK the repeat-one icon with
			// accentColor, and ALL_TRACKS the repeat icon with accentColor. Any other value resets
			// and returns early.
			switch (mode) {
				case OFF:
					repeatImageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconTint;
					break;

				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					repeatImageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					return;
			} // switch

			// The final color filter is set after the switch, so it decides the tint for all three
			// known modes.
			repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		} // if
	} // updateRepeatIndicator(Playlist.RepeatMode mode)

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service's mode is set first, so a track ending now already follows the new mode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		} // if

		if (playlist != null) {
			playlist.repeatMode = mode;
		} // if

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored under REPEAT_MODE, which getSavedRepeatMode reads back with valueOf.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			} // if
		} // if

		if (message != null && message.length() > 0) {
			showToast(message);
		} // if
	} // setRepeatMode(Playlist.RepeatMode mode, String message)

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button value. The
	 * cancel listener covers dismissal by back or outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	} // showConfirmDialog

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing and while the service holds this playlist; otherwise
		// Play is shown.
		boolean showPause = playing && isCurrentPlaylistPlaying();

		// The buttons are looked up lazily and kept, so later calls skip findViewById.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		} // if

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} // if
			else {
				playButton.setVisibility(View.VISIBLE);
			} // else
		} // if

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		} // if

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} // if
			else {
				pauseButton.setVisibility(View.GONE);
			} // else
		} // if
	} // updatePlayPauseButtons(boolean playing)

	/**
	 * Null or empty paths count as unavailable. The path is the cached file's own, so the file is
	 * checked where it stands.
	 */
	private boolean isCachedFileAvailable(String path) {
		// Also false while the cache service is unbound, so CacheSyncTask treats every cached file
		// as missing in that case.
		return cacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	} // isCachedFileAvailable(String path)

	/**
	 * Check whether the given html differs from the last bad html.
	 *
	 * @return True if the html is not null and differs from the last bad html.
	 */
	private boolean hasChangedHtml(String html) {
		// Example: with lastBadHtml null, any non-null value counts as changed; after a failure
		// stores the URL, that same URL returns false.
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		} // if

		return false;
	} // hasChangedHtml(String html)

	private boolean canWriteSettings() {
		boolean result = true;

		// WRITE_SETTINGS needs a user grant only from API 23 on; older versions always report
		// true.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		} // if

		return result;
	} // canWriteSettings()

	/**
	 * The request is recorded first because the system settings screen returns through
	 * onActivityResult, which needs it to continue.
	 */
	private void requestWriteSettingsPermission(int requestCode, int fileType) {
		pendingRequestCode = requestCode;
		pendingRequestType = fileType;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen for changing system settings for this
								// package, with request code 50, which onActivityResult matches.
								final Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri
										.parse("package:com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						} // switch
					} // onClick(DialogInterface dialog, int which)
				} // OnClickListener
				,
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					} // onCancel(DialogInterface dialog)
				});
	} // requestWriteSettingsPermission(int requestCode, int fileType)

	/**
	 * Called after a new playlist instance arrives from the manager. It keeps the service's
	 * current track selected in the new list, then hands that list to the service.
	 */
	private void adjustNewServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepareComparison();
				// Both callers set the playlist field to newList before calling, so this compares
				// the service's list with the new one.
				if (!serviceList.isIdenticalTo(playlist)) {
					// A different playlist in the service is left alone, so the service keeps
					// playing its own list.
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}

					int index = serviceList.getCurrentIndex();
					// The service list's index is trusted only if its item matches the service's
					// current item. Otherwise the current item is looked up in the new list, first
					// as an item and then by its uri, and -1 means it was not found.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// Only a valid index is applied, so a track missing from the new list leaves
					// its current index unchanged.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so the rows show the same
				// state as before.
				newList.playbackState = audioService.getPlaybackState();
			}
			// This also runs when the service had no playlist, so the service always ends up
			// holding the new list.
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	} // adjustNewServicePlaylist(Playlist newList)

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(Audio602290.this, "",
						Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(text);
				toast.show();
			} // if
		} // if
	} // showToast(String text)

	/**
	 * Callback for when the toolbar swatches are ready.
	 *
	 * @param darkColor  The dark swatch color, or -1.
	 * @param lightColor The light swatch color, or -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkColor, int lightColor) {
		// -1 means no swatch. Otherwise the dark color becomes the background of the music
		// controls.
		if (darkColor != -1) {
			toolbarSwatchColor = darkColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarSwatchColor);
		} // if

		// Set the toolbar accent color
		applyToolbarColors(lightColor);
	} // onToolbarSwatchReady(int darkColor, int lightColor)

	private void applyToolbarColors(int lightColor) {
		// Without a light swatch, the accent comes from the toolbar theme's text color. If the
		// theme attribute resolves to 0, accentColor keeps its current value.
		if (lightColor == -1) {
			// No accent color, so use the toolbar theme
			int resourceId = ThemeUtils.getThemeResourceId(this,
					R.attr.toolbar_theme);

			if (resourceId != 0) {
				lightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
						resourceId));
				accentColor = lightColor;
			} // if
		} // if
		else {
			accentColor = lightColor;
		} // else

		// iconTint starts as the accent and, when a toolbar theme exists, becomes that theme's
		// secondary color computed against the accent. It is used for the shuffle and repeat
		// indicators.
		iconTint = accentColor;
		int toolbarColorResourceId = ThemeUtils.getThemeResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarColorResourceId != 0) {
			iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(
					this, toolbarColorResourceId), accentColor);
		} // if

		// Now set the colors of the widgets

		// Play icon
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		// Play, pause, previous, next, the title and both time views take accentColor; the two
		// mode indicators take iconTint.
		if (playImageView != null) {
			playImageView.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		} // if

		// Pause icon
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		} // if

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		} // if

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		} // if

		// Prev icon
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		} // if

		// Next icon
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		} // if

		// Shuffle mode indicator
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(iconTint,
					PorterDuff.Mode.SRC_IN);
		} // if

		// Repeat mode indicator
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(iconTint,
					PorterDuff.Mode.SRC_IN);
		} // if

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		} // if
	} // applyToolbarColors(int lightColor)

	private static String eventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	} // eventName()

	@Override
	public final void onTrackSelected(int position) {
		// A negative position means the adapter reported no row.
		if (position < 0) { // No item selected
			return;
		} // if

		playTrackAt(position);

		final String eventName = Audio602290.eventName();
		final String activityTitle = getActivityTitleForAnalytics();
	} // onTrackSelected(int position)

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Group ids 1–4, 6 and 11–19 are the keys onContextItemSelected switches on. The item id
		// carries the row position for the handler.
		if (playlist != null && playlist.isValidIndex(position)) {
			// The header uses the track's title; the entries below depend on the row's cache state
			// and on whether this row is the service's current track.
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);

				// The download and playback entries that act on this row
				CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(selectedItem.uri)
						: CacheItem.empty();
				boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
				// A queued or running download offers only Cancel. Download entries appear only
				// for items that are not cached, can be downloaded and are not live streams.
				if (cacheItem.state == CacheItem.CacheState.QUEUED
						|| cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} // if
				else if (!cacheItem.available && selectedItem.isDownloadable()
						&& !selectedItem.type.isLiveStream()) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				} // else if
				// When current is true, isCurrentPlaylistPlaying has already checked that
				// audioService is not null, so the short-circuit keeps the isPlaying call safe.
				if (!current || !audioService.isPlaying()) {
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				} // if
				else {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				} // else
				// Stop and back-to-start are offered only for the current track once the service
				// has prepared it.
				if (current && audioService.isPrepared()) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					menu.add(18, position, 0, R.string.audio_context_menu_back_to_start);
				} // if
				if (cacheItem.available) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} // if
			} // if
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			} // else

			// The sound and share entries are added even when the row's item is null. The ringtone
			// entry also needs a phone radio.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			} // if

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			} // if

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			} // if

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			} // if
		} // if
	} // onCreateTrackContextMenu(ContextMenu menu, int position)

	private void playTrackAt(int position) {
		// The selection is moved even when the service is not bound, so the list still shows the
		// chosen row.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		} // if

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at this position and a service
		// reference exists.
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			// The service receives the whole playlist first and then a play intent naming the row.
			// Autostart is off, so only this intent starts playback.
			playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Clearing titleView makes refreshPlayerUi take the service's now-playing text,
			// because it replaces the title whenever titleView is null.
			titleView = null;
			// Without a live binding the service is bound here and the method returns;
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				return;
			} // if

			refreshPlayerUi();
		} // if
	} // playTrackAt(int position)

	private void setAsSound(int position, int type) {
		// Every failure ends in a long toast: no external storage, no playlist, a missing item, a
		// live stream, or a ringtone request on a device with no phone radio.
		if (isExternalStorageMounted()) {
			AudioItem selectedItem = null;

			if (playlist != null) {
				// Get the selected item
				if (playlist.isValidIndex(position))
					selectedItem = playlist.getItem(position);

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(
								Audio602290.this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} // if
					else if (!hasTelephony()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio602290.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} // else if
					else {
						// The item, the playlist folder and the RingtoneManager type go to
						// SetRingtoneService, which does the work away from the activity.
						Intent ringtoneIntent = new Intent(
								Audio602290.this,
								SetRingtoneService.class);
						ringtoneIntent.putExtra(
								"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
						ringtoneIntent
								.putExtra(
										"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.AUDIO_FOLDER",
										playlist.folder);
						ringtoneIntent.putExtra(
								"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_TYPE",
								type);

						startService(ringtoneIntent);
					} // else
				} // if
				else {
					// Could not get the selected item.
					Toast.makeText(
							Audio602290.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				} // else
			} // if
			else {
				Toast.makeText(Audio602290.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			} // else
		} // if
		else {
			Toast.makeText(
					Audio602290.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		} // else
	} // setAsSound

	private String getSoundTypeName(int type) {
		int resourceId;

		// Only the three RingtoneManager types are valid; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		} // switch

		return getString(resourceId);
	} // getSoundTypeName(int type)

	/**
	 * The view is found once and kept; onStop does not clear this field, unlike titleView and
	 * seekBar.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		} // if

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		} // if
	} // setCurrentTimeText(String text)

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		} // if

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		} // if
	} // setTotalTimeText(String text)

	private void setTrackTitle(String title) {
		// Stored before the view check, so the text survives into the instance state even while
		// the view is missing.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		} // if

		if (titleView != null) {
			titleView.setText(title);
		} // if
	} // setTrackTitle(String title)

	/**
	 * Called when the service stops: the bar returns to 0 and the time to "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		} // if

		if (seekBar != null) {
			seekBar.setProgress(0);
		} // if

		setCurrentTimeText("0:00");
	} // resetSeekBar()

	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio602290.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio602290_PlaylistManager.class);

		// The manager receives an empty shell playlist carrying the title, modes and this class's
		// name as id. The track arrays are passed as resource ids for the manager to expand.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);

		expander.title = "Audio602290/playlist_10";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Playlist expandPlaylist = expander.build();
		Audio602290_PlaylistManager.setCurrentPlaylist(expandPlaylist);

		expandIntent.putExtra(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio602290_track_files);
		expandIntent.putExtra(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio602290_track_titles);
		expandIntent.putExtra(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio602290_track_descriptions);
		expandIntent.putExtra(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio602290_track_types);
		expandIntent.putExtra(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME",
				"Audio602290_playlist.json");
		// SAVE_AFTER_EXPANDING is true, so the manager writes the expanded list to the JSON file
		// itself. The result arrives as PLAYLIST_EXPANDED, and refresh progress shows until then.
		expandIntent.putExtra(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandIntent);
		showRefreshAction();
	} // expandPlaylist()

	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		RecyclerView.Adapter adapterInstance = recyclerView.getAdapter();
		// The adapter is built once, with this activity as all three listeners; later calls only
		// swap in the current playlist.
		if (adapterInstance == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio602290));
		} // if
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		} // else

		// Bring the rows in line with the cache
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();

		// Load the current list position
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean newPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				// && binds before ||, so this plays when the service is stopped, or when it is
				// paused and isSamePlaylist reports a different playlist. Example: the service
				// paused on this same playlist keeps its paused state.
				if (audioService.isStopped() || audioService.isPaused()
						&& !newPlaylist) {
					playTrackAt(autoPlayTrack);
				} // if

				autoPlayTrack = -1;
			} // if
			else {
				// With no requested track and no pending autoplay, nothing more is done.
				if (!autoPlayPending) {
					return;
				}

				boolean newPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused()
						&& !newPlaylist) {
					playTrackAt(0);
				}
			} // else

			autoPlayPending = false;
		} // if
	} // refreshPlaylistView()

	private SharedPreferences getAudioPreferences() {
		// A named preferences file, distinct from the activity-private preferences used for the
		// list position, holding the shuffle and repeat modes.
		return getSharedPreferences("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.AudioActivity", 0);
	} // getAudioPreferences()

	private Playlist.RepeatMode getRepeatMode() {
		// getSavedRepeatMode falls back to OFF whenever preferences exist, so the playlist and
		// service fallbacks apply only when no preferences object is returned.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} // if
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} // else if
			else {
				mode = Playlist.RepeatMode.OFF;
			} // else
		} // if

		return mode;
	} // getRepeatMode()

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: the saved preference first, then the playlist, then the
		// service, then SEQUENTIAL.
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} // if
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} // else if
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			} // else
		} // if

		return mode;
	} // getShuffleMode()

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		// valueOf throws if the stored text is not a RepeatMode constant name; setRepeatMode
		// always stores name().
		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	} // getSavedRepeatMode()

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		// The key is PLAYLIST_MODE, which setShuffleMode writes with name().
		return preferences != null
				? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	} // getSavedShuffleMode()

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Code 50 returns from the write settings screen. If the grant is now in place, the
			// pending request continues to the storage permission check; otherwise it is dropped.
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestType != -1) {
						checkPermissionAndSave(pendingRequestCode,
								pendingRequestType);
					} // if
				} // if
				else {
					pendingRequestCode = -1;
					pendingRequestType = -1;
				} // else
			} // case 50
			break;

			default:
				break;
		} // switch

		super.onActivityResult(requestCode, resultCode, data);
	} // onActivityResult(int requestCode, int resultCode, Intent data)

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio602290_activity_title);
	} // getActivityTitleForAnalytics()

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	} // getActivityTypeForAnalytics()

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	} // getHandleCustomWindowColor()

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(
						R.array.activity_000_classes);
	} // getParentClassNamesArray()

	@Override
	protected boolean isDetailActivity() {
		return false;
	} // isDetailActivity()

	@Override
	protected boolean isParentReachable() {
		// The parent check uses the shared static checker.
		return themeChecker.isReachable(this, "material");
	} // isParentReachable()

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	} // isToolbarEnabled()

	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	} // onBackPressed()

	@Override
	protected void onUserLeaveHint() {
	} // onUserLeaveHint()

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	} // setContentView()

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		} // if

		// Each control maps to a service action or to a local playlist change.
		switch (view.getId()) {
			case R.id.play: {
				if (audioService != null) {
					// The service receives the local playlist before play, starting at its current
					// index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							Audio602290.this, audioService.getClass());
					playIntent.putExtra(
							"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE",
							0);

					startService(playIntent);

					final String eventName = Audio602290
							.eventName();
					final String activityTitle = getActivityTitleForAnalytics();
				} // if
			} // case R.id.play
			break;

			case R.id.pause: {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null,
							Audio602290.this, audioService.getClass());

					startService(pauseIntent);
				} // if
			} // case R.id.pause
			break;

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, Audio602290.this, audioService.getClass());

					startService(stopIntent);
				} // if
			} // case R.id.stop
			break;

			case R.id.prev: {
				// When the service holds this playlist, skipping goes to the service. Otherwise
				// only the local selection moves and the rows are redrawn, without playback.
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(),
							null, Audio602290.this, audioService.getClass());

					startService(prevIntent);
				} // if
				else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapterInstance = recyclerView
								.getAdapter();
						if (adapterInstance != null)
							adapterInstance.notifyDataSetChanged();
					} // if
					else {
						Toast.makeText(Audio602290.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					} // else
				} // else
			} // case R.id.prev
			break;

			case R.id.next: {
				// isCurrentPlaylistPlaying returns true only with a non-null audioService, which
				// the next-action call relies on.
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(), null, Audio602290.this,
							audioService.getClass());

					startService(nextIntent);
				} // if
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapterInstance = recyclerView
								.getAdapter();
						if (adapterInstance != null)
							adapterInstance.notifyDataSetChanged();
					} // if
					else {
						Toast.makeText(Audio602290.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					} // else
				} // else
			} // case R.id.next
			break;

			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode mode = getShuffleMode();

				// The toolbar button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
				// the new state.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} // if
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				} // else
			} // case R.id.indicator_shuffle
			break;

			case R.id.indicator_repeat: {
				Playlist.RepeatMode mode = getRepeatMode();

				// Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				} // switch
			} // case R.id.indicator_repeat
			break;

			default:
				break;
		} // switch
	} // onClick(View view)

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids carry the row position, as set in onCreateTrackContextMenu; -1 goes to the base
		// class.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		} // if

		int groupId = item.getGroupId();
		// Track info only records the item and shows the progress dialog; onPrepareDialog starts
		// the fetch.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					pendingItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO_ID);
				} // if
			} // if
			return true;
		} // if

		switch (groupId) {
			case 1:
				// Each sound type goes through the write settings grant first, then the storage
				// permission check, before setAsSound runs.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSave(1, itemId);
					} // if
					else {
						requestWriteSettingsPermission(1, itemId);
					} // else
				} // if
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSave(2, itemId);
					} // if
					else {
						requestWriteSettingsPermission(2, itemId);
					} // else
				} // if
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSave(3, itemId);
					} // if
					else {
						requestWriteSettingsPermission(3, itemId);
					} // else
				} // if
				break;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							// An empty label falls back to the generic label at labelIndex.
							String label = buildTrackLabel(selectedItem);
							String shareText = label.length() == 0
									? getString(R.string.listening_to, TrackLabels.getLabel(this, labelIndex))
									: label;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} // if
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						} // else
					} // if
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} // else

					if (shareIntent != null) {
						startActivity(shareIntent);
					} // if
				} // if
				break;

			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Two request codes are drawn from PendingIntentIds, one for each
						// PendingIntent, so they do not replace each other.
						int requestCode = PendingIntentIds.next();
						String title = selectedItem.title;
						// This play intent targets AudioService directly, since the service may
						// not be bound when the download ends. It names the row, this playlist's
						// id and the manager prefix, and carries a pending load intent for the
						// playlist file.
						Intent playIntent = new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_ID",
									playlist.id);
						} // if
						playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_MANAGER_PREFIX",
								Audio602290_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TITLE", title);
						} // if

						Intent loadIntent = Audio602290_PlaylistManager.loadIntent(this,
								"Audio602290_playlist.json");
						playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));

						// The wrapped play intent goes to the cache, which may fire it once the
						// download completes. Without a bound cache, the same request is sent to
						// AudioCacheService as a DOWNLOAD intent with autoplay on.
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null) {
							if (cacheService != null) {
								cacheService.download(selectedItem.uri, false, true, service);
							} // if
							else {
								Intent downloadIntent = new Intent("com.example.healthqa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.example.healthqa.extra.FROM_URI",
										selectedItem.uri);
								downloadIntent.putExtra("com.example.healthqa.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.example.healthqa.extra.AUTOPLAY_INTENT",
										service);
								startService(downloadIntent);
							} // else

							final String eventName = Audio602290.eventName();
							final String activityTitle = getActivityTitleForAnalytics();
						} // if
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						} // else
					} // if
				} // if
				break;

			case 12:
				// Download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// A plain download: sent as an intent when the cache service is not bound,
						// otherwise called on it directly.
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.example.healthqa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.example.healthqa.extra.FROM_URI",
									selectedItem.uri);
							downloadIntent.putExtra("com.example.healthqa.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} // if
						else {
							cacheService.downloadFile(selectedItem.uri);
						} // else
					} // if
				} // if
				break;

			case 13:
				// Cancel download
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					} // if
				} // if
				break;

			case 14:
			case 15:
				// Play and group 15 share one path through playTrackAt.
				playTrackAt(itemId);

				final String eventName = Audio602290.eventName();
				final String activityTitle = getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				} // if
				break;

			case 17:
				// Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				} // if
				break;

			case 18:
				// Restart from the beginning
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the current track the service seeks to 0. In both branches the cache
					// service's stored size for the row's uri is set to 0, and the rows are
					// redrawn only if something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(itemId), 0);
						} // if
						changed = true;
					} // if
					else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(itemId), 0);
						changed = true;
					} // else if

					if (changed) {
						RecyclerView.Adapter adapterInstance = recyclerView.getAdapter();
						if (adapterInstance != null) {
							adapterInstance.notifyDataSetChanged();
						} // if
					} // if
				} // if
				break;

			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						// Deletion works like download: an intent to AudioCacheService when
						// unbound, a direct call otherwise.
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.example.healthqa.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.example.healthqa.extra.FROM_URI",
									selectedItem.uri);
							startService(deleteIntent);
						} // if
						else {
							cacheService.deleteFromCache(selectedItem.uri);
						} // else
					} // if
				} // if
				break;

			default:
				return super.onContextItemSelected(item);
		} // switch

		return true;
	} // onContextItemSelected(MenuItem item)

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the music controls stub is inflated before the buttons are looked up, and
		// the recycler view and layout manager exist before any playlist is shown.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio602290_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} // if
		} // if

		// Make sure we call the onClick method when clicking the play and
		// pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		} // if
		if (playButton != null) {
			playButton.setOnClickListener(Audio602290.this);
		} // if

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		} // if

		if (pauseButton != null) {
			pauseButton.setOnClickListener(Audio602290.this);
		} // if

		// Setup the track navigation buttons
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(Audio602290.this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(Audio602290.this);

		// Shuffle mode indicator
		ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setOnClickListener(Audio602290.this);
		} // if

		// Repeat mode indicator
		ImageButton repeatImageView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setOnClickListener(Audio602290.this);
		} // if

		// Setup the playlist view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(Audio602290.this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelIndex == -1) {
			labelIndex = TrackLabels.getDefaultIndex(this);
		} // if

		// Becomes true when the track info dialog was open or its fetch was pending, which forces
		// a fresh playlist load below.
		boolean autoExpanded = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			autoExpanded |= showingTrackInfo;

			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");

			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			autoExpanded |= pendingItem != null;

			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);

			statusText = savedInstanceState.getString("StatusText");
			// A saved title is put back at once, before any service connection.
			if (statusText != null) {
				setTrackTitle(statusText);
			} // if

			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} // if

		Intent intent = this.getIntent();
		// The autoplay extra is read only on a fresh start; after recreation the old request is
		// not repeated.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra(
					"fromNotification", false);
		} // if

		// Autoplay starts out not pending on every creation.
		autoPlayPending = false;

		// While the manager neither loads nor expands, an expandable list is loaded from its saved
		// file, while a fixed list is built from the resource arrays at once.
		if (!Audio602290_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio602290_track_types,
					R.array.Audio602290_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// Use a cached playlist up to a day old, unless track info
				// was being shown or fetched
				long maxAgeMilliSecs = 86400000L;
				if (showingTrackInfo || autoExpanded) {
					maxAgeMilliSecs = 0L;
				} // if

				requestPlaylistLoad(maxAgeMilliSecs);
			} // if
			else {
				// Expand directly from the resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);

				// The fixed list is expanded directly from the track arrays with the saved modes
				// and this class's name as id, then shown with no manager involved.
				expander.title = "Audio602290/playlist_10";
				expander = expander.fromResources(this,
						R.array.Audio602290_track_files,
						R.array.Audio602290_track_titles,
						R.array.Audio602290_track_descriptions,
						R.array.Audio602290_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();

				playlist = expander.build();

				refreshPlaylistView();
			} // else
		} // if
		else {
			// While the manager is busy, the expandable flag is computed on a fresh start; after
			// recreation the saved value is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio602290_track_types,
						R.array.Audio602290_track_files);

				needRefresh = playlistExpandable;
			} // if

			// A running expansion keeps the refresh progress visible.
			if (Audio602290_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			} // if
		} // else

		// Allow volume control keys to work anytime in the app
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Setup the ad banners
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBanner.load(this, adLayout);

		// Remember the initial display rotation
		Display display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		} // if

		// -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
		// light swatch.
		applyToolbarColors(-1);
	} // onCreate(Bundle savedInstanceState)

	/**
	 * @see AndromoActivity#onDelayedAdLoad()
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Delayed loading of ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBanner.load(this, adLayout);
	} // onDelayedAdLoad()

	/**
	 * @see android.app.Activity#onSaveInstanceState(Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		} // if

		// Saved on every save, so a URL that failed is still skipped after recreation.
		outState.putString("LastBad7Html", lastBadHtml);

		// Save the state of showing the track info dialog
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the dialog is open; otherwise no value is written
		// and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			} // if
		} // if

		// Save the track info fields
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save UI state
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	} // onSaveInstanceState(Bundle outState)

	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
			case DIALOG_TRACK_INFO_ID: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields.
				trackInfoView = inflater.inflate(R.layout.audio_track_info,
						null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
						this);
				result = builder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(
								android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog,
															  int which) {
										// OK and cancel both clear the flag, so a later save does
										// not reopen the dialog.
										showingTrackInfo = false;
									} // onClick(DialogInterface dialog, int which)
								}).setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									} // onCancel(DialogInterface dialog)
								}).create();
			} // case DIALOG_TRACK_INFO_ID
			break;

			case DIALOG_GETTING_TRACK_INFO_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Cancelling stops the running fetch and removes the dialog, so
								// the next request builds a fresh one. Nothing happens when no
								// fetch is recorded.
								if (metadataTask != null) {
									metadataTask.cancel(true);
									metadataTask = null;
									pendingItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
								} // if
							} // onCancel(DialogInterface dialog)
						});
			} // case DIALOG_GETTING_TRACK_INFO_ID
			break;

			default:
				result = super.onCreateDialog(id);
				break;
		} // switch

		return result;
	} // onCreateDialog(int id)

	/**
	 * @see android.app.Activity#onPrepareDialog(int, Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO_ID: {
				// Fields are filled only while showingTrackInfo is true. Each of the five sections
				// shows its heading, line and text only when its text is non-empty.
				if (showingTrackInfo && trackInfoView != null) {
					// Set the dialog title field
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title shows the track_has_no_title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} // if
						else {
							textView.setText(getString(R.string.track_has_no_title));
						} // else
					} // if

					// Set the artist field
					View heading = trackInfoView
							.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textBlock = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						} // if

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						} // if

						if (textBlock != null) {
							textBlock.setText(trackInfoArtist);
							textBlock.setVisibility(View.VISIBLE);
						} // if
					} // if
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						} // if

						if (line != null) {
							line.setVisibility(View.GONE);
						} // if

						if (textBlock != null) {
							textBlock.setVisibility(View.GONE);
						} // if
					} // else

					// Set the album field
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textBlock = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						} // if

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						} // if

						if (textBlock != null) {
							textBlock.setText(trackInfoAlbum);
							textBlock.setVisibility(View.VISIBLE);
						} // if
					} // if
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						} // if

						if (line != null) {
							line.setVisibility(View.GONE);
						} // if

						if (textBlock != null) {
							textBlock.setVisibility(View.GONE);
						} // if
					} // else

					// Set the year field
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textBlock = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						} // if

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						} // if

						if (textBlock != null) {
							textBlock.setText(trackInfoYear);
							textBlock.setVisibility(View.VISIBLE);
						} // if
					} // if
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						} // if

						if (line != null) {
							line.setVisibility(View.GONE);
						} // if

						if (textBlock != null) {
							textBlock.setVisibility(View.GONE);
						} // if
					} // else

					// Set the shoutcast field
					heading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textBlock = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						} // if

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						} // if

						if (textBlock != null) {
							textBlock.setText(trackInfoShoutcast);
							textBlock.setVisibility(View.VISIBLE);
						} // if
					} // if
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						} // if

						if (line != null) {
							line.setVisibility(View.GONE);
						} // if

						if (textBlock != null) {
							textBlock.setVisibility(View.GONE);
						} // if
					} // else

					// Set the description
					heading = trackInfoView
							.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textBlock = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						} // if

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						} // if

						if (textBlock != null) {
							textBlock.setText(trackInfoDescription);
							textBlock.setVisibility(View.VISIBLE);

							// Restore the scroll position after the text has
							// been displayed
							final ScrollView scroller = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scroller != null) {
								// Posted so the scroll runs after the new text has been laid out;
								// scrolling earlier would be limited by the old content height.
								scroller.post(new Runnable() {
									@Override
									public final void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									} // run()
								});
							} // if
						} // if
					} // if
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						} // if

						if (line != null) {
							line.setVisibility(View.GONE);
						} // if

						if (textBlock != null) {
							textBlock.setVisibility(View.GONE);
						} // if
					} // else
				} // if
			} // case DIALOG_TRACK_INFO_ID
			break;

			case DIALOG_GETTING_TRACK_INFO_ID: {
				// The fetch starts each time this dialog is prepared, so a recreated activity with
				// a restored pendingItem fetches again.
				final AudioItem track = pendingItem;
				if (track != null) {
					if (track.type.isLiveStream()) {
						// A live stream's status page is fetched unless its uri is the last one
						// that failed; in that case the dialog opens at once without stream data.
						if (hasChangedHtml(track.uri)) {
							pendingItem = track;
							Downloader.DownloadListener callback = new Downloader.DownloadListener() {
								@Override
								public void onDownloadComplete(DownloadResult result) {
									showTrackInfo(track, result);
								} // onDownloadComplete(DownloadResult result)

								@Override
								public void onDownloadError(String url, int code) {
									// Codes -3 and -1 mark this status page as bad, so it is not asked for again.
									if (code == -3 || code == -1)
										lastBadHtml = url;
								} // onDownloadError(String url, int code)
							};

							// Fetch the stream metadata
							PlaylistFetcher task = new PlaylistFetcher(callback);
							metadataTask = task;
							task.execute(new String[]{track.uri});
						} // if
						else {
							// Show the track info without stream metadata
							showTrackInfo(track, DownloadResult.empty());
						} // else
					} // if
					else {
						pendingItem = track;

						TrackInfoCallback callback = new Audio602290InfoCallback(this, track);

						// An asset track is read from the app's assets, under the playlist folder
						// when one is set; other tracks are read from their URL.
						if (track.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(
									callback);
							metadataTask = task;

							try {
								String trackFile = track.uri;

								// Check for track in a folder
								String trackFolder = playlist != null ? playlist.folder : null;
								String trackPath = trackFolder != null
										&& !"".equals(trackFolder) ? trackFolder + "/" + trackFile : trackFile;

								// Read the metadata from the asset file
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
							} // try
							catch (IOException exception) {
								// On a failed open, the fetch state is cleared and the progress
								// dialog removed, with no error shown.
								exception.printStackTrace();

								metadataTask = null;
								pendingItem = null;

								if (handler != null)
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
										} // run()
									});
							} // catch (IOException exception)
						} // if
						else {
							// Read the metadata from a url
							HttpMetadataTask task = new HttpMetadataTask(
									callback);
							metadataTask = task;
							task.execute(new String[]{track.uri});
						} // else
					} // else
				} // if
				else {
					// Make sure the progress dialog is removed
					if (handler != null)
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
							} // run()
						});
				} // else
			} // case DIALOG_GETTING_TRACK_INFO_ID
			break;

			default:
				break;
		} // switch
	} // onPrepareDialog(int id, Dialog dialog)

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, the share item is forced onto the toolbar with its icon;
		// otherwise it is removed.
		if (showShareIcon) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				} // if
			} // if
		} // if
		else {
			menu.removeItem(R.id.share);
		} // else

		// The refresh item is kept only for expandable playlists. A refresh requested before the
		// menu existed is shown now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			} // if
		} // if
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} // else

		return super.onCreateOptionsMenu(inflater, menu, false);
	} // onCreateOptionsMenu

	/**
	 * @see android.app.Activity#onPrepareOptionsMenu(Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// shuffle mode indicators
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				// The submenu entry that matches the current mode is checked each time the menu
				// opens.
				Playlist.ShuffleMode mode = getShuffleMode();

				MenuItem item = shuffleMenu
						.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				} // if
			} // if
		} // if

		// repeat mode indicators
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				int selection = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						selection = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						selection = R.id.repeat_mode_single;
						break;

					default:
						break;
				} // switch

				MenuItem item = repeatMenu.findItem(selection);
				if (item != null) {
					item.setChecked(true);
				} // if
			} // if
		} // if

		return super.onPrepareOptionsMenu(menu);
	} // onPrepareOptionsMenu

	/**
	 * @see android.app.Activity#onOptionsItemSelected(MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				// Send a share intent
				String audioTitle = "";

				// With a prepared service, its now-playing text, unless it is no_track, plus a
				// shareable current uri form the text. Otherwise the local current track's label
				// is used, and the generic label is the last fallback.
				if (audioService != null && audioService.isPrepared()) {
					String status = audioService.getNowPlayingText();
					if (status != null && status.length() > 0 &&
							!status
									.equals(getString(R.string.no_track))) {
						audioTitle = getString(R.string.listening_to, status);
					} // if

					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isShareable()) {
						if (audioTitle.length() > 0) {
							audioTitle += " ";
						} // if

						audioTitle += currentTrack.uri;
					} // if
				} // if
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Add the playlist track
					audioTitle = buildTrackLabel(playlist.getCurrentItem());
				} // else if

				if (audioTitle.length() == 0) {
					audioTitle = getString(R.string.listening_to,
							TrackLabels.getLabel(this, labelIndex));
				} // if

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent
						.putExtra(Intent.EXTRA_TEXT, audioTitle);

				startActivity(shareIntent);
			} // case R.id.share
			handled = true;
			break;

			case R.id.repeat_mode_off:
				// The repeat entries count as handled only when a playlist exists; otherwise the
				// item goes to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} // if
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} // if
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} // if
				break;

			// The shuffle entries change the mode without setting handled, so the base class still
			// sees the item.
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
			} // case R.id.shuffle_mode_off
			break;

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
			} // case R.id.shuffle_mode_on
			break;

			case R.id.goto_current_track: {
				// Always shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
			} // case R.id.goto_current_track
			handled = true;
			break;

			case R.id.refresh: {
				// Save the list state before expanding the playlist again
				saveListState();
				expandPlaylist();

				final String eventName = Audio602290.eventName();
				final String activityTitle = getActivityTitleForAnalytics();
			} // case R.id.refresh
			handled = true;
			break;

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio602290.this,
							audioService.getClass());

					startService(stopIntent);
				} // if
			} // case R.id.stop
			handled = true;
			break;

			default:
				break;
		} // switch

		return handled || super.onOptionsItemSelected(item);
	} // onOptionsItemSelected

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Saving here means the position and current track are stored whenever the screen leaves
		// the foreground.
		saveListState();

		retainedInstance = false;
	} // onPause()

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// A granted permission sets the sound for the pending row; a denial does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				} // if
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				} // if
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				} // if
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		} // switch

		// The pending request is cleared after any result, including codes this activity does not
		// handle.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	} // onRequestPermissionsResult

	/**
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
		// SAVED reloads with the one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdBanner.refresh();
			PlaylistStatus status = Audio602290_PlaylistManager.readStatus(this);

			boolean expand = false;
			if (status == PlaylistStatus.SAVED) {
				expand |= true;
			} // if
			else if (status == PlaylistStatus.EXPANDED) {
				expand |= true;
			} // else if

			if (expand) {
				if (status == PlaylistStatus.EXPANDED) {
					expandPlaylist();
				} // if
				else {
					requestPlaylistLoad(86400000L);
				} // else
			} // if
		} // if
	} // onRestart()

	/**
	 * @see android.app.Activity#onRestoreInstanceState(Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	} // onRestoreInstanceState(Bundle savedInstanceState)

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	} // onResume()

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	} // onRetainCustomNonConfigurationInstance()

	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Get the current player type
		playerType = PodcastPreferences.getPlayerType(Audio602290.this);

		// The bindRequested check keeps a second bind from starting while the first is still
		// connecting.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent playerIntent = new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.audio.action.START", null, this,
					AudioService.class);
			playerIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE",
					0);

			bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
		} // if

		// Bind to the cache service
		if (!cacheBound) {
			// The cache service is bound on every start while unbound; its connection callback
			// runs the row sync.
			cacheBound = bindService(new Intent("com.example.healthqa.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		} // if

		// Set up the receiver
		if (audioReceiver == null) {
			// The receivers use LocalBroadcastManager, so only broadcasts sent inside this process
			// reach them.
			IntentFilter filter = new IntentFilter(
					"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.STATE_CHANGED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.POSITION_CHANGED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.TRACK_CHANGED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate the broadcast receiver
			audioReceiver = new AudioServiceReceiver();

			// Register the receiver
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			} // if
		} // if

		// Set up the receivers
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate the broadcast receiver
			ringtoneReceiver = new SetRingtoneReceiver();

			// Register the receiver
			if (ringtoneReceiver != null) {
				localBroadcastManager
						.registerReceiver(ringtoneReceiver, filter);
			} // if
		} // if

		// Set up the receivers
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio602290.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio602290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio602290.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio602290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio602290.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate the broadcast receiver
			playlistReceiver = new PlaylistManagerReceiver();

			// Register the receiver
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
						filter);
			} // if
		} // if

		// Runs with whatever state is known now; the service connection refreshes again once
		// bound.
		refreshPlayerUi();
	} // onStart()

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Clean up threads
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		} // if

		pendingItem = null;

		// The service reference is dropped here, not on disconnect.
		audioService = null;

		super.onDestroy();
	} // onDestroy()

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save a snapshot of the expanded playlist
		if (playlistExpandable && !Audio602290_PlaylistManager.isSavingOrExpanding(this)) {
			// The playlist is written out unless a save or expansion is under way.
			savePlaylistToDisk();
		} // if

		// The sync task reads activity fields in the background, so it is cancelled before the
		// services it reads are unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		} // if

		// Unbind from the service
		if (serviceBound || bindRequested) {
			// A bind that was requested but never connected is unbound too, and both flags are
			// reset so onStart binds again.
			unbindService(playerConnection);

			serviceBound = false;
			bindRequested = false;
		} // if

		// Unbind from the cache service
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		} // if

		if (audioReceiver != null) {
			// Unregister the receiver
			localBroadcastManager.unregisterReceiver(audioReceiver);

			audioReceiver = null;
		} // if

		if (ringtoneReceiver != null) {
			// Unregister the receiver
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);

			ringtoneReceiver = null;
		} // if

		if (playlistReceiver != null) {
			// Unregister the receiver
			localBroadcastManager.unregisterReceiver(playlistReceiver);

			playlistReceiver = null;
		} // if

		// Views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;

		// Refresh progress is collapsed and the pending-progress flag cleared.
		hideRefreshAction();
	} // onStop()

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// The position is read from the activity-private preferences that saveListState
			// writes; 0 is the default.
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				// Load the current list position
				layoutManager.scrollToPosition(listIndex);
			} // if
		} // if
	} // restoreListPosition()

	private void saveListState() {
		if (layoutManager == null) {
			// Nothing to record
			return;
		} // if

		// Save the state of the list
		int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstIndex == -1) {
			firstIndex = 0;
		} // if

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Save the position in the list
				editor.putInt("listIndex", firstIndex);

				// The playback state name and current index are stored with the position.
				if (playlist != null) {
					editor.putString("playerState",
							playlist.playbackState.name());

					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				} // if

				editor.commit();
			} // if
		} // if
	} // saveListState()

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			result = playlist.isSamePlaylist(servicePlaylist);
		} // if

		return result;
	} // isCurrentPlaylistPlaying()

	private void showRefreshAction() {
		boolean pending;
		// If the refresh item exists, its action view expands now. Otherwise progressWhenReady is
		// set and onCreateOptionsMenu expands it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} // if
		else {
			// Show it once the menu item exists
			pending = true;
		} // else

		progressWhenReady = pending;
	} // showRefreshAction()

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		} // if

		progressWhenReady = false;
	} // hideRefreshAction()

	private void refreshPlayerUi() {
		// The seek bar is looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With the service on this playlist, the bar is enabled and, once prepared, gets the
			// track's duration as its maximum, the current position and both times. The progress
			// loop starts while the service is playing.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced with the service's text only when no title is shown or
					// it still reads no_track, so an error message shown as the title stays.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					} // if

					int position = audioService.getCurrentPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					} // if
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					} // else
					setCurrentTimeText(currentTime);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					} // if
				} // if
				else {
					seekBar.setProgress(0);
				} // else

				// Seeks only when the user drags the bar and the service still holds this
				// playlist; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							} // if

							setCurrentTimeText(TimeFormat.format(progress));
						} // if
					} // onProgressChanged

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					} // onStartTrackingTouch

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					} // onStopTrackingTouch
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			} // if

			// Without a service on this playlist, everything returns to the idle state and the
			// rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();

			RecyclerView.Adapter adapterInstance = recyclerView.getAdapter();
			if (adapterInstance != null) {
				adapterInstance.notifyDataSetChanged();
			} // if
		} // if
	} // refreshPlayerUi()

	private void savePlaylistToDisk() {
		Intent saveIntent = new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio602290.PlaylistManager.action.SAVE",
				null, this, Audio602290_PlaylistManager.class);
		saveIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME",
				"Audio602290_playlist.json");
		// The manager takes the playlist from its static field, so it must be set before the save
		// intent is sent.
		Audio602290_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	} // savePlaylistToDisk()

	private void stopTimeBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			// The view is made visible, since the blink may have stopped while it was hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		} // if
	} // stopTimeBlink()

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		} // onReceive(Context context, Intent intent)
	} // AudioCacheServiceReceiver class

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react to the playlist shown here
			if (!isCurrentPlaylistPlaying()) {
				return;
			} // if

			if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.STATE_CHANGED"
					.equals(action)) {
				AudioService.PlaybackState playbackState;

				String state = intent
						.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.STATE");
				intent.getIntExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE",
						0);

				// valueOf throws unless the STATE extra names a PlaybackState constant.
				playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState) {
					// Preparing shows Pause early and resets the progress to 0.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService
									.getNowPlayingText());

						updatePlayPauseButtons(true);

						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						} // if

						setCurrentTimeText("0:00");
						break;

					// Stopped resets the bar and clears the title unless it already reads
					// no_track.
					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons(false);

						stopTimeBlink();

						if (statusText != null && !statusText
								.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						} // if
						break;

					// Playing refreshes the controls fully, which also restarts the progress loop.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					// Paused shows Play and starts the blink; it does not stop the progress loop,
					// which ends by itself.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkHelper != null) {
							blinkHelper.start();
						} // if
						break;

					default:
						break;
				} // switch

				// The rows are redrawn after every state change, so row state indicators follow
				// playback.
				RecyclerView.Adapter adapterInstance = recyclerView.getAdapter();
				if (adapterInstance != null) {
					adapterInstance.notifyDataSetChanged();
				} // if
			} // if
			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The seek bar follows the position extra, 0 when missing.
				if (seekBar != null) {
					int position = intent
							.getIntExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					// Update the current time
					setCurrentTimeText(TimeFormat
							.format(position));
				} // if
			} // else if

			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlaying = intent
						.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, a title that is not
				// no_track is cleared instead of updated.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} // if

				else if (audioService != null &&
						audioService
								.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText
							.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					} // if
				} // else if

				// Set the status/track title
				setTrackTitle(nowPlaying);
			} // else if

			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} // else if

			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.ERROR_MESSAGE");

				// Errors appear in place of the title; a null message changes nothing.
				if (errorMessage != null) {
					// Set the status/track title
					setTrackTitle(errorMessage);
				} // if
			} // else if
		} // onReceive
	} // AudioServiceReceiver class

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} // if

			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.ERROR"
					.equals(action)) {
			} // else if
		} // onReceive(Context context, Intent intent)
	} // SetRingtoneReceiver class

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean needService;

			if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio602290.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// needService is computed against the old playlist before it is replaced: the
				// service adopts the new list when it holds none or holds the same playlist.
				needService = audioService != null
						&& (audioService.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist));

				// The saved modes are read before the swap and put on the loaded list, so user
				// choices win over the file's values.
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();

				// Retrieve the loaded playlist
				Playlist playlist1 = Audio602290_PlaylistManager.getCurrentPlaylist();
				if (playlist1 != null) {
					playlist = playlist1;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					adjustNewServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again so the file reflects the current modes and
					// index.
					savePlaylistToDisk();
					if (needService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					} // if

					refreshPlayerUi();

					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null)
							blinkHelper.start();
					} // if
				} // if
			} // if
			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio602290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the playlist is expanded from scratch.
				expandPlaylist();
			} // else if

			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio602290.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Expanded lists are handled like loaded ones but not saved again, since
				// expandPlaylist asks the manager to save after expanding.
				needService = audioService != null
						&& (audioService.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();

				// Retrieve the expanded playlist
				Playlist playlist1 = Audio602290_PlaylistManager.getCurrentPlaylist();
				if (playlist1 != null) {
					playlist = playlist1;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					adjustNewServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (needService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					} // if
				} // if

				// Progress is collapsed even when no playlist arrived.
				hideRefreshAction();
			} // else if
			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio602290.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Do nothing
			} // else if

			else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio602290.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusValue = intent
						.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.STATUS");

				if (statusValue != null) {
					// valueOf throws unless STATUS names a PlaylistStatus constant; only
					// ERROR_EXPANDING changes anything, by ending the refresh progress.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusValue);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					} // switch
				} // if
			} // else if
		} // onReceive(Context context, Intent intent)
	} // PlaylistManagerReceiver class

	private static boolean isExternalStorageMounted() {
		boolean result = false;
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts; read-only or other states return false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			result = true;
		} // if

		return result;
	} // isExternalStorageMounted()

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Test for no telephone service
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	} // hasTelephony()

	/**
	 * Brings each row's cache state in line with the files on disk and with the service, off the
	 * main thread. activity must be set before execute, since the run reads its fields. It returns
	 * whether any row changed, and onPostExecute redraws rows when it did.
	 */
	final class CacheSyncTask extends
			AsyncTask {
		Audio602290 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean needUpdate = false;

			if (playlist != null && activity.cacheService != null) {
				// isWiFi holds ConnectionChecker.isStorageReady() and gates every check of a
				// cached file; isOnline holds isDownloadAllowed() and gates starting queued
				// downloads.
				boolean isWiFi = ConnectionChecker.isStorageReady();
				boolean isOnline = ConnectionChecker.isDownloadAllowed();

				// With a service, the playing and paused states are also updated; without one,
				// only the cached-file state is.
				if (activity.audioService != null) {
					// Compare against the current track in the service
					boolean onCurrentPlaylist = playlist.isSamePlaylist(activity.audioService
							.getPlaylist());
					// An empty item stands for the current item when the service plays another
					// playlist, so no row matches it.
					AudioItem currentItem = onCurrentPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String itemUrl = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (activity.cacheService.isItemKnown(itemUrl)) {
								// Get the status
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);

								// A row marked cached but whose file is gone, or whose check is
								// gated off, is unmarked. Example: a deleted file gives
								// setItemCached false and needUpdate true.
								if (cacheItem.available) {
									if (!(isWiFi && activity.isCachedFileAvailable(cacheItem.path))) {
										activity.cacheService.setItemCached(itemUrl, false);
										needUpdate = true;
									} // if
								} // if
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isWiFi && activity.isCachedFileAvailable(cacheItem.path)) {
										activity.cacheService.setItemCached(itemUrl, true);
									} // if
									else {
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									} // else
									needUpdate = true;
								} // else if

								CacheItem.CacheState state = cacheItem.state;
								// Queued rows start downloading only when isOnline is true and the
								// item is downloadable and not a live stream.
								if (isOnline && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(audioItem.uri);
									} // if
								} // if
								else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!onCurrentPlaylist || !isCurrentItem)) {
									activity.cacheService.setItemStatus(itemUrl,
											CacheItem.CacheState.STOPPED);

									needUpdate = true;
								} // else if
							} // if

							// The service's current track is marked STREAMING, PLAYING or PAUSED
							// to match the service.
							if (onCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(itemUrl,
												CacheItem.CacheState.STREAMING);
									} // if
									else {
										activity.cacheService.setItemStatus(itemUrl,
												CacheItem.CacheState.PLAYING);
									} // else

									needUpdate = true;
								} // if
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(itemUrl,
											CacheItem.CacheState.PAUSED);

									needUpdate = true;
								} // else if
							} // if
						} // if
					} // for i
				} // if
				else {
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String itemUrl = audioItem.uri;

							if (activity.cacheService.isItemKnown(itemUrl)) {
								// Get the status
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);

								// A valid cached file skips the row through continue, so
								// needUpdate is set only when a state was actually changed.
								if (cacheItem.available) {
									if (isWiFi && activity.isCachedFileAvailable(cacheItem.path)) {
										continue;
									} // if

									activity.cacheService.setItemCached(itemUrl, false);
								} // if
								else {
									// Rows that are neither cached nor downloaded are skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									} // if

									if (isWiFi && activity.isCachedFileAvailable(cacheItem.path)) {
										activity.cacheService.setItemCached(itemUrl, true);
									} // if
									else {
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									} // else
								} // else

								needUpdate = true;
							} // if
						} // if
					} // for i
				} // else
			} // if
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			} // else if

			return needUpdate;
		} // doInBackground(Object[] params)

		@Override
		protected final void onCancelled() {
		} // onCancelled()

		@Override
		protected final void onPostExecute(Object arg) {
			// The background result is a Boolean; rows are redrawn only when something changed and
			// the task was not cancelled.
			Boolean needRefresh = (Boolean) arg;

			if (!isCancelled() && needRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapterInstance = activity.recyclerView
						.getAdapter();
				if (adapterInstance != null)
					adapterInstance.notifyDataSetChanged();
			} // if
		} // onPostExecute(Object arg)
	} // CacheSyncTask class
}
