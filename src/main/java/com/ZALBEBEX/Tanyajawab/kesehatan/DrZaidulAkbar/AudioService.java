package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists: assets from the playlist's folder, remote files (from the audio
 * cache once downloaded there) and live streams. The screens bind it with the START action, hand
 * it their playlist, start it with the actions below and follow its local broadcasts. The
 * playlist services hand it a playlist through the two static hooks below, from their worker
 * threads.
 *
 * Actions: PLAY (extra TRACK_INDEX; a download-and-play request also carries PLAYLIST_ID,
 * PLAYLIST_MANAGER_PREFIX and PLAYLIST_LOAD_INTENT), PAUSE, STOP, NEXT and PREVIOUS.
 * Broadcasts (CATEGORY_DEFAULT): STATE_CHANGED (STATE, the PlaybackState constant's name, and
 * PLAYER_TYPE), POSITION_CHANGED (SEEK_POSITION, ms), NOW_PLAYING_TEXT_CHANGED
 * (NOW_PLAYING_TEXT), TRACK_CHANGED and ERROR (ERROR_MESSAGE).
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The notification channel of the playing track's notification. */
    private static final String NOTIFICATION_CHANNEL = "audio_service";

    /**
     * The latest playlist a playlist service handed over: one freshly loaded from its file, or
     * one that an expansion is about to replace.
     */
    static volatile Playlist handedPlaylist;
    /** The latest playlist a playlist service loaded fresh from its file. */
    private static volatile Playlist loadedPlaylist;

    /** The index setPlaylist starts playing at while auto-start is on. */
    public int startPosition;
    private boolean autoStart;
    private Playlist playlist;
    /** The track being played, paused or prepared; it stays after a stop. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    /** The PLAYER_TYPE of the latest intent, sent back with every state change. */
    private int playerType;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    /** Waits for the playlist service's PLAYLIST_LOADED of a download-and-play request. */
    private BroadcastReceiver playlistReceiver;

    /** Called only for a FRESH load, before the service makes the playlist its current one. */
    static void onPlaylistLoaded(Playlist playlist)
    {
        handedPlaylist = playlist;
        loadedPlaylist = playlist;
    }

    /** Called with the playlist as it was before the expansion, before it is replaced. */
    static void onPlaylistExpanded(Playlist playlist)
    {
        handedPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL,
                            getString(R.string.audio_service_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /** START needs nothing here: the screens bind with it. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action))
        {
            onPlay(intent);
        }
        else if (ACTION_PAUSE.equals(action) && state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null)
        {
            // At either end the index stays unless the playlist repeats all tracks
            int index = playlist.getCurrentIndex();
            if (ACTION_NEXT.equals(action))
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            else
                playlist.previous();
            if (playlist.getCurrentIndex() != index)
                play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null && (playlist == null || !TextUtils.equals(playlist.id, playlistId)))
        {
            loadAndPlay(loadIntent, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                    playlistId, index);
        }
        else if (playlist == null)
        {
            return;
        }
        // The paused track resumes; any other track starts from its beginning
        else if (state == PlaybackState.Paused && index == playlist.getCurrentIndex() &&
                currentItem.isSameAs(playlist.getItem(index)))
        {
            player.start();
            setState(PlaybackState.Playing);
        }
        else
        {
            play(index);
        }
    }

    /**
     * Has the playlist service load the playlist through its LOAD intent. The service hands the
     * loaded list to onPlaylistLoaded before it broadcasts PLAYLIST_LOADED under its prefix; then
     * the track at {@code index} of that list plays.
     */
    private void loadAndPlay(PendingIntent loadIntent, String managerPrefix, final String playlistId,
            final int index)
    {
        if (playlistReceiver != null)
            broadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcastManager.unregisterReceiver(this);
                playlistReceiver = null;
                Playlist loaded = loadedPlaylist;
                if (loaded != null && TextUtils.equals(loaded.id, playlistId))
                {
                    playlist = loaded;
                    play(index);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try
        {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            // ignored: the playlist is not loaded, so nothing plays
        }
    }

    /** Prepares the track at {@code index} and starts it once prepared. */
    private void play(int index)
    {
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        release();
        currentItem = item;
        playlist.setCurrentIndex(index);
        streaming = false;
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        startForeground(R.id.audio_service_notification, buildNotification());

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    afd.close();
                }
            }
            else
            {
                String path = getCachedPath(item.uri);
                streaming = path.isEmpty();
                player.setDataSource(streaming ? item.uri : path);
            }
            player.prepareAsync();
        }
        catch (IOException e)
        {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * @return The path of the remote track's file in the screens' audio cache, "" when the cache
     * does not hold it
     */
    private static String getCachedPath(String uri)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        String path = cache != null && cache.isItemCached(uri) ? cache.getItemPath(uri) : "";
        return new File(path).exists() ? path : "";
    }

    /** The notification reopens the screen whose class the playlist's id names. */
    private Notification buildNotification()
    {
        Intent screen = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The next track follows the repeat mode and the playlist's order. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        int next = playlist.getCurrentIndex() + 1;
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
            next--;
        else if (next >= playlist.size() && playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS)
            next = 0;
        if (playlist.isValidIndex(next))
            play(next);
        else
            stop();
    }

    /** The screens clear the title on Stopped, so the message follows that broadcast. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.audio_service_unable_to_play,
                        currentItem.title != null ? currentItem.title : currentItem.uri)));
        return true;
    }

    private void stop()
    {
        release();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    private void release()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state)
    {
        this.state = state;
        if (playlist != null)
            playlist.playbackState = state;
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent)
    {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onDestroy()
    {
        release();
        if (playlistReceiver != null)
            broadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Takes the list to play from; it starts playing only while auto-start is on. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (autoStart && playlist != null)
            play(startPosition);
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    /** @return The track being played or paused, or the last one; null before the first */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** @return The track's length in ms, -1 when unknown */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** @return The position in ms, -1 when no track is prepared */
    public int getCurrentPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position)
    {
        if (isPrepared())
        {
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    /** @return The current track's title, "" before the first track */
    public String getNowPlayingText()
    {
        return currentItem != null ? currentItem.title : "";
    }

    /** True while a prepared track plays or is paused. */
    public boolean isPrepared()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    /** True when the track comes over the network: a remote file not in the cache, or a live stream. */
    public boolean isStreaming()
    {
        return streaming;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The playlist's repeat mode decides what follows the end of a track. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPrevAction()
    {
        return ACTION_PREVIOUS;
    }
}
