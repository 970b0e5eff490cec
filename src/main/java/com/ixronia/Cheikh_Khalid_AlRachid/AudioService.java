/*
 * A service that is both started and bound and uses one MediaPlayer at a time. Commands arrive as
 * intent actions in onStartCommand and lead to play, pause, stop, moveOn and moveTo. startTrack
 * creates a fresh player, picks the data source (an asset, a cached file or the uri) and prepares
 * it asynchronously; onPrepared then starts it unless a pause came first. setState is the only
 * place the state changes: it mirrors the state into the playlist and the shared cache map,
 * broadcasts it, drives the one-second position updates and moves the notification into and out of
 * the foreground. The static instance lets playlist managers swap in new playlist objects through
 * adopt.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist through MediaPlayer. The screens bind to it (START) to hand it
 * their playlist and read its state, and start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT. It
 * reports through local broadcasts: STATE_CHANGED, POSITION_CHANGED (every second while playing),
 * TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR. Everything runs on the main thread except
 * the playlist managers' static calls, which are posted to it; the public fields and the state
 * getters are also read by the screens' background tasks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared; Paused can also mean a track
     * that is prepared but was never started.
     */
    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PREFIX = "com.ixronia.Cheikh_Khalid_AlRachid.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.ixronia.Cheikh_Khalid_AlRachid.broadcast.";
    private static final String EXTRA_PREFIX = "com.ixronia.Cheikh_Khalid_AlRachid.extra.";

    /** The shared cache file that every screen loads into AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * The channel for the playback notification, created in onCreate on Android O and later.
     */
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /**
     * How often POSITION_CHANGED is broadcast while playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /** The running service, for the managers' static calls; set and read on the main thread. */
    private static AudioService instance;

    /**
     * Volatile because the screens' background tasks read it; it changes only through setState on
     * the main thread.
     */
    public volatile PlayerState state = PlayerState.Stopped;
    /** Index of the service's track in its playlist, -1 for none. */
    public volatile int currentIndex = -1;
    /** Player kind of the screens that use the service (they set 2). */
    public int playerType;

    /**
     * Null until a playlist is handed over; play, previous and moveOn do nothing without it.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    /** The current data source is a remote uri (streaming) or a file on the device. */
    private volatile boolean streaming;
    private volatile boolean localFile;
    private boolean active;

    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; getCurrentPosition, getDuration and seekTo check
     * it because they need a prepared player.
     */
    private boolean prepared;
    /** Where to seek once prepared, in ms; -1 for nowhere. */
    private int pendingSeek = -1;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reposts itself only while the state is Playing, so any other state ends the chain at the
     * next tick.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                sendPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** A manager loaded this playlist (called on the manager's worker thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Both callbacks do the same thing; the work is posted to the main thread, where the
        // service's fields are written.
        adopt(playlist);
    }

    /** A manager expanded this playlist (called on the manager's worker thread). */
    public static void onPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    /**
     * The running service takes the given instance in place of another instance of the same
     * logical playlist, keeping its place on the track it is on. While a track is under way that
     * the given playlist lacks, the service keeps its own instance.
     */
    private static void adopt(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Returns without change when there is no running service or playlist, when the
                // same object is given again, or when the given list is a different logical
                // playlist, so another screen's list never replaces the one in use.
                if (service == null || service.playlist == null || service.playlist == newPlaylist
                        || !service.playlist.matches(newPlaylist)) {
                    return;
                }
                AudioItem item = service.currentItem;
                // The track is looked up by uri because its index can differ in the new instance;
                // for example, a track at index 3 in the old list may be at 5 after expansion.
                int index = (item != null) ? newPlaylist.indexOf(item.uri) : -1;
                if (index != -1) {
                    newPlaylist.setCurrentIndex(index);
                    service.currentIndex = index;
                } else if (service.state != PlayerState.Stopped) {
                    return;
                }
                // setPlaylist copies the service's state into the new instance, so screens reading
                // that instance see the player's state.
                service.setPlaylist(newPlaylist);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set at once, so adopt calls posted after creation find this service.
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent that is null or has no action is ignored.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            // Any command can update the player type; without the extra, the previous value is
            // kept.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            if (ACTION_PLAY.equals(action)) {
                // Missing extras give -1, which means the current track and no seek.
                play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1),
                        intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // Before the first track the playlist stays on it, which restarts it unless stopped.
                if (playlist != null) {
                    // previous moves the playlist's current index, and moveTo then starts that
                    // track, or only records it while stopped.
                    playlist.previous();
                    moveTo(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                // MANUAL, unlike the TRACK_ENDED that onCompletion passes, marks the move as the
                // user's request.
                moveOn(Playlist.MoveTrigger.MANUAL);
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted to receive a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before setState, so the Stopped broadcast and the removal of the
        // notification come after playback has ended; the cache entry is also marked STOPPED.
        releasePlayer();
        setState(PlayerState.Stopped);
        // Checked so that a newer instance that has already replaced the static field is not
        // cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * These action strings are the constants that onStartCommand compares against, so screens
     * build their command intents from them.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service plays from this playlist from now on; it takes the player state over, and
     * another logical playlist that it replaces shows stopped.
     */
    public void setPlaylist(Playlist playlist) {
        Playlist old = this.playlist;
        // When the new list is another logical playlist, the old one shows stopped; a new instance
        // of the same logical list keeps the state written below.
        if (old != null && !old.matches(playlist)) {
            old.playerState = PlayerState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // The new instance gets the service's current state, for example Playing, so a screen
            // holding it shows the track under way.
            playlist.playerState = state;
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public PlayerState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** The track the service is on; AudioItem.empty() when none, so callers may read its uri. */
    public AudioItem getCurrentItem() {
        AudioItem item = currentItem;
        return (item != null) ? item : AudioItem.empty();
    }

    /** The current track's title (its uri when untitled), or R.string.no_track. */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return getString(R.string.no_track);
        }
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    /** In ms; -1 until the track is prepared. */
    public int getCurrentPosition() {
        // player is non-null whenever prepared is true, because releasePlayer clears both
        // together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 until the track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /** The track under way comes from a remote uri, not from the cache. */
    public boolean isStreaming() {
        // Stopped hides the flag left from the last track, since setDataSource resets it only when
        // a new track starts.
        return streaming && state != PlayerState.Stopped;
    }

    /** The track under way comes from a file on the device (a cached download or a local item). */
    public boolean isPlayingLocalFile() {
        return localFile && state != PlayerState.Stopped;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Written on the current playlist instance itself; without a playlist, the call has no
            // effect.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is returned when there is no playlist.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** In ms. Before the track is prepared the seek waits for it; a stopped player ignores it. */
    public void seekTo(int position) {
        // With no player at all, for example after stop, the position is dropped.
        if (prepared) {
            player.seekTo(position);
        } else if (player != null) {
            // Kept for onPrepared, which applies it only when it is above 0.
            pendingSeek = position;
        }
    }

    /**
     * Plays the playlist's track at index (a negative index means its current track, else the
     * first). The track under way is resumed rather than restarted; seekTo (ms, -1 for none) then
     * applies unless it is playing (while it is still preparing, once it is prepared).
     */
    private void play(int index, int seekTo) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // For example, a playlist whose current index is -1 starts at 0, and one on index 4
            // plays 4.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // A live stream has no position to go back to.
        if (item != null && item.source.isLiveStream()) {
            // Any seek is dropped for a live stream, so a saved position never reaches it.
            seekTo = -1;
        }
        // A different track, or no player after a stop, goes through startTrack; the code below
        // handles a track that is already loaded.
        if (player == null || !AudioItem.itemsMatch(item, currentItem)) {
            startTrack(index, seekTo);
            return;
        }
        // The same uri can sit at another index, such as a duplicate entry; the index follows the
        // request without reloading.
        playlist.setCurrentIndex(index);
        if (index != currentIndex) {
            currentIndex = index;
            sendTrackChanged();
        }
        // Already playing: the seek is ignored, and the same state is set again, which broadcasts
        // it again and refreshes the notification.
        if (state == PlayerState.Playing) {
            setState(PlayerState.Playing);
        } else if (!prepared) {
            // Still preparing: the seek is stored for onPrepared, and the state returns to
            // Preparing, which undoes a pause made meanwhile, so onPrepared starts playback.
            if (seekTo >= 0) {
                pendingSeek = seekTo;
            }
            setState(PlayerState.Preparing);
        } else {
            // Prepared and paused: seek if asked, then resume from there.
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlayerState.Playing);
        }
    }

    /** Pausing while preparing leaves the track prepared but not started. */
    private void pause() {
        // In Stopped or Paused, nothing happens.
        if (state == PlayerState.Playing) {
            player.pause();
            // Sends the exact position at the pause, because the periodic updates stop once the
            // state leaves Playing.
            sendPosition();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // No player call here: onPrepared sees Paused and does not start the track.
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    /** Moves on by the playlist's repeat and shuffle modes; past the end it stops. */
    private void moveOn(Playlist.MoveTrigger trigger) {
        if (playlist != null) {
            // next moves the playlist's index by its repeat and shuffle modes; an index with no
            // item makes startTrack stop.
            playlist.next(trigger);
            moveTo(playlist.getCurrentIndex());
        }
    }

    /** A stopped player only takes the track at index as its place; otherwise it starts it. */
    private void moveTo(int index) {
        // Paused and Preparing also start the new track, so skipping while paused plays the next
        // one.
        if (state != PlayerState.Stopped) {
            startTrack(index, -1);
            return;
        }
        // Stopped: only the place and TRACK_CHANGED are updated; no player is created, and
        // currentItem is null when the index has no item.
        currentIndex = index;
        currentItem = playlist.getItem(index);
        sendTrackChanged();
    }

    /** Starts preparing the track at index from its start, or seekTo ms; no such track stops. */
    private void startTrack(int index, int seekTo) {
        // Released first, so only one MediaPlayer exists at a time; this also clears prepared and
        // stops the position updates.
        releasePlayer();
        // currentItem still holds the old track here, so the old track is the one marked STOPPED
        // in the cache.
        markCache(currentItem, CacheItem.CacheState.STOPPED);
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            // An index with no item, or no playlist, clears the place and stops.
            currentIndex = -1;
            currentItem = null;
            setState(PlayerState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;
        // Applied in onPrepared; -1 or 0 means starting from the beginning.
        pendingSeek = seekTo;
        sendTrackChanged();
        // Sent before preparing, so screens show the new title at once.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED"));

        player = new MediaPlayer();
        // This service receives the prepared, completion and error callbacks of every player it
        // creates.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // prepareAsync returns at once; the outcome comes through onPrepared or onError.
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any exception while setting the source goes to fail, and the state never passes
            // through Preparing.
            fail();
            return;
        }
        // Set after prepareAsync, so the broadcast and the notification show Preparing until
        // onPrepared.
        setState(PlayerState.Preparing);
    }

    /**
     * A bundled asset is read from the playlist folder in the assets. Any other track plays from
     * its cached download when the shared cache has the file, else from its uri.
     */
    private void setDataSource(AudioItem item) throws IOException {
        // Reset for each track, so the flags describe only the current source.
        streaming = false;
        localFile = false;
        if (item.isAsset()) {
            // getAssetPath puts playlist.folder in front of the uri; openFd opens only assets
            // stored uncompressed in the package.
            AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                fd.close();
            }
            return;
        }
        // Always the shared cache file, whichever playlist is playing; if it is not registered,
        // every track plays from its uri.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        String path = (cacheMap != null) ? cacheMap.getDownloadedPath(item.uri) : null;
        if (path != null) {
            // A downloaded copy is used before the uri and does not count as streaming.
            player.setDataSource(path);
            localFile = true;
        } else {
            player.setDataSource(item.uri);
            // A LOCAL item played from its uri counts as a local file; a REMOTE, STREAM or
            // PLAYLIST item counts as streaming.
            streaming = item.isRemote();
            localFile = item.isLocal();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only a positive position causes a seek, since 0 is the start anyway.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        // A pause that came while preparing keeps the track from starting.
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Moves on as a track end, by the repeat and shuffle modes; past the end, startTrack sets
        // the state to Stopped.
        moveOn(Playlist.MoveTrigger.TRACK_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // after it.
        return true;
    }

    /** Stops, then reports the track that could not be played. */
    private void fail() {
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        // stop does not clear currentItem, so the message can name the uri that failed.
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_message, currentItem.uri));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        // The position chain is removed before the player is released, so no tick reads a released
        // player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so getCurrentPosition returns -1 afterwards.
        prepared = false;
    }

    /**
     * Sets the state on the service and its playlist and broadcasts it. Playing starts the
     * position updates; the notification shows while preparing or playing, stays without the
     * foreground while paused and goes when stopped.
     */
    private void setState(PlayerState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            // The playlist mirrors the state for screens that hold the playlist rather than the
            // service.
            list.playerState = newState;
        }
        if (newState == PlayerState.Playing) {
            // Streaming tracks are marked STREAMING and others PLAYING; Preparing leaves the mark
            // as it was.
            markCache(currentItem, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        } else if (newState == PlayerState.Paused) {
            markCache(currentItem, CacheItem.CacheState.PAUSED);
        } else if (newState == PlayerState.Stopped) {
            markCache(currentItem, CacheItem.CacheState.STOPPED);
        }
        // CURRENT_ITEM is parcelled into the intent, and it is left out when no track is set.
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentItem);
        }
        broadcastManager.sendBroadcast(intent);

        // The chain is removed on every change and posted again only for Playing, so at most one
        // chain runs.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing) {
            handler.post(positionUpdater);
        }
        // Preparing and Playing both hold the foreground with the now-playing title; each call
        // replaces the notification that has the same id.
        if (newState == PlayerState.Playing || newState == PlayerState.Preparing) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getNowPlayingText())
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        } else {
            // Paused keeps the notification but leaves the foreground; Stopped also removes the
            // notification.
            stopForeground(newState == PlayerState.Stopped);
        }
    }

    /**
     * Keeps the track's mark in the shared cache in step with the player, as the screens' cache
     * sync sets it, so their status lines and rows read the player's state from the cache.
     */
    private void markCache(AudioItem item, CacheItem.CacheState mark) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        // Does nothing when there is no track or the shared cache map is not registered.
        if (item != null && cacheMap != null) {
            cacheMap.setStatus(item.uri, mark);
        }
    }

    private void sendPosition() {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        // Called only while Playing or when pausing from Playing, when currentItem is always set.
        intent.putExtra(EXTRA_PREFIX + "FILE", currentItem.uri);
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendTrackChanged() {
        Intent intent = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        // -1 when the service has no track.
        intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", currentIndex);
        broadcastManager.sendBroadcast(intent);
    }
}
