/*
 * Shows one audio playlist as a list of rows with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar and a context menu for each track, and drives playback by binding to
 * AudioService and sending it action intents. The list is either built at once from string-array
 * resources or, when it is expandable, loaded, expanded and saved by Audio600649_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. Player changes arrive
 * the same way through AudioServiceReceiver, and refreshPlaybackUi rebuilds the controls from the
 * bound service. AudioCacheService is bound for downloads, and CacheSyncTask brings its per-track
 * state in line with files on disk and with the player. Services are bound and receivers
 * registered in onStart and released in onStop. Shuffle and repeat modes are stored in a shared
 * preferences file and take priority over the modes held by the list.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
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
 * The activity is the listener for its own control buttons and for the adapter's row taps and row
 * context menus, so every user action on the screen ends up in a method of this class.
 */
public class Audio600649 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener
{

	/**
	 * A max age of zero, passed to loadPlaylistIfStale by onCreate in place of PLAYLIST_MAX_AGE
	 * when a track info dialog was open or its info was being fetched before the activity was
	 * recreated.
	 */
	private static final long PLAYLIST_FORCE_LOAD = 0;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, one day; the product is computed in int and
	 * fits well below the int limit of 2,147,483,647 before it widens to long.
	 */
	private static final long PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24;

	/**
	 * Ids for the old showDialog API: showDialog(DIALOG_GET_TRACK_INFO) puts up a progress dialog
	 * whose prepare step starts the metadata fetch, and showTrackInfo later removes it and shows
	 * DIALOG_TRACK_INFO with the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsThenApply;
	 * onActivityResult matches on it to resume the pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. onCreateTrackContextMenu puts one of these in the group slot and the
	 * track index in the item-id slot, and onContextItemSelected switches on the group, so each
	 * value must stay unique among these constants.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_TRACK_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD_TRACK = 12;
	private static final int MENU_DOWNLOAD_CANCEL = 13;
	private static final int MENU_PLAY_TRACK = 14;
	private static final int MENU_PLAY_TRACK_AS_VIDEO = 15;
	private static final int MENU_PAUSE_TRACK = 16;
	private static final int MENU_STOP_TRACK = 17;
	private static final int MENU_REWIND_TRACK = 18;
	private static final int MENU_DELETE_FILE = 19;

	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it with the
	 * "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int toolbarColor;

	/**
	 * Index passed to TrackLabels.getLabel for the fallback share text; -1 until onCreate fills in
	 * TrackLabels.getDefaultIndex.
	 */
	int labelIndex = -1;

	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Holds a ringtone, notification or alarm request across the permission prompt or the settings
	 * screen, together with pendingTrackIndex. Both are -1 when nothing is pending, and every exit
	 * path of the permission flow sets them back to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * These three codes double as the runtime-permission request codes, so
	 * onRequestPermissionsResult maps the code straight back to a RingtoneManager type.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION = 2;
	private static final int PERMISSION_SET_ALARM = 3;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The list on screen. When the bound service already holds the same playlist, this field is
	 * replaced by the service's instance so both share one current index and state.
	 */
	private Playlist playlist;

	/**
	 * One toast is reused, so quick taps on shuffle or repeat replace its text instead of queueing
	 * a toast per tap.
	 */
	private Toast statusToast = null;

	private TextView titleText;
	private TextView elapsedText;
	private TextView totalText;
	/**
	 * Last text passed to setTitleText, kept even when no title view exists; it is saved across
	 * recreation and compared with R.string.no_track to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set only when the options menu keeps the refresh item; while it is null, showRefreshAction
	 * cannot expand it and records the request in progressActive instead.
	 */
	private MenuItem refreshMenuItem;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Default ARGB colours until applyToolbarColors replaces both; accentColor marks active
	 * controls and mutedColor the inactive shuffle and repeat states.
	 */
	private int accentColor = 0xdfffffff;
	private int mutedColor  = 0xdfffffff;
	/**
	 * True when the refresh spinner was asked for before the menu item existed;
	 * onCreateOptionsMenu expands the item when it sees this, and the value is saved across
	 * recreation.
	 */
	private boolean progressActive;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable lists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resources must go through the playlist manager rather than being built
	 * in place; onRestart and onStop act only on expandable lists.
	 */
	private boolean playlistExpandable;
	/**
	 * serviceBound and cacheBound track live connections; bindRequested covers the gap between
	 * bindService and onServiceConnected so onStart does not bind the player twice.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean bindRequested = false;
	/**
	 * True while the track info dialog is up. It is saved across recreation, and when restored it
	 * makes onCreate reload the playlist with a max age of zero.
	 */
	boolean showingTrackInfo;
	/**
	 * Flipped on each blink tick to alternate the elapsed-time text between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Compared with a live item's source in isDifferentFromLast; an equal source skips the HTTP
	 * fetch. It is carried across recreation in the saved state.
	 */
	volatile String lastTrackHtml;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so runnables posted here run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	// Blinks the elapsed time while playback is paused.
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable()
	{
		// Each tick flips visibility once, so one full on-and-off cycle of the elapsed time takes
		// two ticks.
		@Override
		public void run()
		{
			// elapsedText stays null until setElapsedTimeText first looks it up, so an early tick
			// does nothing.
			if (elapsedText != null) {
				elapsedText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used by whichever
	 * comes first with both a playlist and a service: onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;
	/**
	 * At most one sync runs at a time: refreshPlaylistView cancels the previous task before
	 * starting another, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Connection to AudioService. On connect it adopts or seeds the service's playlist, plays any
	 * pending auto-play track and syncs the mode icons.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; audioService can still end up null,
			// which the checks below guard against.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Refresh first so the seek bar, times and title reflect the service before the
			// playlist handoff below.
			refreshPlaybackUi();

			// Resumes the blinking elapsed time when the service is paused on this list, matching
			// what the Paused broadcast would have done.
			if (audioService != null  &&
					isCurrentPlaylistPlaying() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// If the service holds a non-empty playlist that isSamePlaylist matches, the service's
			// instance is adopted and pushed to the adapter. A non-empty service list for some
			// other playlist is left alone, and an empty or missing one is replaced by this
			// activity's list.
			if (playlist != null  &&  audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null  &&  servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Start offset and auto-start are reset in both branches, before any play
						// intent is sent.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

				// A track index from the launching intent is played once; the marker is cleared
				// afterwards.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
				}
			}

			// The icons are set after connecting because getShuffleMode and getRepeatMode can fall
			// back to the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. It sets up the cache file and starts a sync, since
	 * CacheSyncTask does nothing while audioCacheService is null.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Points the service at the shared cache file, then calls mergeAndDelete with this
			// activity's own cache file name; the order matters because the merge target must
			// already be set.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio600649_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
		}
	};

	/**
	 * Moves the seek bar and elapsed time once per second. It reposts itself only while the
	 * service reports playing, so pausing or stopping ends the loop, as does onStop setting
	 * seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();

				// A position of -1 means the service has none, so the elapsed text shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setElapsedTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setElapsedTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};


	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO and refilled by onPrepareDialog each time
	 * the dialog is shown.
	 */
	private View trackInfoView;

	/**
	 * The trackInfo fields feed DIALOG_TRACK_INFO and are written to the saved state, so an open
	 * dialog is rebuilt with the same text and scroll offset after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null from the menu choice until showTrackInfo or a
	 * cancel clears it, and saved as a Parcelable so onCreate knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	AsyncMetadataLoader trackInfoTask;

	/**
	 * Names of the parent activities, read from the R.array.activity_000_classes resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Delegates to the shared ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Builds the share or "listening to" text. For example, name "Talk", artist "Ann" and album
	 * "Live" give "Talk (Ann, Live)"; a name with no details gives "Talk". With no name, the
	 * source is used on its own. A result that is not empty passes through R.string.listening_to; an
	 * empty one is returned as it is.
	 */
	private String formatTrackLabel(AudioItem item)
	{
		String listeningTo = "";
		if (item != null  &&
				item.title != null  &&  item.title.length() > 0) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasArtist = artist != null  &&  artist.length() > 0;
			boolean hasAlbum = album != null  &&  album.length() > 0;
			boolean hasYear = year != null  &&  year.length() > 0;

			// Further cases: title "Talk" with only album "Live" and year "2001" gives "Talk
			// (Live, 2001)"; with only the year it gives "Talk (2001)".
			if (hasArtist  ||  hasAlbum  ||  hasYear) {
				listeningTo = title + " (";
				if (hasArtist) {
					listeningTo += artist;
					if (hasAlbum)
						listeningTo += ", " + album;
					if (hasYear)
						listeningTo += ", " + year;
				} else {
					if (hasAlbum) {
						listeningTo += album;
						if (hasYear)
							listeningTo += ", " + year;
					} else if (hasYear) {
						listeningTo += year;
					}
				}
				listeningTo += ")";
			} else {
				listeningTo = title;
			}

			// For a shareable item the source is appended after a space, so "Talk" with source u
			// becomes "Talk u" before the listening_to format is applied.
			if (item.isShareable())
				listeningTo = (listeningTo.length() > 0 ? listeningTo + " " : listeningTo) + item.uri;
		} else if (item != null  &&  item.uri != null  &&  item.uri.length() > 0) {
			// With no title the source alone is used, and isShareable is not consulted on this
			// path.
			listeningTo = item.uri;
		}

		// Returning "" rather than a formatted empty string lets callers detect the case and
		// substitute the TrackLabels fallback.
		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
	}

	/**
	 * Runs a set-as request once storage write permission is granted. The request and track are
	 * recorded first so that the rationale dialog or onRequestPermissionsResult can finish the job
	 * later; with permission already granted the request runs at once.
	 */
	private void applyAfterStoragePermission(int requestCode, int itemIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = itemIndex;

		final int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// With permission granted, the request code selects the RingtoneManager type; any other
		// code runs nothing but still clears the pending state.
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case PERMISSION_SET_RINGTONE:
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIFICATION:
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM:
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		} else {
			// The system asks for a rationale only after an earlier denial; the confirm dialog
			// explains the need and requests permission on OK, while Cancel or dismissal drops the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field, which still holds requestCode, as the permission
								// request code so the result comes back under the same
								// PERMISSION_SET_* value.
								ActivityCompat.requestPermissions(Audio600649.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No rationale needed: ask directly, with the PERMISSION_SET_* value as the
				// request code.
				ActivityCompat.requestPermissions(Audio600649.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
	}

	/**
	 * Starts the playlist manager service with a LOAD action, the JSON file name and maxAge in
	 * milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that
	 * follow, and on NOT_LOADED it expands the playlist instead.
	 */
	private void loadPlaylistIfStale(long maxAge)
	{
		Intent intent = new Intent(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600649.PlaylistManager.action.LOAD",
				null, this, Audio600649_PlaylistManager.class);

		intent.putExtra(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME",
				"Audio600649_playlist.json");

		intent.putExtra(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(intent);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Handles the return from the system write-settings screen. If writing is now allowed, the
	 * pending request goes on to the storage permission step; otherwise it is dropped. Every
	 * result still reaches the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent data)
	{
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// Below Android M canWriteSettings is always true, so this screen is only ever
				// opened on M and later.
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 &&
							pendingTrackIndex != -1) {
						applyAfterStoragePermission(pendingPermissionRequest,
								pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int viewId = view.getId();

			// Play hands this list to the service and starts it at the list's current index, or at
			// 0 when there is no list; it does nothing until the service is bound.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(
							audioService.getPlayAction(),
							null, this,
							audioService.getClass());

					int position = playlist != null ? playlist.getCurrentIndex() : 0;

					playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);

					startService(playIntent);

				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this list, prev and next go to the service. Otherwise
				// only this list's cursor moves and the rows are redrawn, with no playback
				// started.
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(
							audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles between two modes, and setShuffleMode shows the
				// matching toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any
				// other mode is left unchanged.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
				}
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem = null;

		// The item id is the track index and the group id is the action, as set in
		// onCreateTrackContextMenu. An id of -1 is not a track, so it goes to the superclass.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		// Set when a rewind changed the current or cached state of a row, so the list is redrawn.
		boolean storeIndex = false;
		int id = item.getGroupId();
		Intent playIntent = null;

		switch (id) {
			// The three set-as actions need write-settings access first on Android M and later,
			// then storage permission; both steps carry the same request code and track index.
			case MENU_RINGTONE:
				if (canWriteSettings())
					applyAfterStoragePermission(PERMISSION_SET_RINGTONE, index);
				else
					requestWriteSettingsThenApply(PERMISSION_SET_RINGTONE, index);
				break;
			case MENU_NOTIFICATION:
				if (canWriteSettings())
					applyAfterStoragePermission(PERMISSION_SET_NOTIFICATION, index);
				else
					requestWriteSettingsThenApply(PERMISSION_SET_NOTIFICATION, index);
				break;
			case MENU_ALARM:
				if (canWriteSettings())
					applyAfterStoragePermission(PERMISSION_SET_ALARM, index);
				else
					requestWriteSettingsThenApply(PERMISSION_SET_ALARM, index);
				break;
			// Share builds the text with formatTrackLabel; an empty result falls back to the
			// TrackLabels label, and no share intent is sent when the item or playlist is missing.
			case MENU_SHARE:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String listeningTo = formatTrackLabel(audioItem);
						if (listeningTo.length() == 0)
							listeningTo = getString(R.string.listening_to, TrackLabels.getLabel(this, labelIndex));

						playIntent = new Intent(Intent.ACTION_SEND);
						playIntent.setType("text/plain");
						playIntent.putExtra("android.intent.extra.TEXT", listeningTo);
					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (playIntent != null)
					startActivity(playIntent);
				break;
			// Only stores the item and shows the progress dialog; onPrepareDialog for
			// DIALOG_GET_TRACK_INFO starts the actual fetch.
			case MENU_TRACK_INFO:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			// Both play entries go through playTrackAt, so playing as video takes the same path as
			// plain play.
			case MENU_PLAY_TRACK:
			case MENU_PLAY_TRACK_AS_VIDEO:
				playTrackAt(index);
				break;
			case MENU_PAUSE_TRACK:
				// Pause, stop and rewind act only when this row is the current track of the list
				// the service holds; on any other row they do nothing.
				if (audioService != null  &&
						playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrent  &&  playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playIntent);
					}
				}
				break;
			case MENU_STOP_TRACK:
				if (audioService != null  &&
						playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrent  &&  playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(playIntent);
					}
				}
				break;
			case MENU_REWIND_TRACK:
				if (audioService != null  &&
						playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrent  &&  playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						// Rewinding the current track seeks to 0 and also sets the cached size to
						// 0; on a row that is not current, only the cached size is reset.
						audioService.seekTo(0);

						if (audioCacheService != null) {
							String itemUri = playlist.getItemUri(index);
							audioCacheService.setItemSize(itemUri, 0);
						}

						storeIndex = true;
					} else if (audioCacheService != null) {
						String itemUri = playlist.getItemUri(index);
						audioCacheService.setItemSize(itemUri, 0);

						storeIndex = true;
					}

					if (storeIndex) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Download-and-play builds a PLAY intent for AudioService with the track index, player
			// type, playlist id, manager prefix and title, plus a second PendingIntent that
			// reloads the JSON playlist. Both are wrapped as PendingIntents and handed to the
			// cache so playback can start once the download finishes.
			case MENU_DOWNLOAD_TRACK_AND_PLAY:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null  &&  audioItem.isDownloadable()  &&
							!audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from next. With flags 0,
						// Android returns an existing PendingIntent when both the intent and the
						// request code match, and that would keep the earlier download's extras.
						int autoplayCode = PendingIntentIds.next();

						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;

						Intent startIntent = new Intent(
								"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.audio.action.PLAY",
								null, this, AudioService.class);
						startIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", index);
						startIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							startIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_ID", currentPlaylist.id);
						startIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_MANAGER_PREFIX",
								Audio600649_PlaylistManager.getActionPrefix());
						if (trackTitle != null  &&  !trackTitle.isEmpty())
							startIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TITLE", trackTitle);

						Intent loadIntent = Audio600649_PlaylistManager.newLoadIntent(this,
								"Audio600649_playlist.json");

						// The reload PendingIntent takes its own code from PendingIntentIds.next()
						// for the same reason as the autoplay one.
						PendingIntent loadAfterIntent = PendingIntent.getService(this,
								PendingIntentIds.next(), loadIntent, 0);
						startIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_LOAD_INTENT", loadAfterIntent);

						PendingIntent autoplayIntent = PendingIntent.getService(this,
								autoplayCode, startIntent, 0);
						// A null PendingIntent is treated as failure and reported with a toast.
						if (autoplayIntent != null) {
							// With the cache bound, the call is direct; otherwise the cache
							// service is started with an intent carrying the same source, autoplay
							// flag and PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri,
										false,
										true,
										autoplayIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.example.healthqa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.example.healthqa.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.example.healthqa.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.example.healthqa.extra.AUTOPLAY_INTENT", autoplayIntent);

								startService(downloadIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download uses the same checks: a downloadable item that is not a live stream,
			// through the bound service or a start intent with autoplay false.
			case MENU_DOWNLOAD_TRACK:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null  &&  audioItem.isDownloadable()  &&
							!audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent(
									"com.example.healthqa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.example.healthqa.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.example.healthqa.extra.AUTOPLAY", false);

							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancel works only through the bound cache service; unlike download and delete it has
			// no intent fallback.
			case MENU_DOWNLOAD_CANCEL:
				if (playlist != null  &&
						audioCacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			// Delete goes through the bound cache service when present, otherwise through a DELETE
			// start intent for the item's source.
			case MENU_DELETE_FILE:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.example.healthqa.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.example.healthqa.extra.FROM_URI", audioItem.uri);

							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports the selection as consumed, even when its checks left nothing
		// to do.
		return true;
	}


	/**
	 * Builds the controls, restores saved state, reads any auto-play track, then either starts
	 * loading through the playlist manager or builds the list at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio600649_activity_title);

		// setInflatedId(View.NO_ID) keeps the ids set in the music_controls layout, so play, pause
		// and the other controls can be found by id afterwards.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);

			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if still null and get this activity as their click listener;
		// any missing button is skipped.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// The recycler view is required by the layout; the list code below dereferences it without
		// a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelIndex == -1)
			labelIndex = TrackLabels.getDefaultIndex(this);

		boolean wasShowingTrackInfo = false;

		// Restores the track info dialog state, status text and refresh flags from the saved
		// state.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
			lastTrackHtml = savedInstanceState.getString("LastBad7Html");

			// A fetch that was still running when the state was saved also counts as showing info,
			// which forces a fresh playlist load below.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				wasShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			wasShowingTrackInfo = false;
		}

		Intent intent = getIntent();
		// AutoPlayTrack is read only on first creation, so a rotation does not start the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// When the manager is not already loading, an expandable list is loaded with a max age,
		// and any other list is built at once from four string arrays with the saved modes.
		if (!Audio600649_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio600649_track_types,
				R.array.Audio600649_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// For example, a fresh launch passes PLAYLIST_MAX_AGE (one day), while a
				// recreation with the info dialog open or loading passes PLAYLIST_FORCE_LOAD
				// (zero).
				loadPlaylistIfStale(!showingTrackInfo && !wasShowingTrackInfo ? PLAYLIST_MAX_AGE : PLAYLIST_FORCE_LOAD);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.title = "Audio600649/playlist_6";
				expander = expander.fromResources(this,
						R.array.Audio600649_track_files,
						R.array.Audio600649_track_titles,
						R.array.Audio600649_track_descriptions,
						R.array.Audio600649_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();

				// The list id is this class's name; expandPlaylist sets the same id on the list it
				// builds.
				expander.id = getClass().getName();

				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already under way: the expandable flag is recomputed only on a fresh
			// start, since a recreation restores it, and the spinner is shown if the manager is
			// expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio600649_track_types,
					R.array.Audio600649_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio600649_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBanner.load(this, adLayout);

		// -1 makes applyToolbarColors take the accent from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);

				// The view is kept in a field because onPrepareDialog fills it in place each time
				// the dialog is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Both OK and cancel clear showingTrackInfo, so a later
								// onSaveInstanceState no longer records the dialog as open.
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
			case DIALOG_GET_TRACK_INFO:
				// Indeterminate progress shown while metadata is fetched; onPrepareDialog starts
				// the fetch.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling stops the fetch, forgets the item, and removes the dialog so
						// the next showDialog builds it afresh and its prepare step runs again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Inflates the list menu with share as an always-visible action, and keeps or removes the
	 * refresh item depending on needRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem menuItem = menu.findItem(R.id.share);
		if (menuItem != null) {
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setIcon(R.drawable.ic_share_black_24dp);
		}

		// A refresh asked for before the menu existed left progressActive set, so the spinner is
		// expanded now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running metadata fetch and drops the item and service references; unbinding is
	 * left to onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnValue = true;

		switch (item.getItemId()) {
			// This item only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Refresh saves the scroll position first, then asks the manager to expand the list
			// again.
			case R.id.refresh:
				saveListScroll();
				expandPlaylist();
				break;

			// Without a playlist the repeat items return false, so the superclass also gets the
			// item.
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					returnValue = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					returnValue = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					returnValue = false;
				break;

			// Share prefers the service's now-playing text when it is prepared, unless that text
			// is the no_track placeholder, and appends the source of a shareable current item.
			// Without a prepared service it formats the list's current item; an empty text falls
			// back to the TrackLabels label.
			case R.id.share:
				String listeningTo = "";
				String title;
				AudioItem currentAudioItem = null;

				if (audioService != null  &&  audioService.isPrepared()) {
					title = audioService.getNowPlayingText();
					if (title != null  &&  title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, title);
					}

					currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null  &&  currentAudioItem.isShareable()) {
						if (listeningTo.length() > 0)
							listeningTo += " ";
						listeningTo += currentAudioItem.uri;
					}
				} else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
					listeningTo = formatTrackLabel(playlist.getCurrentItem());
				}

				if (listeningTo.length() == 0)
					listeningTo = getString(R.string.listening_to, TrackLabels.getLabel(this, labelIndex));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", listeningTo);

				startActivity(intent);
				break;

			// The shuffle items set the mode but still return false, so the superclass sees them
			// too.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				returnValue = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				returnValue = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			default:
				returnValue = false;
				break;
		}

		// A true result short-circuits, so the superclass is called only for items not consumed
		// here.
		return returnValue || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving the scroll position in onPause means it is stored before the activity can be
		// stopped or killed.
		saveListScroll();
	}

	/**
	 * Fills the track info dialog from the saved fields, or starts the metadata fetch for the
	 * progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case DIALOG_TRACK_INFO:
				// Each of the five sections follows the same rule: a null or empty value hides its
				// heading, divider line and text; otherwise all three are shown.
				if (showingTrackInfo  &&
						trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText(trackInfoTitle != null  &&  trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new description text has
							// been laid out; scrolling earlier would be limited by the old content
							// height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GET_TRACK_INFO:
				// Chooses a metadata source for the item. Live items are fetched over HTTP only
				// when their source differs from lastTrackHtml; otherwise they are shown with an
				// empty result. Local items are read from the app's assets, and all other items
				// through HttpMetadataTask. Every path closes the progress dialog.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isDifferentFromLast(item.uri)) {
							trackInfoItem = item;
							Audio600649FetchCallback callback = new Audio600649FetchCallback(this, item);

							PlaylistFetcher fetcher = new PlaylistFetcher(callback);
							trackInfoTask = fetcher;
							fetcher.execute(item.uri);
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						trackInfoItem = item;
						Audio600649InfoCallback callback = new Audio600649InfoCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							trackInfoTask = assetTask;
							try {
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed, so folder "a" and
								// source "b.mp3" open the asset "a/b.mp3".
								if (folder != null  && !""
										.equals(folder))
									filename = folder + "/" + filename;

								// openFd throws IOException when the asset cannot be opened as a
								// file descriptor, for example when it is missing.
								assetTask.execute(getAssets()
										.openFd(filename));
							} catch (IOException exc) {
								// On failure the fetch state is cleared and the info dialog is
								// shown from a posted runnable rather than from inside this
								// prepare callback.
								exc.printStackTrace();

								trackInfoTask = null;
								trackInfoItem = null;
								if (mainHandler != null)
									mainHandler.post(new Audio600649ShowInfoRunnable(this, item));
							}
						} else {
							// Any other item is looked up over HTTP from its source.
							HttpMetadataTask httpTask = new HttpMetadataTask(callback);
							trackInfoTask = httpTask;
							httpTask.execute(item.uri);
						}
					}
				} else {
					// With no item to look up, the progress dialog is removed in a posted call
					// rather than from inside its own prepare callback, telling the user that
					// there is no info.
					if (mainHandler != null)
						mainHandler.post(new Audio600649ErrorRunnable(this));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the current modes before the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null  &&  item.getSubMenu() != null) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			MenuItem subItem = item.getSubMenu().findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (subItem != null)
				subItem.setChecked(true);
		}

		MenuItem item2 = menu.findItem(R.id.repeat_mode);
		if (item2 != null  &&  item2.getSubMenu() != null) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			int id;

			switch (repeatMode) {
				// Any unexpected repeat mode falls through to the OFF entry.
				default:
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
			}

			MenuItem subItem = item2.getSubMenu().findItem(id);
			if (subItem != null)
				subItem.setChecked(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the PERMISSION_SET_* values. On a grant, the saved track index is
	 * applied with the matching ringtone type; a denial does nothing more.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0  &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_SET_NOTIFICATION:
				if (grantResults.length > 0  &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_SET_ALARM:
				if (grantResults.length > 0  &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes handed to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable list, refreshes the ad and resyncs with the manager: a status of
	 * EXPANDED starts a new expansion, and SAVED reloads if the file is older than a day.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdBanner.refresh();

			PlaylistStatus status = Audio600649_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(PLAYLIST_MAX_AGE);
			}
		}
	}

	/**
	 * Writes the track info fields, refresh flags, expandable flag and status text so onCreate can
	 * rebuild the same screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		// The last compared source is kept so a live item is not fetched again just because of
		// recreation.
		outState.putString("LastBad7Html", lastTrackHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written and onCreate reads the default of 0.
		if (showingTrackInfo  &&  trackInfoView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers both local receivers, then refreshes the controls from
	 * whatever state is known.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// bindRequested blocks a second bind while the first connection is still pending.
		if (!serviceBound  &&
				!bindRequested) {
			bindRequested = true;

			// The bind intent carries the START action and player type 0, matching the play
			// intents sent elsewhere.
			Intent playIntent = new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.audio.action.START",
					null, this, AudioService.class);
			playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);

			bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's result, so a failed bind leaves it false and the next
		// onStart tries again.
		if (!cacheBound)
			cacheBound = bindService(new Intent("com.example.healthqa.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// The receivers are registered with LocalBroadcastManager, so they only get broadcasts
		// sent inside this app, and only when none is registered yet.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.STATE_CHANGED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.POSITION_CHANGED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600649.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600649.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list, stops the cache sync, unbinds both services, unregisters both
	 * receivers and forgets cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Skipped while the manager reports it is already saving, so two saves are not queued.
		if (playlistExpandable  &&
				!Audio600649_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when only a bind was requested, because bindService registered the
		// connection at that point.
		if (serviceBound  ||  bindRequested) {
			unbindService(playerServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these views makes the next refresh look them up again; a null seekBar also
		// stops progressUpdater from rescheduling.
		titleText = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A primary colour of -1 means none was supplied, so the music controls keep their background;
	 * the dark colour is passed on either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
	{
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(primaryDarkColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// -1 means: take the colour from the toolbar theme.
	private void applyToolbarColors(int primaryColor)
	{
		// -1 takes the accent from the toolbar theme's text colour, and if the theme attribute is
		// missing the previous accent is kept.
		if (primaryColor == -1) {
			int themeResource = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeResource != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
					themeResource));
			}
		} else {
			accentColor = primaryColor;
		}
		// mutedColor defaults to the accent and is replaced by the theme's secondary colour
		// derived from the accent when the theme exists.
		mutedColor = accentColor;

		int themeResource = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeResource != 0) {
			mutedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,
					themeResource), accentColor);
		}

		// Play, pause, previous, next, the title and both times use the accent; shuffle and repeat
		// start muted until their update methods recolour them.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}


	/**
	 * Records the pending request, then asks the user to allow writing settings; OK opens the
	 * system screen for this package with REQUEST_WRITE_SETTINGS so onActivityResult can resume,
	 * and Cancel or dismissal drops the request.
	 */
	private void requestWriteSettingsThenApply(final int requestCode, final int itemIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI opens the write-settings page for this app rather than
						// the list of all apps.
						intent.setData(Uri.parse("package:com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Builds and shows an OK/Cancel dialog. The same listener serves both buttons and tells them
	 * apart by the which argument; back or an outside tap goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog;
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
			dialog = builder.create();
			dialog.show();
	}

	/**
	 * Clears the fetch state at once, then does the UI work in a runnable posted to the main
	 * handler, so it may be called from any thread.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run()
				{

					removeDialog(DIALOG_GET_TRACK_INFO);

					// An empty or null result shows only the item title and leaves the shoutcast
					// section empty, which hides it.
					if (result == null || result == DownloadResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSep = System.getProperty("line.separator");
						// A song title from the result goes below the item title after a blank
						// line; an empty song title leaves the item title alone.
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep +
									lineSep +
									result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// The stream section is five lines: online when status is non-zero and
						// offline otherwise, then current and unique listeners, peak listeners,
						// maximum listeners and bitrate.
						trackInfoShoutcast = getString(result.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + lineSep +
								getString(R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners) + lineSep +
								getString(R.string.metadata_peak_listeners,
										result.peakListeners) + lineSep +
								getString(R.string.metadata_max_listeners,
										result.maxListeners) + lineSep +
								getString(R.string.metadata_bitrate,
										result.bitrate);

					}

					// Artist, album and year are blanked on this path, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new result always opens scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Updates both this list and the player's list. The player's list is shuffled only when it
	 * is not this very list. The mode is then committed synchronously under PLAYLIST_MODE,
	 * the key getSavedShuffleMode reads.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			// Each switch to SHUFFLE reshuffles this list; switching back to SEQUENTIAL only
			// changes the mode field.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds this very list, it was just shuffled above, so it is not
				// shuffled a second time.
				boolean samePlaylist = playlist != null && currentPlaylist.isIdenticalTo(playlist);
				if (!samePlaylist)
					currentPlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// commit writes synchronously, so a getShuffleMode call that follows at once reads the new
		// value.
		SharedPreferences sharedPref = getPlayerPrefs();
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toast != null  &&  toast.length() > 0)
			showStatusToast(toast);
	}

	/**
	 * SEQUENTIAL, and any other mode, resets the shuffle drawable and mutes it; SHUFFLE keeps the
	 * drawable and only takes the accent colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		int shuffleColor;
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null) {
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = mutedColor;
					break;
				case SHUFFLE:
					shuffleColor = accentColor;
					break;
			}

			shuffleIcon.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and to this list, updates the icon, commits the name under
	 * REPEAT_MODE, and shows the toast if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences sharedPref = getPlayerPrefs();
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null  &&  toast.length() > 0)
			showStatusToast(toast);
	}

	/**
	 * Picks the repeat drawable and colour for the mode; the colour filter applied after the
	 * switch decides the final tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		int repeatColor;
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {

			switch (repeatMode) {
				default:
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = mutedColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatColor = accentColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this,
								R.attr.colorPrimary));
						repeatColor = accentColor;
					break;
			}

			repeatIcon.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * A null source gives false, so a live item without a source shows an empty result instead of
	 * fetching.
	 */
	private boolean isDifferentFromLast(String url)
	{
		return url != null && !url.equals(lastTrackHtml);
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the caller reports playing and the
	 * service holds this list.
	 */
	private void updatePlayPauseButtons(boolean controllerState)
	{
		boolean current = controllerState && isCurrentPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (current)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (current)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignores null or empty text; the single toast is created once and reused.
	 */
	private void showStatusToast(String text)
	{
		if (text != null &&
				text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, an item that is not a
	 * live stream, and a phone radio for the ringtone type, then starts SetRingtoneService with
	 * the item, the folder and the type.
	 */
	private void startSetRingtoneService(int index, int ringtoneType)
	{
		String error = null;
		// messageShown stops the final check from showing a second toast for errors already shown.
		boolean messageShown = false;

		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// A device without a phone radio cannot set a ringtone, but notification
						// and alarm sounds are still allowed.
						if (!hasTelephony() &&
								ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							error = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, error, Toast.LENGTH_LONG).show();
							messageShown = true;
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					} else {
						error = getString(R.string.unable_to_set_live_stream,
								getSetAsLabel(ringtoneType));
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						messageShown = true;
					}
				} else {
					error = getString(R.string.error_could_not_get_selected_item);
				}
			} else {
				error = getString(R.string.error_no_playlist);
			}

		} else {
			error = getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType));
		}

		if (error != null &&
				!messageShown)
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its label; the callers here pass only the three types handled
	 * below.
	 */
	private String getSetAsLabel(int ringtoneType)
	{
		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			// Any other type is a programming error and throws rather than returning a label.
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(resId);
	}

	// Hands a freshly loaded playlist to the player, keeping the current track where possible.
	private void inlineSetLoaded(Playlist loadedPlaylist)
	{
		// Runs only with a bound service and a loaded list; the loaded list always ends up as the
		// service's list.
		if (audioService != null  &&  loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// prepareComparison is called before the isIdenticalTo and isSamePlaylist checks
				// below.
				Playlist.prepareComparison();
				// If the service holds exactly this activity's list, no index repair is needed. If
				// the service is on a different playlist, it is left untouched and the method
				// returns.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;

					// The service's index is trusted only if the item there still matches the
					// service's current item; otherwise the item is searched for in the loaded
					// list, first as an item and then by source. For example, a track at index 3
					// that moved to 5 gives index 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1  ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1)
								index = loadedPlaylist.indexOf(currentItem.uri);
						} else {
							index = -1;
						}
					}

					// An index that is -1 or otherwise out of range leaves the loaded list's own
					// current index.
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				// Copies the service's playback state so rows in the loaded list show it.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces this one and is
	 * handed to the player; not-loaded starts an expansion; an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: true when the service has no list or holds
				// the old one, and then the new list goes to the service as well.
				boolean samePlaylist = audioService != null  &&
						(audioService.getPlaylist() == null  ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before replacement, so the stored preferences override whatever
				// the loaded list holds.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio600649_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					inlineSetLoaded(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A loaded list is saved back through the manager; the expanded path below
					// does not save, because its EXPAND intent already asked for a save.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// As on connect, the blink resumes when the service is paused on this list.
					if (audioService != null  &&
							isCurrentPlaylistPlaying() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the list is built by expansion instead.
				expandPlaylist();
			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null  &&
						(audioService.getPlaylist() == null  ||
							audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio600649_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					inlineSetLoaded(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden after an expansion even when no list came back.
				hideRefreshAction();
			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600649.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING hides the spinner; other statuses leave the screen as
					// it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null  &&
				playlist != null  &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Applies player broadcasts to the controls, but only while the service holds this activity's
	 * list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this screen does not show a
			// different list's progress.
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.STATE");

				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Playing does a full refresh, shows pause and stops the blink; Paused shows
					// play and starts the blink.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetStatusBlink();

						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					// Preparing shows the new now-playing title and resets progress to 0 before
					// playback begins.
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						resetStatusBlink();

						if (seekBar != null)
							seekBar.setProgress(0);

						setElapsedTimeText("0:00");

						break;
					// Stopped zeroes the seek bar and elapsed time, and clears the title unless it
					// is the no_track placeholder.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setElapsedTimeText("0:00");
						updatePlayPauseButtons(false);
						resetStatusBlink();
						if (statusText != null  &&
								!statusText.equals(getString(R.string.no_track)))
							setTitleText("");

						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setElapsedTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; while stopped, any real title is
				// replaced with empty text unless the status already shows the placeholder.
				if (nowPlayingText == null  ||
						nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null  &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null  &&
							!statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}

				setTitleText(nowPlayingText);
			} else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.ERROR".equals(action)) {
				// Errors replace the title; a broadcast without a message is ignored.
				String errorMessage = intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTitleText(errorMessage);
			}
		}
	}

	/**
	 * statusText is always updated even when no title view is found, so the text survives for the
	 * saved state and later comparisons.
	 */
	private void setTitleText(String text)
	{
		statusText = text;

		if (titleText == null)
			titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setText(text);
	}

	/**
	 * setElapsedTimeText and setTotalTimeText look their views up once and cache them; missing
	 * views are skipped.
	 */
	private void setElapsedTimeText(String text)
	{
		if (elapsedText == null)
			elapsedText = (TextView)findViewById(R.id.time_current);
		if (elapsedText != null)
			elapsedText.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalText == null)
			totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null)
			totalText.setText(text);
	}

	/**
	 * Asks the manager to rebuild the list from the four resource arrays and save it afterwards,
	 * showing the spinner until PLAYLIST_EXPANDED or an error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600649.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio600649_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.title = "Audio600649/playlist_6";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		expander.id = getClass().getName();

		// The manager's current list is set to an empty expander list with the same title, id and
		// modes before the service is started.
		Audio600649_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio600649_track_files);
		intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio600649_track_titles);
		intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio600649_track_descriptions);
		intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio600649_track_types);

		intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME",
				"Audio600649_playlist.json");
		intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Binds the current list to the adapter, restarts the cache sync for the new rows, restores
	 * the scroll position and handles any pending auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once, with this activity as both listeners; later calls only swap
		// in the new list.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this, this,
				playlist,
				R.layout.audio_list_row_audio600649));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}
		// The cache sync restarts because the rows it checks may have changed.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.execute();

		restoreListScroll();

		// Pending autoplay starts only if the player is stopped, or is paused on a different
		// list; a track already playing from this list is left alone. The track marker is cleared
		// even when nothing was played.
		if (playlist != null  &&
				audioService != null  &&
				autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() &&
							!samePlaylist))
				playTrackAt(autoPlayTrack);
			autoPlayTrack = -1;
		}
	}

	/**
	 * The mode preferences live in a named file, so every screen that opens the same name reads
	 * the same shuffle and repeat modes.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Sets the list's index, then plays only when the adapter has an item at that position and the
	 * service reference exists.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null  &&  audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX",
					position);

			startService(intent);

			// Clearing titleText lets refreshPlaybackUi write the new now-playing title instead of
			// keeping the old one.
			titleText = null;

			// If the connection dropped, the play intent is reused to bind again; otherwise the
			// controls are refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshPlaybackUi();
		}
	}

	/**
	 * The stored mode wins. getSavedRepeatMode returns OFF when nothing is stored, so the list and
	 * service fallbacks apply only when the preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			repeatMode = playlist != null ? playlist.repeatMode :
					(audioService != null ? audioService.getRepeatMode() :
							Playlist.RepeatMode.OFF);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			shuffleMode = playlist != null ? playlist.shuffleMode :
					(audioService != null ? audioService.getShuffleMode() :
							Playlist.ShuffleMode.SEQUENTIAL);
		}

		return shuffleMode;
	}

	/**
	 * Reads the mode name written by setRepeatMode; with nothing stored the default OFF is
	 * returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf needs an exact constant name, which holds because setRepeatMode stores
			// repeatMode.name().
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}

		return repeatMode;
	}

	/**
	 * Reads the name written by setShuffleMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}

		return shuffleMode;
	}

	/**
	 * Scrolls to the row stored by saveListScroll in this activity's own preferences, or to row 0
	 * if none is stored.
	 */
	private void restoreListScroll()
	{
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int index = pref.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (-1) stored as 0.
	 */
	private void saveListScroll()
	{
		if (layoutManager != null) {
			// Picking the first fully visible row means a partly hidden top row is not the one
			// restored.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Publishes this list as the manager's current list, then starts a SAVE to the same JSON file
	 * that the load uses.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600649.PlaylistManager.action.SAVE",
				null, this, Audio600649_PlaylistManager.class);

		intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME",
				"Audio600649_playlist.json");

		Audio600649_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Stops blinking and forces the elapsed time visible; it does nothing before elapsedText has
	 * been looked up.
	 */
	private void resetStatusBlink()
	{
		if (blinkTimer != null  &&  elapsedText != null) {
			blinkTimer.stop();
			elapsedText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio600649_activity_title);
	}

	/**
	 * Taps on a row with a negative index are ignored; others play that track.
	 */
	@Override
	public void onTrackSelected(int trackIndex)
	{
		if (trackIndex < 0)
			return;

		playTrackAt(trackIndex);
	}

	/**
	 * Builds the track menu with the action in the group slot and the track index in the id slot,
	 * the pair onContextItemSelected decodes.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null  &&
				playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);

				// The download and playback entries that act on this track
				CacheItem cacheItem = audioCacheService != null ?
						audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
				// isCurrentPlaylistPlaying requires a bound service, so the later audioService
				// calls guarded by isCurrent cannot see a null reference.
				boolean isCurrent = isCurrentPlaylistPlaying()  &&  playlist.isCurrentIndex(trackIndex);
				// A queued or downloading track offers only cancel; a track not yet cached that is
				// downloadable and not live offers download-and-play and download.
				if (cacheItem.state == CacheItem.CacheState.QUEUED  ||
						cacheItem.state == CacheItem.CacheState.DOWNLOADING)
					menu.add(MENU_DOWNLOAD_CANCEL, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				else if (!cacheItem.available  &&  item.isDownloadable()  &&  !item.type.isLiveStream()) {
					menu.add(MENU_DOWNLOAD_TRACK_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(MENU_DOWNLOAD_TRACK, trackIndex, 0, R.string.audio_context_menu_download);
				}
				// Pause replaces play only when this row is current and the service is playing.
				if (!isCurrent  ||  !audioService.isPlaying())
					menu.add(MENU_PLAY_TRACK, trackIndex, 0, R.string.audio_context_menu_play);
				else
					menu.add(MENU_PAUSE_TRACK, trackIndex, 0, R.string.audio_context_menu_pause);
				// Stop and back-to-start appear only for the current, prepared track, matching the
				// checks in onContextItemSelected.
				if (isCurrent  &&  audioService.isPrepared()) {
					menu.add(MENU_STOP_TRACK, trackIndex, 0, R.string.audio_context_menu_stop);
					menu.add(MENU_REWIND_TRACK, trackIndex, 0, R.string.audio_context_menu_back_to_start);
				}
				if (cacheItem.available)
					menu.add(MENU_DELETE_FILE, trackIndex, 0, R.string.audio_context_menu_delete_download);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry needs a phone radio; notification, alarm and share are always
			// offered for a valid row.
			if (hasTelephony())
				menu.add(MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			menu.add(MENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			menu.add(MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

			menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * True when the device reports a phone type; if no TelephonyManager is available it assumes
	 * yes.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		boolean showRingtones;

		if (tm != null)
			showRingtones = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		else
			showRingtones = true;

		return showRingtones;
	}

	/**
	 * Writing system settings needs the user's grant only from Android M onward; earlier versions
	 * return true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else {
			return true;
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item when it exists; otherwise sets progressActive so
	 * onCreateOptionsMenu expands it later. Example: before the menu is built this leaves
	 * progressActive true, and after it leaves it false.
	 */
	private void showRefreshAction()
	{
		boolean refreshNeeded = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);

			refreshNeeded = false;
		}

		progressActive = refreshNeeded;
	}

	/**
	 * Collapses the item if present and always clears the pending flag.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressActive = false;
	}

	/**
	 * Rebuilds the seek bar, times, title and buttons from the service when it holds this list;
	 * otherwise shows a disabled, zeroed player with the no_track title.
	 */
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null  &&
					isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				// Max, position and total time are read only once the service is prepared; before
				// that the bar just sits at 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no text is recorded, or
					// the text is the placeholder, so an error message already shown is not
					// overwritten.
					if (titleText == null  ||  statusText == null  ||
							statusText.equals(getString(R.string.no_track)))
						setTitleText(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setElapsedTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setElapsedTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

					// Starts the once-per-second progress loop while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}

				// The listener is set again on every refresh; a user drag seeks only if the
				// service still holds this list, but the elapsed text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser &&
								audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setElapsedTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setElapsedTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				resetStatusBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Outer activity reference used to reach the playlist and the services from the background
		 * thread.
		 */
		Audio600649 activity = Audio600649.this;

		/**
		 * Runs off the UI thread; it returns whether any cache state changed so onPostExecute
		 * knows to redraw.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Read once, since the UI thread may replace it while this runs
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null  &&
					activity.audioCacheService != null) {
				// A file counts as present only when storage is ready, so unready storage marks
				// cached tracks as missing.
				boolean cacheOnSdcard = ConnectionChecker.isStorageReady();
				boolean needWifi = ConnectionChecker.isDownloadAllowed();

				// With a player bound, the task checks files on disk and also sets play states
				// from the service; without one it only checks files.
				if (activity.audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on a different list, samePlaylist is false, so the
					// checks below treat no item as current whatever isSameAs returns.
					AudioItem currentItem = samePlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					// The loop stops early once the task is cancelled, for example by a newer
					// sync.
					for (int i = 0, count = playlist.size(); i < count  &&  !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String source = item.uri;

							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isItemKnown(source)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);

								// A cached item whose file is gone is marked not cached; an item
								// marked DOWNLOADED is marked cached if its file exists, or reset
								// to NONE if not.
								if (cacheItem.available) {
									boolean exists = cacheOnSdcard &&
											activity.audioCacheService != null &&
											cacheItem.path != null  &&
											cacheItem.path.length() > 0  &&
											(new File(cacheItem.path)).exists();
									if (!exists) {
										activity.audioCacheService.setItemCached(source, false);

										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = cacheOnSdcard &&
											activity.audioCacheService != null &&
											cacheItem.path != null  &&
											cacheItem.path.length() > 0  &&
											(new File(cacheItem.path)).exists();
									if (exists) {
										activity.audioCacheService.setItemCached(source, true);
									} else {
										activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// When isDownloadAllowed reports true, queued items that can be
								// cached and are not live are handed to downloadFile.
								if (needWifi  &&
										state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()  &&  !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING  ||
										state == CacheItem.CacheState.STREAMING)  &&
										(!samePlaylist  ||  !isCurrent)) {
									// A playing or streaming mark left on a track that is not the
									// service's current one becomes STOPPED.
									activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track takes STREAMING, PLAYING or PAUSED from the
							// service, whether or not the cache already knew the source.
							if (samePlaylist  &&  isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.PAUSED);

									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player, only file checks run, and items whose state did not change
					// skip the changed flag through continue.
					for (int i = 0, count = playlist.size(); i < count  &&  !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String source = item.uri;

							if (activity.audioCacheService.isItemKnown(source)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);

								boolean exists;
								if (cacheItem.available) {
									exists = cacheOnSdcard &&
											activity.audioCacheService != null &&
											cacheItem.path != null  &&
											cacheItem.path.length() > 0  &&
											(new File(cacheItem.path)).exists();
									if (!exists)
										activity.audioCacheService.setItemCached(source, false);
									else
										continue;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									exists = cacheOnSdcard &&
											activity.audioCacheService != null &&
											cacheItem.path != null  &&
											cacheItem.path.length() > 0  &&
											(new File(cacheItem.path)).exists();
									if (exists)
										activity.audioCacheService.setItemCached(source, true);
									else
										activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
								} else {
									continue;
								}

								changed = true;
							}
						}
					}
				}
			}

			// The result is boxed as Boolean and unboxed in onPostExecute.
			return changed;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			boolean changed = ((Boolean)result).booleanValue();

			// Rows are redrawn only when this sync changed something and was not cancelled.
			if (!isCancelled()  && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
