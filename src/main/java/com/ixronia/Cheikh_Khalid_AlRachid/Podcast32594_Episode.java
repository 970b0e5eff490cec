/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound local services: an audio player and an audio cache. onStart takes the playlist
 * from the playlist manager and picks the track from the earlier index or the launching intent. It
 * then binds both services and registers three local broadcast receivers; onStop saves the cache,
 * unbinds both and unregisters the receivers. Playback commands reach the audio service as
 * started-service intents. Download, delete and progress calls go straight to the cache service
 * object when it is bound, and as intents when it is not. Broadcasts from the player, the cache
 * and the downloader flow back into showTrack, syncPlaybackState, the status text, the seek bar
 * and menu visibility, all keyed on the shared fields playlist and trackIndex.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast32594_Episode extends AndromoActivity {
    /**
     * Gates the download-related items: the context menu offers Download and Download-and-play
     * only when it is set, and onPrepareOptionsMenu hides the download, cancel and delete items
     * while it is false.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the id has not been looked up yet; onCreate looks it up once, and showTrack later
     * passes it to ActivityLabels.lookupName.
     */
    int analyticsId = -1;

    // Playlist and current track index
    private Playlist playlist;
    /**
     * -1 means no episode is shown yet. Only showTrack sets it, and only when the playlist has an
     * item at the new index. It is saved under "Track" in onSaveInstanceState. Comparing it with
     * the service's currentIndex is how the screen decides whether the service is playing the
     * episode on display.
     */
    private int trackIndex = -1;

    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;

    /**
     * Replaced from preferences in each onStart. playTrack uses it only for remote items that are
     * not cached: STREAM plays at once, and any other mode queues a download instead.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    private int toolbarColor;

    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread;
     * the DELETED broadcast uses it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;

    // Blinking support
    private boolean blinkVisible;
    /**
     * Each run flips currentTimeText between visible and invisible. blinkVisible holds the
     * visibility to apply next, so consecutive runs alternate. Runs do nothing until
     * currentTimeText has been looked up by setCurrentTimeText.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Player controls
    private int tintColor = 0xDFFFFFFF; // Gray/white color filter for drawable
    /**
     * The clickable area around the play and pause buttons. updateControlButtons swaps its click
     * listener so that tapping it pauses while this track plays and plays otherwise.
     */
    private View buttonsView;
    private ImageButton playButton, pauseButton;
    /**
     * Looked up lazily by the setter helpers. onStop nulls statusText and seekBar, so the next use
     * finds them again.
     */
    private TextView statusText, currentTimeText, totalTimeText;
    private SeekBar seekBar;

    // Icons and menus
    private MenuItem gotoTrackItem;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why every place
     * that toggles their visibility checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily by hideDownloadProgress and the downloader PROGRESS handler; shown only
     * while PROGRESS broadcasts report bytes below the total.
     */
    private ProgressBar downloadProgress;

    /**
     * One instance each, so updateControlButtons can swap buttonsView between the two without
     * allocating new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Audio service and sync
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives. serviceBinding is cleared only in onStop. onStart binds only when both are false,
     * and onStop unbinds when either is set, so a bind still in flight is also released.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * On connection, reconciles this screen's playlist with the service's. The screen either
     * adopts the service's playlist, hands its own to the service, or leaves a busy foreign
     * playlist alone, and then refreshes the menus and the blink state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            // Just in case we could not get the service...
            if (audioService == null) {
                // Without a service object serviceBound stays false, so a later startAndBind will
                // bind again.
                return;
            }

            serviceBound = true;

            // Synchronize user interface with what's happening in the service
            syncPlaybackState();

            // New screen but has playlist from before
            if (playlist != null) {
                // Does service have a playlist?
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases follow. If the service has a playlist that matches ours, we adopt
                // its object. If it has a different playlist that is idle, we hand ours over. If
                // it has none, we also hand ours over. A different playlist that is preparing,
                // playing or paused is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Update existing playlist with service one, assuming they are from the same logical program
                    if (playlist.matches(servicePlaylist)) {
                        // Taking the service's own object means getCurrentIndex, getCurrentItem
                        // and playerState read here follow the service as it moves between tracks.
                        playlist = servicePlaylist;
                    } else {
                        // Let's play this playlist, if service is not preparing/playing/paused some other playlist
                        if (servicePlaylist.playerState != AudioService.PlayerState.Preparing
                                && servicePlaylist.playerState != AudioService.PlayerState.Playing
                                && servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                            audioService.setPlaylist(playlist);
                            // Player type 2 tags the playlist as this kind of player. The
                            // else-branch below adopts a service playlist only when
                            // getPlayerType() is 2.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // Let's tell the service to play this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Invalidate menus
                supportInvalidateOptionsMenu();

                // Stop blinking if paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlayerState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.matches(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // Activity does not have playlist, but maybe the service already does.
                // This can happen in case AudioService has been started from somewhere else.
                Playlist servicePlaylist = audioService.getPlaylist();
                // This branch covers a service started by another screen or a notification. It
                // takes over only a non-empty playlist that was registered with player type 2.
                if (servicePlaylist != null
                        && servicePlaylist.size() > 0
                        && (audioService.getPlayerType() == 2)) {
                    // Check playlist class name - in case there are multiple instances of this activity class
                    String currentClassName = getClass().getName();
                    // Either the exact class name recorded in the playlist, or any class name
                    // containing the playlist's name, counts as belonging to this screen. Other
                    // screens' playlists are therefore not shown here.
                    if (currentClassName.equals(servicePlaylist.className)
                            || currentClassName.contains(servicePlaylist.name)) {
                        playlist = servicePlaylist;
                        // Opens on the episode the service is currently on, which also sets
                        // trackIndex.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceBound = false;
            // Clearing the reference makes every helper that checks audioService for null fall
            // back to its no-service path.
            audioService = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * On connection, loads the cache registry and brings the shown episode's cache status, saved
     * position and download menu items up to date.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Set even when the reference turns out null, so onStop still unbinds this connection.
            cacheBound = true;

            if (audioCacheService != null) {
                // Loads the shared cache file first and then calls mergeAndDeleteCache with this
                // podcast's own file. onStart runs the same pair when the service is already
                // bound.
                audioCacheService.loadFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Podcast32594_cache.dat");

                // Update seek position
                if (playlist != null) {
                    // getItem may give null, for example before any track is shown, which skips
                    // the status and progress refresh; the menu items are still updated.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Update cache status (downloaded, downloading etc.)
                        updateCacheStatus(audioItem.uri);

                        // If service is not playing this track, update progress position
                        if (!(audioService != null
                                && playlist.matches(audioService.getPlaylist())
                                && audioService.currentIndex == trackIndex)) {
                            restoreSavedProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            cacheBound = false;
            audioCacheService = null;
        }
    };
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Refreshes the seek bar and current time once a second. It moves the bar only when the
     * service is on the displayed track. It keeps rescheduling itself while the service plays
     * anything and stops once the service pauses or stops. After onStop nulls seekBar, the next
     * run fails the first check and the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean currentTrackPlaying = (playlist != null && playlist.matches(audioService.getPlaylist())
                        && audioService.currentIndex == trackIndex);

                if (currentTrackPlaying) {
                    int mSec = audioService.getCurrentPosition();
                    // A position of 0 or less, for example while the player is still at the start,
                    // shows 0:00 instead of a formatted time.
                    if (mSec > 0) {
                        seekBar.setProgress(mSec);
                        setCurrentTimeText(TimeFormat.formatMillis(mSec));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Schedule next update
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Lazy lookup needed because onStop clears seekBar; a null result means the layout has no seek
     * bar, and callers skip the bar then.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's own status for the URI and uses the fallback only when the cache reports
     * NONE or is not bound. For example, DOWNLOADED stays DOWNLOADED, while NONE with fallback
     * PLAYING gives PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = (audioCacheService != null) ?
                audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        if (status != CacheItem.CacheState.NONE) {
            return status;
        }
        return fallback;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32594_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish(); // End player activity

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be obtained here, before onStart registers the three receivers with it and onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32594_activity_title);

        // View.NO_ID lets the inflated controls keep the id given in their own layout.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls layout is set before inflate(), and inflate() replaces the stub in the
            // view tree with it.
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                // Nothing inflated, hide the stub
                viewStub.setVisibility(View.GONE);
            }
        }

        // Player controls
        if (playButton == null) {
            // The buttons are looked up after the stub is inflated, because they live in the
            // episode_controls layout.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play button, pause button and button area are all registered, so a long press on
            // any of them opens the same context menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Get analytics ID
        if (analyticsId == -1) {
            // Looked up once per instance, since the -1 check skips the lookup once an id is
            // stored.
            analyticsId = ActivityLabels.lookupId(this, "com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594");
        }

        // Restore current track
        if (savedInstanceState != null) {
            // Bundle.getInt gives 0 when the key is absent. onSaveInstanceState writes "Track" on
            // every save, including -1 for no track, and onStart later shows this index when it is
            // not -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // No current track yet, take it from the intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // A missing TRACK_INDEX extra gives -1, which showTrack passes to getItem.
                int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32594_PlaylistManager.getCurrentPlaylist();
                showTrack(newIndex);
            }
        }

        // onDelayedAdLoad repeats this load into the same container.
        AdLoader.load(this, findViewById(R.id.contentAdLayout));

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarTint take the text color of the toolbar theme.
        applyToolbarTint(-1); // Default icon color
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // This branch covers episodes that can be played directly: an index with no item, a
            // non-remote item, or an item already in the cache. Only Play, Pause and Stop are
            // offered here.
            if (audioItem == null || !audioItem.isRemote() || audioCacheService.isCached(getCurrentUri())) {
                // No file to download or file already downloaded
                if (audioService == null) {
                    // No audio service
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Audio service running
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // File not downloaded or being downloaded
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 11,
                        R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered only when the cache status is none of the five listed. For
                // example, a QUEUED episode can still be streamed, but a DOWNLOADING or STREAMING
                // one cannot.
                boolean notStreaming = true;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getStatus(getCurrentUri());
                    if (status == CacheItem.CacheState.STREAMING
                            || status == CacheItem.CacheState.DOWNLOADING
                            || status == CacheItem.CacheState.DOWNLOADED
                            || status == CacheItem.CacheState.PLAYING
                            || status == CacheItem.CacheState.PAUSED) {
                        notStreaming = false;
                    }
                } else {
                    notStreaming = false;
                }
                if (notStreaming) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackPlaying is checked first, so audioService is known to be non-null
                // before isPlaying is called.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only once the bar has moved past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached episode, whichever branch ran above.
            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The pending intent is passed with autoplay set, whether the request goes
                        // to the bound cache service or by intent.
                        PendingIntent playIntent = Podcast32594.createPlayIntent(this, playlist,
                            trackIndex, audioItem.title, RequestCodes.next());

                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownloadFull(getCurrentUri(), false,
                                true, playIntent);
                        } else {
                            // No service object, create and start service.
                            intent = new Intent(
                                    "com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;

            case 12: // Download
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(getCurrentUri(), false);
                } else {
                    // No service object, create and start service.
                    intent = new Intent(
                            "com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13: // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 15: // Play
                // Play uses the preferred mode from preferences, while Stream forces STREAM even
                // when the preference says to download first.
                playTrack(playbackMode);
                break;

            case 14: // Stream
                playTrack(PlayMode.STREAM);
                break;

            case 16: // Pause
                // Pause acts only when the service is on this exact track, because pausePlayback
                // checks the same condition again.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17: // Stop
                // Stop acts whenever the service has this playlist, even if it is on another
                // episode of it.
                if (isCurrentPlaylistPlaying()) {
                    // Send stop intent to service
                    intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // Rewind
                // Seeks the service to 0 and stores 0 for the playlist's current item, which is
                // the service's track and may differ from the one shown. The bar is zeroed only
                // when the shown track is the one playing.
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        // Persist 0 as the current time
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case 19: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    // When the cache service is not bound, the deletion goes as a DELETE start
                    // intent with the URI.
                    intent = new Intent(
                            "com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break out of the switch.
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled, the share item is pinned to the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Share intent
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes first, so a later getIntent in onStart reads this new intent's
        // TRACK_INDEX and not the original one.
        if (intent != null) {
            setIntent(intent);

            // Update playlist if necessary
            Playlist existingPlaylist = Podcast32594_PlaylistManager.getCurrentPlaylist();
            // The playlist is replaced only when the manager has one, so a null from the manager
            // keeps the playlist already shown.
            if (existingPlaylist != null) {
                playlist = existingPlaylist;
            }
            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // -1 means the intent named no track, and the episode on screen stays as it is.
            if (newIndex != -1) {
                // Got new track index
                showTrack(newIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(getCurrentUri(), false);
                } else {
                    // No service object, create and start service.
                    intent = new Intent(
                            "com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    intent = new Intent(
                            "com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            // Jumps to the episode the service's playlist is on. For example, with the service on
            // index 3 and index 1 shown, showTrack(3) runs. It shows a toast when there is no
            // current track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Same steps as context item 18: seek to 0, store 0 for the playlist's current item,
            // and zero the bar only when that item is the one shown.
            case R.id.rewind:
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        // Persist 0 as the current time
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isCurrentPlaylistPlaying()) {
                    // Send stop intent to service
                    intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.share:
                // SHARE
                String shareText = "";
                String sharedName = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        sharedName = audioItem.title;
                        String artist = audioItem.artist;
                        String albumName = audioItem.album;
                        String date = audioItem.date;

                        // Add extra info etc if found
                        boolean haveArtist = (artist != null && artist.length() > 0);
                        boolean haveAlbum = (albumName != null && albumName.length() > 0);
                        boolean haveDate = (date != null && date.length() > 0);
                        if (haveArtist || haveAlbum || haveDate) {
                            sharedName += " (";
                            if (haveArtist) {
                                sharedName += artist;
                                if (haveAlbum) {
                                    sharedName += ", " + albumName;
                                }
                                if (haveDate) {
                                    // A date that DateParser cannot parse is left out of the text.
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        sharedName += ", " + DateUtils.formatDateTime(
                                                this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL
                                                        | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (haveAlbum) {
                                sharedName += albumName;
                                if (haveDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        sharedName += ", " + DateUtils.formatDateTime(
                                                this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL
                                                        | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (haveDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    sharedName += DateUtils.formatDateTime(
                                            this, parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            sharedName += ")";
                        }

                        sharedName += " ";
                        sharedName += audioItem.uri;
                        shareText = sharedName;
                    }
                    sharedName = shareText;
                }
                // The text goes out as a plain-text ACTION_SEND, wrapped in the listening_to
                // string resource.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, sharedName));
                startActivity(intent);
                return true;

            case R.id.preferences:
                // PREFERENCES
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the menu is shown. It recomputes the go-to-track and download items from the
     * current services, so stale visibility set elsewhere is corrected before display.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track -menu item
        if (gotoTrackItem != null) {
            // Go-to-track is visible when the service has this playlist and is on an episode other
            // than the one shown. For example, it shows when the service is on index 2 and this
            // screen shows 0. It stays hidden when the current index is -1.
            if (playlist != null && audioService != null) {
                boolean currentPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(currentPlaylistPlaying
                        && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            // Download menu items
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // An episode counts as downloadable when it exists, is remote and is not yet cached.
            // Delete, in contrast, needs a remote episode that is cached.
            boolean downloadable = audioItem != null && audioItem.isRemote()
                    && !audioCacheService.isCached(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote()
                        && audioCacheService.isCached(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the shown index so that onCreate can restore it under "Track".
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get playlist if not set
        if (playlist == null) {
            // Keeps a playlist already held, for example one adopted from the service or set by
            // onNewIntent, and asks the manager only when there is none.
            playlist = Podcast32594_PlaylistManager.getCurrentPlaylist();
        }

        // Update display
        if (playlist != null) {
            int index;
            // An index already shown or restored takes priority over the index in the launching
            // intent.
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Update playback mode from preferences
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService, so a second onStart before the callback arrives
            // does not bind twice. bindService hands this intent to the service's onBind, not to
            // onStartCommand.
            serviceBinding = true;
            Intent intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.audio.action.START",
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while this screen is bound.
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When the cache is still bound from earlier, the registry is reloaded and merged,
            // just as onServiceConnected does.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.loadFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Podcast32594_cache.dat");
            }
        }

        // Register for audio service status-changed broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.STATE_CHANGED");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for file downloader status-changed broadcasts
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        // Register for audio cache service status-changed broadcasts
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Sync to existing service and its playlist, if exists
        syncPlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Asks for the cache to be saved before the reference is cleared below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds whether the connection is live or still pending, and clears both flags so the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Unregister receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Release views
        statusText = null;
        seekBar = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleTextColor /*-1 if not determined*/) {
        // -1 means no background color was found, and only the tint step runs then.
        if (bgColor != -1) {
            // Set view background
            toolbarColor = bgColor;
            LinearLayout parent = findViewById(R.id.music_controls);
            if (parent != null) {
                parent.setBackgroundColor(toolbarColor);
            }
            parent = findViewById(R.id.episode_header);
            if (parent != null) {
                parent.setBackgroundColor(toolbarColor);
            }
        }

        // Toolbar related
        applyToolbarTint(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Adds the item only if its id is not already in the menu, so each id appears at most once.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int menuOptionId, int menuStringId) {
        if (menu.findItem(menuOptionId) == null) {
            menu.add(Menu.NONE, menuOptionId, Menu.NONE, menuStringId);
        }
    }

    /**
     * An explicit color wins. For -1, the toolbar theme's text color is used if the theme
     * attribute resolves. Otherwise the last tintColor is kept, starting from its field default.
     * The chosen color is applied to the play and pause icons and to five text views.
     */
    private void applyToolbarTint(int toolbarTextColor) { // which can be -1
        // Without a given color, take the text color of the toolbar theme
        if (toolbarTextColor != -1) {
            tintColor = toolbarTextColor;
        } else {
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // resolveAttribute gives 0 when the theme defines no toolbar theme, and tintColor is
            // then left unchanged.
            if (toolbarThemeResId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                tintColor = toolbarTextColor;
            }
        }

        // Update control button colors
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * startService delivers the action intent to the service. A new bind happens only when the
     * service is not bound yet. When it already is, onServiceConnected will not fire again, so the
     * UI is synced right away.
     */
    private void startAndBind(Intent audioServiceIntent) {
        startService(audioServiceIntent);

        // Ensure service object
        if (!serviceBound) {
            serviceBinding = true;
            bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            syncPlaybackState();
        }
    }

    /**
     * Null or empty names never match, so broadcasts without a file, and the empty URI returned
     * when no track is shown, are ignored.
     */
    private boolean isCurrentFile(String fileName) {
        return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri()));
    }

    /**
     * Compares playlists only; isCurrentTrackPlaying below also requires the service's index to
     * equal trackIndex.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return (status == CacheItem.CacheState.QUEUED
                || status == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isCurrentTrackPlaying() {
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex);
    }

    /**
     * Example results: NONE, CANCELLED, STREAMING, PAUSED or ERROR allow a download, while QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING do not. With no cache service it gives false.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        // Can download unless queued, downloading, already downloaded or playing
        return (status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Plays the shown episode by one of three routes. Local or asset files get a PLAY intent.
     * Cached remote files get PLAY with the cached status shown. Uncached remote files are either
     * streamed with PLAY or queued for download, depending on playMode. Each PLAY carries the seek
     * bar position so playback resumes where the bar is.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Update the service's playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocal() || audioItem.isAsset()) {
                    Intent serviceIntent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE", 2);

                    // The bar position in milliseconds is sent as the start offset and also stored
                    // as the episode's saved progress.
                    int seekPosition = getSeekPosition();
                    serviceIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);

                    startAndBind(serviceIntent);
                } else if (!audioItem.source.isLiveStream() && audioItem.isRemote()) {
                    // Is Cache online?
                    if (audioCacheService == null) {
                        // Remote playback needs the cache to decide between cached and streamed
                        // playback, so without the service it only shows a toast and stops.
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    int seekPosition;
                    Intent serviceIntent;
                    if (audioCacheService.isCached(audioItem.uri)) {
                        serviceIntent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE", 2);

                        seekPosition = getSeekPosition();
                        serviceIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(audioItem.uri, seekPosition);

                        // The status defaults to PLAYING and shows STREAMING only when the service
                        // is already streaming this same URI.
                        CacheItem.CacheState currentStatus = CacheItem.CacheState.PLAYING;
                        if (audioService != null) {
                            // Check status
                            AudioItem currentAudioItem = audioService.getCurrentItem();
                            if (isCurrentFile(currentAudioItem.uri)) {
                                if (audioService.isStreaming()) {
                                    // Stream already playing
                                    currentStatus = CacheItem.CacheState.STREAMING;
                                }
                            }
                        }
                        setStatusText(currentStatus);
                        startAndBind(serviceIntent);
                    } else {
                        if (playMode == PlayMode.STREAM) {
                            serviceIntent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE", 2);

                            seekPosition = getSeekPosition();
                            serviceIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(audioItem.uri, seekPosition);

                            // The mirror case: the status defaults to STREAMING and shows PLAYING
                            // only when the service is already playing this URI from a local file.
                            CacheItem.CacheState currentStatus = CacheItem.CacheState.STREAMING;
                            if (audioService != null) {
                                // Check status
                                AudioItem currentAudioItem = audioService.getCurrentItem();
                                if (isCurrentFile(currentAudioItem.uri)) {
                                    if (audioService.isPlayingLocalFile()) {
                                        // File playing
                                        currentStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                            }
                            setStatusText(currentStatus);
                            startAndBind(serviceIntent);
                        } else { // Download, then play
                            // Nothing happens when canDownload refuses, for example while the
                            // episode is already QUEUED or DOWNLOADING.
                            if (canDownload(audioItem.uri)) {
                                String uri = audioItem.uri;
                                if (uri != null && uri.length() > 0) {
                                    if (NetworkUtil.isExternalStorageAvailable()) {
                                        // The bar position is stored as the episode's progress
                                        // before the download is queued, and a false return from
                                        // enqueueDownload shows a toast.
                                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                        if (!audioCacheService.enqueueDownload(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // External storage not available
                                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * playing=true hides Play, shows Pause and points the button area at the pause listener; false
     * does the opposite. Missing views are looked up first and skipped if still absent.
     */
    private void updateControlButtons(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    // Update track display
    private void showTrack(int newTrackIndex) {
        // An index with no item leaves everything unchanged, including trackIndex, so the screen
        // keeps the previous episode.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(newTrackIndex);
            if (audioItem != null) {
                trackIndex = newTrackIndex; // Current track

                TextView textView;
                String titleString = audioItem.title;
                String descriptionString = audioItem.description;

                String dateString = "";
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date publishDate = DateParser.parse(audioItem.date);
                    Date currentDate = new Date();
                    if (publishDate != null) {
                        // Shows the publish time relative to now at minute resolution with
                        // abbreviated units. A date that cannot be parsed is shown as the raw
                        // string.
                        dateString = DateUtils.getRelativeTimeSpanString(publishDate.getTime(),
                            currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // Received invalid date format, show as-is
                        dateString = audioItem.date;
                    }
                }

                // Title
                textView = findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(titleString);
                }

                // Track x of y text
                String trackString = "";
                textView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The index is shown one-based: index 0 in a 12-episode playlist gives the
                    // x_of_y string with 1 and 12.
                    trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackString);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Date
                textView = findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateString);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                textView = findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description string; an empty one is set as
                    // is.
                    textView.setText((descriptionString != null) ?
                        descriptionString : getString(R.string.no_description));
                }

                // Artist text
                String entryArtist = "";
                textView = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if (entryArtist.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(entryArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Cache status
                updateCacheStatus(audioItem.uri);

                // Hide download progress unless currently downloading
                CacheItem.CacheState status = CacheItem.CacheState.NONE;
                if (audioCacheService != null) {
                    status = audioCacheService.getStatus(audioItem.uri);
                }
                // The progress bar stays only while the episode is DOWNLOADING; any other status,
                // or no cache service, hides it.
                if (status != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreSavedProgress(audioItem.uri);
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormat.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        // Durations are in seconds while positions are in milliseconds, so 95
                        // seconds gives a bar max of 95000, in the same units the service reports.
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // Update go-to-track menu item
                updateGotoTrackItem();

                // Update menus
                updateMenuItems();

                // Update buttons, if necessary
                if (audioService != null) {
                    // With the service bound, the buttons, blink state and status follow the
                    // player state. Without it, the cache status set above remains.
                    boolean playing = audioService.isPlaying();
                    updateControlButtons(playing);

                    // Show correct status
                    AudioService.PlayerState playerState = audioService.getState();
                    CacheItem.CacheState displayStatus;
                    if (playerState == AudioService.PlayerState.Playing) {
                        syncPlaybackState();
                        startBlinking();
                        displayStatus = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
                        setStatusText(displayStatus);
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        stopBlinking();
                        displayStatus = CacheItem.CacheState.PAUSED;
                        setStatusText(displayStatus);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        displayStatus = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
                        setStatusText(displayStatus);
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        // Preparing shows "buffering" only for remote episodes that are not
                        // cached, since local or cached files play without a network wait.
                        startBlinking();
                        if (playlist != null) {
                            AudioItem shownItem = playlist.getItem(trackIndex);
                            if (shownItem != null && shownItem.isRemote()
                                    && (audioCacheService == null
                                        || !audioCacheService.isCached(shownItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(
                        ActivityLabels.lookupName(this, analyticsId)).append(")");
            }
        }
    }

    /**
     * Points the seek bar at either the live player or the saved position. When the service is
     * prepared on this exact track, max, position and total time come from the service and
     * progressUpdater starts. Otherwise the bar shows the cache's saved progress, or 0. Nothing
     * happens until both the bar and the service exist.
     */
    private void syncPlaybackState() {
        // UI
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Should we resume seek bar?
            boolean currentPlaylistPlaying = (playlist != null
                    && playlist.matches(audioService.getPlaylist()));
            boolean currentTrackPlaying = (currentPlaylistPlaying
                    && audioService.currentIndex == trackIndex);
            if (audioService.isPrepared() && currentTrackPlaying) {
                // Here the max is the service's duration in milliseconds; it replaces the value
                // showTrack derived from the item's duration.
                seekBar.setMax(audioService.getDuration());

                // setProgress() notifies OnSeekBarChangeListener with fromUser == false
                int mSec = audioService.getCurrentPosition();
                if (mSec > 0) {
                    seekBar.setProgress(mSec);
                    setCurrentTimeText(TimeFormat.formatMillis(mSec));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText((duration > 0) ? TimeFormat.formatMillis(duration) : "0:00");

                // Progress update
                if (audioService.isPlaying()) {
                    // Starts the once-a-second refresh that progressUpdater then keeps going while
                    // playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && audioItem != null) {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on each sync, so only the latest one, built on the current
            // fields, handles drags.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress,
                        boolean fromUser) {
                    if (!fromUser) {
                        // Ignore intentional programmatic change
                        return;
                    }
                    if (audioService != null) {
                        boolean currentPlaylistPlaying = (playlist != null
                                        && playlist.matches(audioService.getPlaylist()));
                        boolean currentTrackPlaying = (currentPlaylistPlaying
                                        && audioService.currentIndex == trackIndex);
                        if (currentTrackPlaying) {
                            // Dragging seeks the service only when it is on this track. Otherwise
                            // the position is just stored, and a later playTrack starts from it
                            // through getSeekPosition.
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
            });

            // Click intent based on playback state
            // The button area switches between pause and play handlers depending on whether the
            // service is playing this exact track.
            updateControlButtons(audioService.isPlaying() && currentTrackPlaying);
        }
    }

    /**
     * Unlike syncPlaybackState, this zeroes the display without consulting the saved progress.
     */
    private void resetSeekBar() {
        // Reset seek bar and current time
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Visible only when the service is bound, a track is shown, the service has this playlist and
     * its current index differs from trackIndex. The menu is invalidated only when visibility
     * actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean currentlyVisible = gotoTrackItem.isVisible();
            boolean visibleAfter = !(audioService == null
                    || trackIndex == -1 || !isCurrentPlaylistPlaying() ||
                    (playlist != null && playlist.getCurrentIndex() == trackIndex));
            if (currentlyVisible != visibleAfter) {
                gotoTrackItem.setVisible(visibleAfter);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items and counts the ones whose visibility
     * changes, so the menu is invalidated once at most, and not at all when nothing changed.
     */
    private void updateMenuItems() {
        int changedItemCount = 0;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable = audioItem != null && audioItem.isRemote()
                    && !audioCacheService.isCached(uri);

            // Update download menu items, only where visibility changes
            if (downloadItem != null) {
                boolean currentlyVisible = downloadItem.isVisible();
                boolean visibleAfter = (downloadable && canDownload(uri));

                if (currentlyVisible != visibleAfter) {
                    downloadItem.setVisible(visibleAfter);
                    ++changedItemCount;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentlyVisible = cancelDownloadItem.isVisible();
                // Cancel is shown here only while the status is DOWNLOADING, whereas
                // onPrepareOptionsMenu also shows it for QUEUED.
                boolean visibleAfter = (downloadable && isDownloading(uri));

                if (currentlyVisible != visibleAfter) {
                    cancelDownloadItem.setVisible(visibleAfter);
                    ++changedItemCount;
                }
            }
            if (deleteItem != null) {
                boolean currentlyVisible = deleteItem.isVisible();
                boolean visibleAfter = (audioItem != null && audioItem.isRemote()
                        && audioCacheService.isCached(getCurrentUri()));

                if (currentlyVisible != visibleAfter) {
                    deleteItem.setVisible(visibleAfter);
                    ++changedItemCount;
                }
            }
        } else {
            // Hide all download-related menu items

            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                ++changedItemCount;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                ++changedItemCount;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                ++changedItemCount;
            }
        }

        if (changedItemCount > 0) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // Restore progress position
    private void restoreSavedProgress(String uri) {
        if (audioCacheService != null) {
            int mSec = audioCacheService.getProgress(uri);
            if (mSec > 0 && getSeekBar() != null) {
                seekBar.setProgress(mSec);
                setCurrentTimeText(TimeFormat.formatMillis(mSec));
            }
        }
    }

    /**
     * With no cache service the status text is left unchanged.
     */
    private void updateCacheStatus(String uri) {
        // Show correct status
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(uri));
        }
    }

    /**
     * Gives the bar position in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusMessage(String string) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(string);
        }
    }

    /**
     * The cache entry is marked PAUSED before the PAUSE intent goes out. Both steps are skipped
     * unless the service is on this exact track.
     */
    private void pausePlayback() {
        if (isCurrentTrackPlaying()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }

            // PAUSE button
            Intent intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void stopBlinking() {
        // Stop blinking
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Requires the time view to have been looked up already. Blinking starts from a visible state,
     * so the text does not vanish at once.
     */
    private void startBlinking() {
        // Blink current time text when waiting
        if (blinkController != null && currentTimeText != null) {
            blinkController.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives an empty string when there is no playlist or no item at trackIndex; isCurrentFile
     * treats that as matching nothing.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * STOPPED and READY show a blank status; any other state shows its own label.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED
                    || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        return (audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
    }

    // Store the playback position (if known) together with the status
    private void persistPlaybackStatus(String uri, CacheItem.CacheState status) {
        // Unless the audio service is on this track the position is -1, and only the status is
        // stored. Otherwise the current position is stored with the status.
        if (uri != null && audioCacheService != null && playlist != null) {
            int position;
            if (isCurrentTrackPlaying()) {
                position = audioService.getCurrentPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setProgressAndStatus(uri, position, status);
                return;
            }
            audioCacheService.setStatus(uri, status);
        }
    }

    /**
     * Handles cache-service broadcasts. Except for LOADED, each one acts only when the URI in the
     * broadcast is the episode shown, and it updates the status text and menu items to match.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache file loaded
                String filename = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME");
                // Only the shared cache file and this podcast's own file trigger a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast32594_cache.dat"))) {
                    updateMenuItems();
                }
                return;
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Handle Cache Service -- update menu
                String fileName = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    updateMenuItems();
                }
                return;
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Update current cache registry status
                String fileName = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    // Successfully downloaded
                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    // Stores DOWNLOADED together with the live position when the service is on
                    // this track, and the status alone otherwise.
                    persistPlaybackStatus(fileName, CacheItem.CacheState.DOWNLOADED);
                }
                return;
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Restore the status text after a delay
                    if (handler != null) {
                        // After 4.5 seconds the "deleted" message is replaced. It shows PLAYING or
                        // PAUSED from the player, or the cache's current status when the player is
                        // idle or not bound.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    // If playing show Playing...
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }

                    // Also display toast
                    Toast.makeText(Podcast32594_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
                return;
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download cancelled
                String fileName = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
                return;
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ERROR".equals(action)) {
                // Problem
                String fileName = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context
                                .getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
                return;
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    String stateName = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.STATUS");
                    if (stateName != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // CacheState constant.
                        setStatusText(CacheItem.CacheState.valueOf(stateName));
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays the shown episode in the preferred mode, through playTrack.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Single click play of current Playlist and track index
            playTrack(playbackMode);

            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Handles player broadcasts: state changes, position updates, track changes and errors. A
     * state change for the episode on screen updates the buttons, blink state and status; any
     * other state change resets the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.STATE");
                int playerType = intent.getIntExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE", 0);
                AudioItem track = intent.getParcelableExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.CURRENT_ITEM");

                // Only broadcasts from player type 2 with a current item are considered for this
                // screen.
                if (playerType == 2
                        && playlist != null && track != null) {
                    // Check correct track
                    if (playlist.getCurrentIndex() == trackIndex && track.matches(playlist.getCurrentItem())) {
                        // Update buttons
                        updateControlButtons(AudioService.PlayerState.valueOf(stateName) ==
                                AudioService.PlayerState.Playing);

                        // Blinking and status text updates
                        CacheItem.CacheState displayStatus;
                        AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                        if (playerState == AudioService.PlayerState.Playing) {
                            syncPlaybackState();
                            startBlinking();
                            displayStatus = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
                            setStatusText(displayStatus);
                        } else if (playerState == AudioService.PlayerState.Paused) {
                            stopBlinking();
                            displayStatus = CacheItem.CacheState.PAUSED;
                            setStatusText(displayStatus);
                        } else if (playerState == AudioService.PlayerState.Stopped) {
                            resetSeekBar();
                            startBlinking();
                            displayStatus = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
                            setStatusText(displayStatus);
                        } else if (playerState == AudioService.PlayerState.Preparing) {
                            startBlinking();
                            if (playlist != null) {
                                AudioItem shownItem = playlist.getItem(trackIndex);
                                if (shownItem != null && shownItem.isRemote()
                                        && (audioCacheService == null
                                            || !audioCacheService.isCached(shownItem.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }

                        // The go-to-track item is re-evaluated only on entering the Playing state.
                        if (AudioService.PlayerState.valueOf(stateName) ==
                                AudioService.PlayerState.Playing) {
                            // If now playing, update the go-to-track menu item
                            updateGotoTrackItem();
                        }

                        return;
                    }
                }

                // UI: reset seek bar if not current track that is playing
                resetSeekBar();
                updateControlButtons(false);
                startBlinking();
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.POSITION_CHANGED".equals(action)) {
                // Synchronize position between AudioCacheService, SeekBar and AudioService when playing or streaming
                String fileName = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILE");
                // Positions for other files are ignored. For the shown file, the bar, the time
                // text and the cache's saved progress all take the reported position.
                if (isCurrentFile(fileName)) {
                    // Update UI and AudioCacheService
                    int seekPosition = intent.getIntExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.formatMillis(seekPosition));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.TRACK_CHANGED".equals(action)) {
                // Service moved to another track, load it
                int newTrackIndex = intent.getIntExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TRACK_INDEX", -1);

                // Check if track is new
                if (newTrackIndex != trackIndex) {
                    // showTrack runs only when the index actually changes, so the screen is not
                    // redrawn for the track already shown.
                    showTrack(newTrackIndex);
                }
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.ERROR".equals(action)) {
                // AudioService reported a playback error
                if (audioService != null) {
                    // Show error in UI
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts for the episode shown: byte progress, cancellation and errors.
     * Each one refreshes the download menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    long totalSize = 0;
                    long readSize = intent.getLongExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PROGRESS_BYTES", 0);
                    totalSize = intent.getLongExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TOTAL_BYTES", totalSize);
                    // Without a known total, only the byte count is shown and the progress bar is
                    // left as it is.
                    if (totalSize > 0) {
                        setStatusMessage(TimeFormat.formatByteProgress(context, readSize, totalSize,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both sizes go through the same toKilobytes conversion, so the bar tracks
                        // bytes read against total bytes in int-sized units.
                        int progress = TimeFormat.toKilobytes(readSize);
                        int maxProgress = TimeFormat.toKilobytes(totalSize);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxProgress);
                            downloadProgress.setProgress(progress);

                            // Hide the progress bar once the download is complete
                            // Reaching the maximum hides the bar, so a finished download does not
                            // leave it full on screen.
                            downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormat.formatByteCount(context, readSize,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
                return;
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
                // A non-empty error message is shown inside the error_message string. Otherwise
                // the generic ERROR label is shown. Either way the progress bar is hidden.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context
                                .getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
