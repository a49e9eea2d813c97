/*
 * Plays a Playlist with one MediaPlayer at a time and is both bound and started. Control intents
 * arrive through onStartCommand. play builds a fresh player for each track and prepares it
 * asynchronously; onPrepared starts it, onCompletion advances the playlist or stops, and onError
 * stops. setPlayerState is the single place state changes: it mirrors the state into the playlist,
 * broadcasts STATE_CHANGED and keeps the service in the foreground whenever it is not Stopped.
 * stop releases the player and drops the foreground. The static instance lets onPlaylistLoaded
 * reach the running service.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a screen's playlist with MediaPlayer. Screens bind it and send it the
 * play, pause, stop, previous and next actions; it reports its state, position, track title and
 * errors by local broadcasts, and shows an ongoing notification that reopens the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The normal path is Stopped, Preparing, Playing and Paused back and forth, and any state can
     * return to Stopped.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE_NAME = "com.ixtavio.pro.pubgringtonesfree";
    private static final String ACTION = PACKAGE_NAME + ".audio.action.";
    private static final String BROADCAST = PACKAGE_NAME + ".broadcast.";
    private static final String EXTRA = PACKAGE_NAME + ".extra.";
    /**
     * A fixed id, so each startForeground call replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this service.
     */
    private static AudioService instance;

    /** Where the next prepared track starts, in milliseconds. */
    public int startPosition;
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState playerState = PlayerState.Stopped;
    private LocalBroadcastManager broadcastManager;

    /** A stopped service that holds the same playlist takes the newly loaded instance. */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        // The playlist is swapped only while Stopped, so a track that is preparing or playing
        // keeps the playlist it came from.
        if (service != null && loaded != null && service.playerState == PlayerState.Stopped && loaded.matches(service.playlist)) {
            service.playlist = loaded;
        }
    }

    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The "audio_playback" channel must exist on API 26 and later before the notification can
        // show. IMPORTANCE_LOW keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_playback", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients reach this instance through a ServiceBinder.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches none of the equals checks below, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // TRACK_INDEX defaults to the playlist's current index, or 0 when there is no
            // playlist.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            // A paused player resumes only when the requested index is the paused track. For any
            // other index, play loads that track from the start.
            if (playerState == PlayerState.Paused && playlist != null && currentItem.isSameTrack(playlist.getItem(index))) {
                player.start();
                setPlayerState(PlayerState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE is ignored unless Playing, for example while still Preparing.
            if (playerState == PlayerState.Playing) {
                player.pause();
                setPlayerState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // Plays only when the playlist reports that it moved.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void play(int index) {
        // With no playlist or an unplayable index, the current player is left as it is.
        if (playlist == null || !playlist.isPlayable(index)) {
            return;
        }
        // Releasing first keeps at most one player alive and stops callbacks from the old track.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            switch (currentItem.source) {
                case ASSET:
                    // Asset paths are relative to the playlist folder: folder "tracks" and uri
                    // "a.mp3" open "tracks/a.mp3". openFd fails for compressed assets.
                    String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                    AssetFileDescriptor afd = getAssets().openFd(path);
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // MediaPlayer keeps its own copy of the descriptor, so it can be closed as
                    // soon as setDataSource returns.
                    afd.close();
                    break;
                case FILE:
                    player.setDataSource(currentItem.uri);
                    break;
                default:
                    // REMOTE, STREAM and PLAYLIST items are all opened as a Uri.
                    player.setDataSource(this, Uri.parse(currentItem.uri));
                    break;
            }
            player.prepareAsync();
        } catch (IOException e) {
            broadcastError(e.getMessage());
            stop();
            return;
        }
        // Preparing is set after prepareAsync returns. The title and index are broadcast now,
        // before onPrepared starts playback.
        setPlayerState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private void stop() {
        release();
        if (playerState != PlayerState.Stopped) {
            setPlayerState(PlayerState.Stopped);
        }
        stopForeground(true);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is used once: the first track prepared seeks to it, and later tracks start
        // at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setPlayerState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The COMPLETED reason lets the playlist apply its repeat rules; if it does not advance,
        // playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        broadcastError(getString(R.string.error_unable_to_start_audio_service));
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // The state is copied into the playlist, so it also reflects the player's state.
            playlist.playerState = state;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
        if (state != PlayerState.Stopped) {
            // Calling startForeground on each change other than Stopped also refreshes the Playing
            // or Paused text.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private android.app.Notification buildNotification() {
        // The notification reopens the activity named by the playlist's ownerName, with
        // fromNotification set.
        Intent open = new Intent().putExtra("fromNotification", true);
        if (playlist != null && playlist.ownerName != null) {
            open.setClassName(this, playlist.ownerName);
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        return new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentText(getString(playerState == PlayerState.Paused ? R.string.status_paused : R.string.status_playing))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    /** The track's length in milliseconds, or -1 before it is prepared. */
    public int getDuration() {
        // Only a Playing or Paused player is prepared; Preparing and Stopped return -1.
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /** The playback position in milliseconds, or -1 before the track is prepared. */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Seeking is ignored unless Playing or Paused; the broadcast carries the requested
        // position.
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isActive() {
        return playerState != PlayerState.Stopped;
    }

    public boolean isStreaming() {
        // True for REMOTE and STREAM items.
        return currentItem != null && currentItem.isRemote();
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat is OFF and shuffle is SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
