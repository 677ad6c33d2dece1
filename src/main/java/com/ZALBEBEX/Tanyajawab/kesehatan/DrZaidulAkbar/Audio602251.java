/*
 * Shows an audio playlist, binds to a playback service and a cache service, mirrors their state in
 * a seek bar, play and pause buttons and a track list, and turns user actions into service
 * intents. The playlist is either built from resource arrays in onCreate or loaded, expanded and
 * saved by a playlist manager service, which reports back through local broadcasts. Playback
 * changes return through AudioServiceReceiver and a one-second progress poll, and CacheSyncTask
 * reconciles each track's cache state after every list refresh. Services bind and receivers
 * register in onStart and are released in onStop, so audioService and cacheService may be null.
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
 * The activity is its own click listener for the control buttons and the adapter's listener for
 * track clicks and context menus, which is why refreshList passes this for each of those roles
 * when it builds the PlaylistAdapter.
 */
public class Audio602251 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Lower-cases the fixed word and appends the suffix, so the result is always "audio_event".
     */
    static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    private int toolbarColor;
    /**
     * Both colors start from the same constant and are replaced by applyThemeColors at the end of
     * onCreate, and again when onToolbarSwatchReady delivers a toolbar text color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * A Binding flag is set when bindService is requested and a Bound flag when the connection
     * arrives. onStart checks both, so a second bind is not requested while one is pending, and
     * onStop unbinds when either is set, because a pending bind must be released too.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu and their handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private AudioCacheService cacheService;
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Toast toast = null;

    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    private Playlist playlist;

    private AudioCacheApi cacheRecord;
    private LocalBroadcastManager broadcastManager;

    /**
     * Created with the activity, so it posts to the main thread. Metadata callbacks use it to
     * remove and show dialogs from whatever thread they complete on.
     */
    private final Handler handler = new Handler();

    // Toggles the current time while playback is paused
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {

        @Override
        public void run() {
            // The label is shown or hidden from the flag before the flag flips, so successive
            // ticks alternate. stopBlink forces the label back to VISIBLE, so a pause never leaves
            // it hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Binds the playback service. On connect it adopts or hands over the playlist, and it consumes
     * any pending auto-play request once the service exists.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its reference dereferenced. The reference
            // can yield null, which the null checks below tolerate, but serviceBound is set either
            // way.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar is refreshed before the playlist is reconciled, so the controls first
            // reflect whatever the service was already doing when the screen reattached.
            updateSeekBar();

            if (audioService != null && isCurrentPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // If the service already holds a non-empty playlist that matches this one, the screen
            // adopts the service's object so both share its current index and state. If the
            // service holds none or an empty one, this playlist is handed over without autostart.
            // A different non-empty playlist in the service is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist bindingPlaylist = audioService.getPlaylist();
                if ((bindingPlaylist != null) && (bindingPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(bindingPlaylist)) {
                        playlist = bindingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(bindingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launching intent wins over the generic pending flag.
                // Both are cleared after use so the track starts only once, e.g. autoPlayTrack 3
                // plays index 3 and then becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The mode indicators are refreshed after any playlist swap above, because
            // getShuffleMode and getRepeatMode can fall back to the playlist's fields.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service. On connect it points the service at its data file, passes the older
     * cache file to mergeAndDelete, and then starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCacheFile(CACHE_FILE);
            cacheService.mergeAndDelete(JSON_CACHE_FILE);
            // A fresh sync runs here because any pass started by refreshList before the cache
            // service connected saw a null cacheService and changed nothing.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio602251.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRecord = null;
        }
    };

    /**
     * Reacts to the playlist manager's broadcasts. A loaded or expanded playlist replaces this
     * screen's playlist, a failed load triggers an expansion from resources, and an expansion
     * error clears the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.example.healthqa.Audio602251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                boolean bind = false;
                // Whether the service should take the new playlist is decided before the field is
                // replaced. The service takes it only if it has no playlist or holds the one this
                // screen had, so playback of another screen's playlist is not hijacked.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    bind = true;
                }
                // The modes are read before the swap, because the getters fall back to the current
                // playlist's fields. They then overwrite the loaded playlist's stored modes, so
                // the user's current choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio602251_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // bindPlaylistToService carries the service's current index over to the new
                    // object when the service holds the same playlist. It hands the playlist to
                    // the service whenever the service exists, independently of the bind flag
                    // computed above.
                    bindPlaylistToService(playlist);
                    refreshList();
                    updateModeIndicators();
                    // After a load the playlist is written back with the current modes. The
                    // expanded branch below skips this because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (bind) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isCurrentPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.example.healthqa.Audio602251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                // When nothing could be loaded from the file, the playlist is rebuilt from the
                // resource arrays. The refresh indicator then stays up until an EXPANDED or ERROR
                // broadcast arrives.
                expandPlaylist();
            } else if ("com.example.healthqa.Audio602251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
                boolean bind = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    bind = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio602251_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    bindPlaylistToService(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (bind) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // This runs even when no expanded playlist was shared, so the refresh indicator is
                // cleared whenever an expansion finishes.
                hideRefreshing();
            } else if ("com.example.healthqa.Audio602251.PlaylistManager.broadcast.ERROR".equals(event)) {
                String statusString = intent.getStringExtra("com.example.healthqa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // on an unknown name. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two result actions of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither result needs handling here
            String event = intent.getAction();
            if (!"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_SET".equals(event)) {
                "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.ERROR".equals(event);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the playback service's local broadcasts onto the controls: state changes, position
     * ticks, now-playing text and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            // Every broadcast is dropped while the service plays a different playlist, so this
            // screen's controls never show another playlist's progress.
            if (!isCurrentPlaying()) {
                return;
            }
            if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.STATE_CHANGED".equals(event)) {
                String stateString = intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.STATE");
                intent.getIntExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, because valueOf throws on a
                // missing or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // While preparing, the pause button shows and progress resets to 0:00 before
                    // any position is known. Blinking stops, because blinking marks a paused
                    // track.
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
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop the title is blanked, unless it already reads the no-track text,
                        // which is left in place.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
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
                // Every state change redraws all rows, since the adapter's rows depend on which
                // track is playing and how.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.POSITION_CHANGED".equals(event)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0 and sets both the seek bar and the time
                    // label.
                    int seekPosition = intent.getIntExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                String text = intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no-track string. Otherwise, while the service is
                // stopped and the title is not the no-track text, the title is blanked, matching
                // what the Stopped case does.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if ((playbackState == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.ERROR".equals(event)) {
                String errorMessage = intent.getStringExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.ERROR_MESSAGE");
                // A service error replaces the title. The error text is also stored in statusText,
                // so updateSeekBar does not overwrite it with the track name.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so the loop ends on its own at pause or stop, and updateSeekBar starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 shows 0:00 in the label instead of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // The delayed post goes through the seek bar, so nothing is scheduled while
                    // seekBar is null, e.g. between onStop and the next updateSeekBar.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Does nothing until the time label has been looked up. Afterwards it halts the blinker and
     * forces the label visible, so a stop never leaves it hidden mid-blink.
     */
    private void stopBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks the seek bar up again when onStop has cleared it, then zeroes both the bar and the
     * current-time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Looks the seek bar up on every call, because onStop clears the field. When the service is
     * missing or plays another playlist, all controls reset to an idle no-track state. Otherwise
     * the bar is enabled and, once the track is prepared, filled from the service's duration and
     * position.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService == null) || !isCurrentPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // The early return still redraws every row, so rows stop showing a playing track when
            // this playlist is no longer the service's.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The service title is applied only when the title is blank or the no-track text, so
            // error messages and blanks set by the receiver are kept.
            if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            // A duration of -1 shows 0:00 as the total. The bar's maximum was already set from the
            // same call above.
            int dur = audioService.getDuration();
            if (dur != -1) {
                setTotalTimeText(TimeFormat.format(dur));
            } else {
                setTotalTimeText("0:00");
            }
            // The one-second poll starts only while playing. A paused or stopped track keeps its
            // static position.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is reattached on every call. It reacts only to user drags, seeks only while
        // this playlist is the service's, and always updates the label to the dragged position.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isCurrentPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }
        });

        // The final button state comes from the service itself, after the listener is in place.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist, e.g. playing true while the service plays another list still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the view on first use, because onStop and playTrackAt clear some of these fields.
     * The calls do nothing if the layout lacks the view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is set even when the view is missing. The receivers and updateSeekBar compare it
     * with the no-track text, and it is saved in instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reuses a single Toast, so rapid mode toggles replace its text instead of queuing several
     * toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon with the inactive tint. SHUFFLE keeps the current icon and
     * applies the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Choosing SHUFFLE reorders the playlist each time. The mode is written to both this screen's
     * playlist and the service's playlist, then persisted, and finally reported in a toast if a
     * message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled too, unless it is this very playlist
            // or this screen has no playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a getShuffleMode call right after this already
                // reads the new value.
                editor.putString(PLAYLIST_SHUFFLE_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and ONE_TRACK uses the repeat-one icon.
     * ALL_TRACKS ends with the same active tint as ONE_TRACK once the filter after the switch is
     * applied.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode first so the current playback follows it at once. Then the
     * local playlist's field and the preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                editor.putString(PLAYLIST_REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A named private file, separate from the per-activity preferences that saveListPosition uses
     * for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadShuffleMode defaults to SEQUENTIAL whenever preferences are available, so the playlist
     * and service fallbacks apply only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
     * Missing keys default to the first-run mode. A stored name that is not a constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(PLAYLIST_SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(modeString);
            return mode;
        }
        return null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(PLAYLIST_REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(modeString);
            return mode;
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, and -1 (no fully visible row) is stored as 0.
            // The player state and current index are stored alongside when a playlist exists.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * The central gate used across this class. It is true only when the service is bound and its
     * playlist is this screen's playlist as judged by isSamePlaylist.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * If the options menu does not exist yet, the request is recorded in refreshInProgress so
     * onCreateOptionsMenu expands the refresh item once it is created.
     */
    private void showRefreshing() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Asks the manager to load the playlist file. The max-age extra is in milliseconds by its
     * name, so 86400000 passed elsewhere equals 24 hours and 0 asks for no age allowance.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.example.healthqa.Audio602251.PlaylistManager.action.LOAD",
                null, this, Audio602251_PlaylistManager.class);
        intent.putExtra("com.example.healthqa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.example.healthqa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager's shared slot with an empty playlist that carries the title, id and
     * current modes. The resource array ids in the intent let the service fill it, and the manager
     * saves it afterwards and reports through an EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.healthqa.Audio602251.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio602251_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.title = "Audio602251/playlist_9";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, the same id onCreate gives the directly built
        // playlist.
        expander.id = getClass().getName();
        Audio602251_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.example.healthqa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602251_track_files);
        intent.putExtra("com.example.healthqa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602251_track_titles);
        intent.putExtra("com.example.healthqa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602251_track_descriptions);
        intent.putExtra("com.example.healthqa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602251_track_types);
        intent.putExtra("com.example.healthqa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.example.healthqa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * The playlist reaches the manager through the static shared slot, which is set before the
     * service is started. The intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.healthqa.Audio602251.PlaylistManager.action.SAVE",
                null, this, Audio602251_PlaylistManager.class);
        intent.putExtra("com.example.healthqa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio602251_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs or updates the adapter, restarts the cache sync, restores the scroll position, and
     * then consumes any pending auto-play request if the service is already bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602251));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Any previous sync pass is cancelled, so only the pass for the current playlist gets to
        // refresh rows in onPostExecute.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matching = playlist.isSamePlaylist(audioService.getPlaylist());
                // This evaluates as isStopped() or (isPaused() and not matching). A stopped
                // service starts the track, a paused one starts it only when paused on another
                // playlist, and a playing service is left alone. autoPlayTrack is cleared in every
                // case.
                if (audioService.isStopped() || audioService.isPaused() && !matching) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no track and no pending flag the method returns before autoPlayPending is
                // touched.
                if (!autoPlayPending) {
                    return;
                }
                boolean matching = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matching) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands a new playlist object to the service while preserving its position. When the service
     * holds the very same object, only the playback state is copied. When it holds a different
     * playlist, nothing changes. When it holds an equivalent playlist, the current index carries
     * over.
     */
    private void bindPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // The comparison uses the old playlist field, so a caller should invoke this
                // before playlist is reassigned if the service already holds that object.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item is the one playing. Otherwise the
                    // playing item is searched for in the new playlist, first as an item and then
                    // by URI. For example, if the service has index -1 but plays X, and X sits at
                    // 7 in the new list, the new index becomes 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) fails the validity check, so the new playlist keeps
                    // its own current index.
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
     * With a metadata result, the title gains a blank line and the stream's song title, and a
     * five-line status block lists the online state, listeners, peak, maximum and bitrate. Without
     * one, only the item's title and description remain. Artist, album and year are always cleared
     * here.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;
        // The result is compared with DownloadResult.empty() by reference, so only that object is
        // treated as the empty result.
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a download callback off the main thread, so the dialog work is posted to
     * the handler. The task and pending item are cleared first, so onSaveInstanceState no longer
     * records a fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) passes through onPrepareDialog and starts a new fetch.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than the last one recorded by a live-stream download error,
     * so that URL is not fetched again and its info shows without metadata.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    private CacheSyncTask syncTask;

    /**
     * Reconciles every playlist item's cache entry with the file system and the playback service
     * on a background thread. The creator must set activity before execute. The result tells
     * whether anything changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio602251 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist activityPlaylist = activity.playlist;
            boolean isDirty = false;

            if ((activityPlaylist != null) && (activity.cacheService != null)) {
                // The file checks below require isStorageReady. When it returns false, every
                // available item is marked uncached and every DOWNLOADED item is reset to NONE.
                boolean connectedWifi = ConnectionChecker.isStorageReady();
                boolean connectedGeneric = ConnectionChecker.isDownloadAllowed();
                final AudioService service = activity.audioService;

                if (service != null) {
                    boolean matchingPlaylist = activityPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is the empty item,
                    // so no row counts as the current track.
                    AudioItem currentItem = (matchingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activityPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);
                        // Only items the cache already knows are reconciled. An available item
                        // whose file is gone is marked uncached, and a DOWNLOADED but unavailable
                        // item becomes cached if its file exists, otherwise NONE.
                        if (activity.cacheService.isItemKnown(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.available) {
                                boolean fileExists = (connectedWifi && (activity.cacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0) && new File(cacheItem.path).exists());
                                if (!fileExists) {
                                    activity.cacheService.setItemCached(url, false);
                                    isDirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (connectedWifi && (activity.cacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0) && new File(cacheItem.path).exists());
                                if (fileExists) {
                                    activity.cacheService.setItemCached(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                isDirty = true;
                            }
                            // This state comes from the CacheItem fetched before the updates
                            // above, so a status changed earlier in this pass is not seen by the
                            // checks below.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only when downloads are allowed, and
                            // never for live streams. Rows marked playing or streaming that are
                            // not the current track are set to STOPPED.
                            if (connectedGeneric && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!matchingPlaylist || !currentTrack) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    isDirty = true;
                                }
                            }
                        }
                        // The current track's status follows the live service state whether or not
                        // the cache knew the URL. A stopped current track keeps its previous
                        // status.
                        if (matchingPlaylist && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                isDirty = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                isDirty = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only file existence is reconciled. No downloads
                    // start and no playing states change.
                    int count = activityPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.isItemKnown(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.available) {
                                boolean fileExists = (connectedWifi && (activity.cacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0) && new File(cacheItem.path).exists());
                                if (fileExists) {
                                    // An available item whose file still exists needs no change,
                                    // so the pass skips it without marking the result dirty.
                                    continue;
                                }
                                activity.cacheService.setItemCached(url, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (connectedWifi && (activity.cacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0) && new File(cacheItem.path).exists());
                                if (fileExists) {
                                    activity.cacheService.setItemCached(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            isDirty = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return isDirty;
        }

        @Override
        protected final void onPostExecute(Object isDirty) {
            // A cancelled pass leaves the UI alone. A newer pass started by refreshList does its
            // own redraw.
            if (isCancelled()) {
                return;
            }
            Boolean b = (Boolean) isDirty;
            if (b && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int itemIndex) {
        // Negative positions, such as the -1 a RecyclerView reports for a row without a position,
        // are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11-19 cache and playback
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry stores the action in its group id and the row index in its item id, and
        // onContextItemSelected reads both back. Without a cache service an empty CacheItem stands
        // in for the row's cache state.
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            final AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                final CacheItem cacheItem = (cacheService != null) ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                final boolean current = isCurrentPlaying() && playlist.isCurrentIndex(itemIndex);
                if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (!cacheItem.available && item.isDownloadable() && !item.type.isLiveStream()) {
                    menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                }
                // For a non-current row the isPlaying call is skipped by short-circuiting. For the
                // current row, isCurrentPlaying has already ensured that audioService is non-null.
                if (!current || !audioService.isPlaying()) {
                    menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
                } else {
                    menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                }
                // Stop and back-to-start appear only for the row the service is on, and only once
                // its track is prepared.
                if (current && audioService.isPrepared()) {
                    menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                    menu.add(18, itemIndex, 0, R.string.audio_context_menu_back_to_start);
                }
                if (cacheItem.available) {
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio. Notification and alarm sounds depend
            // only on their flags.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio602251_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classesArray = getResources().getStringArray(R.array.activity_000_classes);
        return classesArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and a request is pending, the same sound request resumes.
     * Otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingMediaType != -1) && (pendingItemIndex != -1)) {
                    requestRingtonePermission(pendingMediaType, pendingItemIndex);
                }
            } else {
                pendingMediaType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Moves this playlist's current index, hands the playlist to the service and sends a play
     * intent with the index. The item comes from the adapter, so nothing plays before refreshList
     * has installed one.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
            // The title view is looked up again on the next setTrackTitle.
            trackTitleView = null;
            // When the connection is not bound, the play intent is reused to bind, and the seek
            // bar refresh happens in onServiceConnected instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service as intents. Previous and
     * next go to the service only when it plays this playlist. Shuffle toggles between two modes
     * and repeat cycles through three.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play always hands this playlist to the service and resumes at the playlist's current
        // index, or 0 without a playlist.
        if (id == R.id.play) {
            boolean serviceReady = false;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
            if (audioService != null) {
                serviceReady = true;
            }
            if (serviceReady) {
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int resumeIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", resumeIndex);
                playIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, previous and next only move this list's
            // current index and redraw. Nothing starts playing.
            boolean matchingPlaylist = isCurrentPlaying();
            if (matchingPlaylist) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            boolean matchingPlaylist = isCurrentPlaying();
            if (matchingPlaylist) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles SEQUENTIAL and SHUFFLE, and each switch to SHUFFLE reorders the list
            // again.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String shuffleOn = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, shuffleOn);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String shuffleOff = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, shuffleOff);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each
            // new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String repeatCurrentSong = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, repeatCurrentSong);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String repeatAllSongs = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, repeatAllSongs);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    String repeatOff = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, repeatOff);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row index set in onCreateTrackContextMenu, and -1 or an unknown group
     * falls through to the superclass. Sound settings need the write-settings permission first,
     * and the requested type 1, 2 or 3 travels through both permission flows.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The shared text comes from describeItem. When that is empty it falls
                            // back to the default track label for labelIndex.
                            String newState = describeItem(item);
                            if (newState.length() == 0) {
                                newState = getString(R.string.listening_to, TrackLabels.getLabel(this, labelIndex));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, newState);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Only the pending item and the progress dialog are set here. onPrepareDialog for id 3
            // starts the actual metadata fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the track the service is on, so a
            // stale menu on another row does nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the current row the service seeks to 0. In either case, with a cache service,
            // setItemSize records 0 for the row's URI and the rows are redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean adapterDirty = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        adapterDirty = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                        adapterDirty = true;
                    }

                    if (adapterDirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own id from next(), so the play intent and
                        // the playlist load intent do not replace each other.
                        int autoId = PendingIntentIds.next();
                        Playlist currentPlaylist = playlist;
                        String listTitle = item.title;
                        // This intent plays the chosen row once the download completes. It carries
                        // the playlist id, the manager's action prefix, the title and a pending
                        // intent that loads the playlist file, so playback can rebuild the list.
                        final Intent onClickIntent = new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.audio.action.PLAY", null, this, AudioService.class);
                        onClickIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TRACK_INDEX", position);
                        onClickIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            onClickIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        onClickIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_MANAGER_PREFIX", Audio602251_PlaylistManager.getActionPrefix());
                        if ((listTitle != null) && !listTitle.isEmpty()) {
                            onClickIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.TITLE", listTitle);
                        }
                        final Intent intent = Audio602251_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        onClickIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIntentIds.next(), intent, 0));
                        PendingIntent playOnClickIntent = PendingIntent.getService(this, autoId, onClickIntent, 0);
                        if (playOnClickIntent != null) {
                            // A bound cache service receives the download directly. Otherwise a
                            // download intent with autoplay starts the cache service with the same
                            // pending intent.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, playOnClickIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.example.healthqa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.example.healthqa.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.example.healthqa.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.example.healthqa.extra.AUTOPLAY_INTENT", playOnClickIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service. Unlike download and delete, there is no
                // intent fallback.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.example.healthqa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.example.healthqa.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.example.healthqa.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(item.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.example.healthqa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.example.healthqa.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Order matters. The controls are inflated and wired, then the list is set up, then instance
     * state is restored. Only after that is the playlist either requested from the manager or
     * built directly, because refreshList needs the recycler and restored fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean trackInfoPending;

        setToolbarTitle(R.string.Audio602251_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // NO_ID keeps the inflated layout's own root id. If inflation yields nothing, the stub
            // is hidden.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize is called without a null check, so the layout must contain this
        // recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelIndex == -1) {
            labelIndex = TrackLabels.getDefaultIndex(this);
        }

        if (savedInstanceState != null) {
            // A track-info load counts as pending when the info dialog was showing or a fetch was
            // in flight when the state was saved.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString(LAST_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATE_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_ACTION_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

        Intent newIntent = getIntent();
        // The auto-play track is read only on a fresh launch, so recreating the activity does not
        // start the track again.
        if (newIntent != null && savedInstanceState == null) {
            autoPlayTrack = newIntent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            newIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is still loading, no second load starts. On a fresh launch,
        // expandability is computed here, and the refresh indicator shows if an expansion is
        // running.
        if (Audio602251_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio602251_track_types, R.array.Audio602251_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio602251_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602251_track_types, R.array.Audio602251_track_files);
            if (playlistExpandable) {
                long maxAge;
                needRefresh = true;
                // A pending track-info load forces a max age of 0, otherwise 24 hours are allowed.
                // The PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast continues from there.
                if (trackInfoPending || showingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.title = "Audio602251/playlist_9";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio602251_track_files, R.array.Audio602251_track_titles, R.array.Audio602251_track_descriptions, R.array.Audio602251_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress shown while
     * metadata loads. Dialog 2 is kept and refilled by onPrepareDialog, while dialog 3 is removed
     * after each fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // Clearing the flag on OK or cancel stops onSaveInstanceState from
                        // reopening the dialog after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling acts only while a task runs. It cancels the task and removes
                        // the dialog, so the late callback finds nothing pending.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar. When disabled, the item is removed
        // entirely.
        if (showShareAction) {
            MenuItem socialMenuItem = menu.findItem(R.id.share);
            if (socialMenuItem != null) {
                socialMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (socialMenuItem != null) {
                    socialMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    socialMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set, i.e. for an expandable playlist.
        // A refresh requested before the menu existed is applied now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean showMenu = super.onCreateOptionsMenu(inflater, menu, false);
        return showMenu;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);
    }

    /**
     * The metadata task is cancelled and the service reference dropped, so no late callback uses
     * this activity's service.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String stateText = "";
                // Shared text is "listening to" plus the title, then the URL if the item is
                // shareable. Without a track it describes the playlist's current item. As a last
                // resort it uses the label for labelIndex.
                if ((audioService != null) && (audioService.isPrepared())) {
                    final String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        stateText = getString(R.string.listening_to, title);
                    }

                    final AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isShareable()) {
                            if (stateText.length() > 0) {
                                stateText += " ";
                            }
                            stateText += item1.uri;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        stateText = describeItem(playlist.getCurrentItem());
                    }
                }
                if (stateText.length() == 0) {
                    stateText = getString(R.string.listening_to, TrackLabels.getLabel(this, labelIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, stateText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The repeat entries require a playlist. The shuffle entries do not, and they leave
            // handled false, so the superclass also receives them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            // The scroll position is saved first, so refreshList restores it when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        boolean actionBarClicked;
        if (handled) {
            actionBarClicked = true;
        } else {
            actionBarClicked = super.onOptionsItemSelected(item);
        }
        return actionBarClicked;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields. Each section's heading, divider and text
     * show together when its value is non-empty and hide together otherwise. For dialog 3 this
     * starts the right metadata fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows a placeholder instead of a blank line.
                        String titleText = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(titleText);
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll restore is posted, so it runs after the dialog has
                                // laid out its text.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch status metadata through PlaylistFetcher unless the URL
                    // last failed, in which case the info shows at once with the empty result.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Downloader.DownloadListener r = new Downloader.DownloadListener() {

                                @Override
                                public final void onDownloadComplete(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public final void onDownloadError(String url, int exitCode) {
                                    // The URL is recorded only for exit codes -3 and -1, so
                                    // isNewHtml then skips fetching it again. Every error removes
                                    // the progress dialog.
                                    if (exitCode == -3 || exitCode == -1) lastHtml = url;
                                    metadataTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {

                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            };
                            PlaylistFetcher task = new PlaylistFetcher(r);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }
                    pendingItem = item;
                    // Assets and remote files report through the same callback object built for
                    // this item.
                    TrackInfoCallback r = new Audio602251InfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(r);
                        metadataTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path, e.g. folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty folder
                            // leaves "a.mp3".
                            String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    HttpMetadataTask task = new HttpMetadataTask(r);
                    metadataTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, e.g. after recreation cleared it, the progress dialog is
                // removed immediately.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode and then the one for the
        // repeat mode. Unknown repeat modes check the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        boolean showMenu = super.onPrepareOptionsMenu(menu);
        return showMenu;
    }

    /**
     * The request code is the media type passed to requestPermissions. Codes 1, 2 and 3 become
     * sound types 1, 2 and 4. The pending pair is cleared after every result, including codes
     * handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingMediaType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to an expandable playlist, an EXPANDED status triggers a new expansion and
        // SAVED reloads with a 24-hour max age. Other statuses change nothing.
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio602251_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag.
        retainingInstance = true;
        Object custom = super.onRetainCustomNonConfigurationInstance();
        return custom;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_HTML_KEY, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing. Otherwise the field's
        // last value goes unsaved and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_ACTION_KEY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATE_TEXT_KEY, statusText);
    }

    /**
     * Binds both services once, registers the three local receivers once, and refreshes the seek
     * bar, which stays in the idle state until the playback connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        Intent startIntent;
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            startIntent = new Intent("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.example.healthqa.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED and PLAYLIST_SAVED are registered, but no branch in the receivers
            // handles them, so they have no effect.
            receiverFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.example.healthqa.Audio602251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.example.healthqa.Audio602251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.example.healthqa.Audio602251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.example.healthqa.Audio602251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.example.healthqa.Audio602251.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the sync, and unbinds
     * and unregisters everything. unbindService does not call onServiceDisconnected, so the bound
     * flags are reset here.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio602251_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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
        // The cached views are dropped, so the next lookups find the current layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch color, so the controls keep their existing
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    // -1 takes the accent color from the toolbar theme
    private void applyThemeColors(int swatchAccentColor) {
        if (swatchAccentColor == -1) {
            int toolbarId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                swatchAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
                activeColor = swatchAccentColor;
            }
        } else {
            activeColor = swatchAccentColor;
        }

        // The inactive color starts equal to the active one and becomes the toolbar theme's
        // secondary color only when a toolbar theme exists. With no theme and -1, the active color
        // keeps its previous value.
        inactiveColor = activeColor;
        int toolbarId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarId), activeColor);
        }

        // Play, pause, previous, next, the title and both times take the active color. Shuffle and
        // repeat take the inactive one until updateModeIndicators tints them by mode.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text. For example, title "T" with artist "A", no album and year "Y" gives
     * "T (A, Y)", and a shareable item appends a space and its URL. An empty title falls back to
     * the URL, or to an empty string. A text that is not empty is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Without an artist the parentheses still hold what exists, e.g. album "B" and
                // year "Y" give "T (B, Y)", and a year alone gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        text = (text.length() > 0) ? getString(R.string.listening_to, text) : text;
        return text;
    }

    /**
     * The type and row are stored before the dialog so onActivityResult can resume after the
     * system settings screen. OK opens that screen for this package with request 50. Cancel, any
     * other button and dismissal clear the pair.
     */
    private void requestWriteSettingsPermission(final int mediaType, int itemIndex) {
        pendingMediaType = mediaType;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingMediaType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    default: {
                        pendingMediaType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingMediaType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Writing the sound requires WRITE_EXTERNAL_STORAGE. If it is missing, a rationale dialog or a
     * direct request follows, with the media type as request code, and the pending pair is kept
     * for onRequestPermissionsResult. If it is granted, the sound is set at once.
     */
    private void requestRingtonePermission(final int mediaType, int itemIndex) {
        pendingMediaType = mediaType;
        pendingItemIndex = itemIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int grantedStatus = PackageManager.PERMISSION_GRANTED;
        int status = ContextCompat.checkSelfPermission(this, permission);
        if (status != grantedStatus) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field when the button is
                                // clicked, so it is the type stored at the start of this method.
                                ActivityCompat.requestPermissions(Audio602251.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingMediaType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingMediaType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingMediaType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, mediaType);
            }
            return;
        }

        // Request codes 1-3 map to sound types 1 (ringtone), 2 (notification), 4 (alarm)
        switch (mediaType) {
            case 1:
                setAsSound(itemIndex, 1);
                break;
            case 2:
                setAsSound(itemIndex, 2);
                break;
            case 3:
                setAsSound(itemIndex, 4);
                break;
            default:
                break;
        }

        pendingMediaType = -1;
        pendingItemIndex = -1;
    }

    /**
     * The checks run in order: storage mounted, playlist present, index valid, not a live stream,
     * and a phone radio for ringtones. Each failure shows its own toast. Otherwise the item,
     * folder and type go to the ringtone service.
     */
    private void setAsSound(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Before Android M the permission is granted at install, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only types 1, 2 and 4 have names. Any other value throws, so callers must pass the mapped
     * type, not the 1 to 3 request code.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        String name = getString(resourceId);
        return name;
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the which argument.
     * Dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onButtonClicked, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        AlertDialog dialog = alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, onButtonClicked).setNegativeButton(android.R.string.cancel, onButtonClicked).setOnCancelListener(onCancel).create();
        dialog.show();
    }

    /**
     * Reports a phone radio unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * TelephonyManager counts as having one.
     */
    private boolean hasPhoneService() {
        boolean telephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephony = false;
            }
        }
        return telephony;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted;
        final String status = Environment.getExternalStorageState();
        mounted = Environment.MEDIA_MOUNTED.equals(status);
        return mounted;
    }

    /**
     * The playlist manager loads and saves the playlist under this name. The older cache file is
     * passed to mergeAndDelete when the cache service connects.
     */
    private final static String PLAYLIST_FILE_NAME = "Audio602251_playlist.json";
    private final static String JSON_CACHE_FILE = "Audio602251_cache.dat";
    private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * This and the following keys name entries in the instance-state bundle written by
     * onSaveInstanceState and read back in onCreate.
     */
    private final static String LAST_HTML_KEY = "LastBad7Html";
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private final static String STATE_TEXT_KEY = "StatusText";
    private final static String START_PROGRESS_ACTION_KEY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private final static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private final static String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Keys in the getPrefs file holding the ShuffleMode and RepeatMode constant names.
     */
    private static final String PLAYLIST_SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE_PREF = "REPEAT_MODE";
    private int displayRotation = -1;
    /**
     * Mirrors the text last set on the title view, so receivers can test for the no-track text
     * even when the view is missing.
     */
    private String statusText;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * -1 means no track requested. onCreate sets it from the launching intent, and it is cleared
     * after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * True while the track-info dialog is meant to be open. It is saved so the dialog state
     * survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is parcelled into instance state while set, so
     * a recreated activity still counts the fetch as pending.
     */
    AudioItem pendingItem;
    AsyncMetadataLoader metadataTask;
    /**
     * Written by the download error callback, which may run off the main thread, and read by
     * isNewHtml on the main thread.
     */
    volatile String lastHtml;

    /**
     * refreshInProgress holds a refresh requested before the menu existed. needRefresh decides
     * whether the refresh menu item is kept at all.
     */
    private boolean refreshInProgress;
    private boolean needRefresh;
    private boolean retainingInstance;

    /**
     * -1 until onCreate picks the default label. It names the fallback label used in shared text.
     */
    int labelIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The sound type (1 to 3) and row waiting for a permission result. Both are -1 when nothing is
     * pending.
     */
    private int pendingMediaType = -1;
    private int pendingItemIndex = -1;
    private MenuItem refreshMenuItem;
}
