/*
 * Lists the episodes of one podcast playlist and drives their playback, caching, sharing and
 * sound-setting through an AudioService and an AudioCacheService that run in the same process.
 * onStart binds both services and registers four local broadcast receivers. onStop saves state,
 * cancels the cache sync, unbinds both services, clears cacheService and unregisters the
 * receivers. The playlist is either built directly from resource arrays in onCreate or arrives
 * later from the playlist manager service, whose LOADED, NOT_LOADED and EXPANDED broadcasts
 * replace the playlist field, push it to the audio service and refresh the RecyclerView adapter.
 * Context-menu choices carry the action in the group id and the row in the item id, while a
 * background CacheSyncTask matches each item's cache state against files on disk and against what
 * the player is doing.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Shows a list of podcast episodes that can be played. Context menu
 * options are shown for each episode, pertaining to playback, caching
 * and sharing.
 */
public class Podcast32594 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one value is shared by all instances; when false, onCreateContextMenu leaves out
     * both download entries for streamable rows.
     */
    private static boolean downloadEnabled;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Obtained in onCreate; every receiver in this class registers through it, so they only hear
     * broadcasts sent within this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    // info about active playlist
    private Playlist playlist;
    // index of track to play once the audio service is connected
    private int autoPlayTrack = -1;
    // for storing request code (1 ringtone, 2 notification, 3 alarm) of the sound we're trying
    // to set until required permissions are granted (because user can reject permissions)
    private int pendingPermissionRequest = -1;
    /**
     * Row index paired with pendingPermissionRequest; both go back to -1 once the request
     * resolves, is declined, or its dialog is cancelled.
     */
    private int pendingPermissionTrack = -1;
    // service connections (AudioService and AudioCacheService plays and caches audio files)
    private AudioCacheService cacheService;
    /**
     * True only from cacheConnection.onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean cacheBound;
    /**
     * Set as soon as bindService is issued in onStart, before the connection arrives; together
     * with cacheBound it keeps onStart from binding twice and tells onStop there is a binding to
     * release.
     */
    private boolean cacheBindStarted;
    private AudioCacheApi cacheApi;
    /**
     * Set when the audio connection arrives and cleared only in onDestroy, so it can outlive the
     * binding between onStop and the next onStart.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // track info dialog layout
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; saved in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog; showTrackInfo sets them, and onPrepareDialog hides any row
     * whose value is null or empty.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    // receivers listen for status intents sent by services
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each receiver field is non-null only while it is registered: onStart creates and registers
     * those that are null, and onStop unregisters and nulls them.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    // sync cache state with playlist
    private CacheSyncTask cacheSyncTask;
    // text view to display selected track
    private TextView trackTitleView;
    /**
     * Looked up lazily with findViewById wherever it is used, because onCreate does not fetch it.
     */
    private TextView currentTimeView;
    // seek bar displays track progress
    private SeekBar seekBar;
    // for getting additional track info
    AudioItem pendingTrackInfo;
    /**
     * Metadata request in flight; the wait dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when the result arrives.
     */
    MetadataTask infoTask;
    /**
     * Compared in isNewStreamUri, and saved across restarts under the key "LastBad7Html".
     */
    volatile String lastBadStreamUri;
    // true if the playlist has tracks that have to be expanded
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, track 0 starts once both the playlist and the audio
     * service are ready; onServiceConnected or updateList consumes it.
     */
    private boolean startPlaybackPending;
    private boolean retainedInstance;
    private Toast toast = null;
    private int textColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    // toolbar background color
    private int toolbarColor;
    /**
     * -1 until onCreate reads the app id; share text uses it to fetch the app name.
     */
    int appId = -1;
    /**
     * Toolbar refresh item; it is non-null only when needRefreshAction held during the last
     * onCreateOptionsMenu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the toolbar item existed; it is saved across
     * restarts under StartProgressWhenActionReady.
     */
    private boolean refreshAnimationPending;
    // true if "refresh" action needs to be available
    private boolean needRefreshAction;
    /**
     * True between the audio connection arriving and either onServiceDisconnected or onStop.
     */
    private boolean audioServiceConnected = false;
    /**
     * Set before each bindService on audioConnection, so onStart and playTrack do not bind again
     * while a connection is pending; onStop unbinds whenever this flag or audioServiceConnected
     * holds.
     */
    private boolean audioServiceBindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context-menu actions and start
     * false; onContextItemSelected consumes a gated action without acting when its flag is false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * shareMenuVisible decides in onCreateOptionsMenu whether the toolbar keeps its share item.
     */
    private boolean shareMenuEnabled = false, shareMenuVisible = false;
    private boolean blinkOn = false;
    private String statusText;  // text displayed in track title area
    /**
     * Created while the activity is constructed, so runnables posted to it run on that thread;
     * showTrackInfo and onPrepareDialog post their dialog work here whichever thread they are
     * called from.
     */
    private final Handler handler= new Handler();
    private int displayRotation = -1;
    boolean showingTrackInfo;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayMode defaultPlayMode = PlayMode.STREAM;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is kept
     * apart from the permission request codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Once bound, reconciles the activity's playlist with the one the service holds, then consumes
     * any pending autoplay and refreshes the toolbar.
     */
    private ServiceConnection audioConnection= new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get service object so we can make method calls
            // (we have defined this service to run in the same
            // process as the activity to make this easier)
            ServiceBinder binder= (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceConnected = true;

            // While the playlist is still loading, only the toolbar is refreshed;
            // PlaylistManagerReceiver later hands the playlist to the service when it arrives.
            if (playlist != null && audioService != null) {
                // sync AudioService to activity playlist instance
                // (playlist could have been replaced after expanding it)
                Playlist audioPlaylist = audioService.getPlaylist();
                // Three cases: the service holds a matching playlist, so the activity adopts the
                // service's instance; the service has no tracks, so it takes the activity's; or it
                // holds a different non-empty playlist, which is left alone and not activated.
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    if (playlist.matches(audioPlaylist)) {
                        // sync activity playlist instance to AudioService (it has most up to date playlist)
                        playlist = audioPlaylist;
                        // Player type 2 is the value every call in this file passes, both in
                        // fields and in PLAYER_TYPE extras.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // update list with the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // transfer activity playlist to AudioService
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // refresh cache item status for entire playlist
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                // A new task replaces the cancelled one because an AsyncTask instance can be
                // executed only once.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // autoPlayTrack comes from the launching intent; here it starts without checking
                // the player state, unlike in updateList, and whichever of the two first runs with
                // both playlist and service consumes it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // update toolbar
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            audioServiceConnected = false;
        }
    };

    private ServiceConnection cacheConnection= new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get service object so we can make method calls
            // (we have defined this service to run in the same
            // process as the activity to make this easier)
            ServiceBinder binder= (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // load cache
            cacheService.loadFile("audio_cache.dat");
            // The shared audio_cache.dat was loaded just before; the LOADED broadcast for either
            // of these file names makes AudioCacheServiceReceiver start another sync.
            cacheService.mergeAndDeleteCache("Podcast32594_cache.dat");
            // Reactivates the player only when it already holds this activity's playlist.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter receives the service as its cache API as soon as the binding exists,
            // because rows are drawn before any sync has finished.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(cacheService);
            }
            // refresh cache item status for entire playlist
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Mirrors onStop, which also removes the adapter's cache API when the binding ends.
            cacheApi = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(null);
            }
        }
    };

    // used to flash time elapsed display while buffering
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the visibility, so a controller calling it at a steady rate makes the
            // elapsed-time label blink.
            if (currentTimeView != null) {
                // toggle time display visibility
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // periodically updates seek bar, so long as track is playing
    private Runnable progressUpdater= new Runnable() {
        @Override
        public final void run() {
            // (reposts itself every second while playing)
            if (audioService != null) {
                if (seekBar != null) {
                    // getCurrentPosition returns -1 when no position is available; the bar is then
                    // set to that value and the label reads 0:00.
                    int playProgress = audioService.getCurrentPosition();
                    if (playProgress != -1) {
                        seekBar.setProgress(playProgress);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormat.formatMillis(playProgress));
                        }
                    } else {
                        // reset seek bar and time view to initial state
                        seekBar.setProgress(playProgress);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // The chain ends by itself once playback stops, because it reposts only while
                    // isPlaying holds; posting through seekBar keeps it on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * False without a bound cache service, or for a null or empty URI. Otherwise the file must
     * exist at the path the cache service builds.
     */
    private boolean isCachedFile(String fromUri) {
        // Read once: the cache sync calls this off the UI thread, where onStop may null the field.
        final AudioCacheService cacheService = this.cacheService;
        return (cacheService != null) && (fromUri != null) && (fromUri.length() > 0)
                && new File(cacheService.getCachedPath(fromUri)).exists();
    }

    // create intent to play track
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int pos, String musicTitle, int requestCode) {
        // Besides the row index and player type, the intent carries the playlist id, the playlist
        // manager's package prefix, an optional title and a nested PendingIntent that starts a
        // load of Podcast32594_playlist.json.
        Intent playIntent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TRACK_INDEX", pos);
        playIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYLIST_ID", playlist.playlistId);
        }
        playIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYLIST_MANAGER_PREFIX", Podcast32594_PlaylistManager.getPackagePrefix());
        // A null or empty title is left out rather than sent as an empty extra.
        if ((musicTitle != null) && !musicTitle.isEmpty()) {
            playIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TITLE", musicTitle);
        }
        Intent playlistLoadIntent = Podcast32594_PlaylistManager.createLoadIntent(context, "Podcast32594_playlist.json");
        // The nested intent takes a fresh code from RequestCodes.next(), while the outer one uses
        // the caller's requestCode; with flags 0, a PendingIntent already registered for the same
        // code and an equal intent (extras ignored) is returned with its old extras.
        playIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    static private String getEventName() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    // converts an AudioItem into a song description
    private String describeTrack(AudioItem audioItem) {
        // Builds "title (album, artist, date) uri", dropping absent parts; for example, title "Ep
        // 1", no album, artist "Host" and a date give "Ep 1 (Host, <abbreviated date>) <uri>".
        // With no title, only the URI is used, and dates go through DateParser and are formatted
        // for the device locale.
        StringBuilder description = new StringBuilder();
        if (audioItem != null) {
            String title = audioItem.title;
            // description always includes title
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String dateText = audioItem.date;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasDate = (dateText != null) && (dateText.length() > 0);
                // include album, artist and/or day of track release (or a combination of the three) if available
                if (hasAlbum || hasArtist || hasDate) {
                    // Album leads when present, followed by artist and date, each after a comma;
                    // without an album the artist leads, and a date on its own fills the brackets
                    // alone.
                    StringBuilder titlePlus = new StringBuilder(title).append(" (");
                    if (hasAlbum) {
                        titlePlus.append(album);
                        if (hasArtist) {
                            titlePlus.append(", ").append(artist);
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(dateText);
                            titlePlus.append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasArtist) {
                        titlePlus.append(artist);
                        if (hasDate) {
                            Date date = DateParser.parse(dateText);
                            titlePlus.append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(dateText);
                        titlePlus.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                    titlePlus.append(")");
                    title = titlePlus.toString();
                }
                if (title.length() > 0) {
                    description.append(title).append(" ");
                }
                description.append(audioItem.uri);
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description.append(audioItem.uri);
                }
            }
        }
        // listening_to receives the built text as its format argument, so an item with neither
        // title nor URI still yields the resource text around an empty string.
        return getString(R.string.listening_to, description.toString());
    }

    /**
     * Makes sure external storage may be written before setting a track
     * as ringtone, notification or alarm sound.
     */
    private void requestStorageThenSetSound(final int requestCode, final int pos) {
        // Both values are stored first so that the rationale dialog, onRequestPermissionsResult
        // and onActivityResult can act on them after this returns.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = pos;
        // Three outcomes: permission already held, so the sound is set at once; the system asks
        // for a rationale, so the app's dialog comes first; or the system prompt is raised
        // directly and answers in onRequestPermissionsResult under the same code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why we need the permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code also serves as the permission request
                                // code, which is what onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Podcast32594.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                case 1: {
                    setTrackAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setTrackAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setTrackAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared at once here because no callback follows when the permission is already
            // held.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The manager replies by local broadcast: PLAYLIST_LOADED with the playlist, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the bundled playlist instead.
     * maxAgeMillis travels as MAX_AGE_MILLISECS; callers pass one day or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // message playlist manager service to load playlist
        Intent intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594.PlaylistManager.action.LOAD", null, this, Podcast32594_PlaylistManager.class);
        intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILENAME", "Podcast32594_playlist.json");
        intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by its which argument;
        // back presses and outside taps go to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for any non-null value other than lastBadStreamUri; while lastBadStreamUri is null, every
     * non-null value counts as new.
     */
    private boolean isNewStreamUri(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Asks the user to allow this app to modify system settings before
     * setting a track as ringtone, notification or alarm sound.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int pos) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = pos;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen for this package's modify-system-settings grant;
                        // on return, onActivityResult checks canWriteSettings again rather than
                        // reading a result code.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixronia.Cheikh_Khalid_AlRachid"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }

                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
        // Clearing these first marks the request as finished, so a later onSaveInstanceState does
        // not save it for a restart.
        infoTask = null;
        pendingTrackInfo = null;
        // show track info dialog on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Runs through the handler whichever thread called showTrackInfo, so the
                    // dialog calls happen on the handler's thread.
                    removeDialog(DIALOG_WAIT);
                    String shoutcastNotice = "";
                    // StreamInfo.empty() is compared by identity; only real metadata adds the
                    // stream block.
                    if ((trackInfo != null) && (trackInfo != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a stream song title, the dialog title becomes the item title, a
                        // blank line, then the song title; for example, "Radio" and "Song" give
                        // "Radio\n\nSong" where the line separator is \n.
                        trackTitle = (trackInfo.getSongTitle().length() > 0) ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;
                        // Each line comes from a string resource: online or offline by whether
                        // online is non-zero, then current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcastNotice = getString((trackInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackTitle = audioItem.title;
                    }
                    trackShoutcast = shoutcastNotice;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows;
                    // only the title, the stream block and the description can appear.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // onPrepareDialog fills the dialog only while this flag holds, and the flag is
                    // saved so a restart knows the dialog was open.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUri(audioItem.uri);
                }
            });
        }
    }

    private void showStatusText(String text) {
        // statusText is kept even when the view is missing, so onSaveInstanceState can still save
        // it.
        statusText = text;
        if (trackTitleView == null) {
            // playTrack and onStop null this field, so the next call looks the view up again.
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // hands the given playlist to the audio service, keeping the playing track selected
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing when the service is unbound or the new playlist is null.
        if ((audioService != null) && (newPlaylist != null)) {
            // With no service playlist the new one is handed over directly. When the service holds
            // a playlist other than the current one (sameAs false), the new playlist must match it
            // or the service keeps its own; then the service's current item is located in the new
            // playlist so the playing track stays selected.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is used when its item is the one playing;
                    // otherwise the playing item is searched in newPlaylist, first as an item and
                    // then by URI, and -1 remains if neither finds it. For example, a service at
                    // index 4 playing a track that sits at 2 in newPlaylist gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.itemsMatch(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An invalid index such as -1 leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's current player state before it is handed
                // over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void playTrack(int pos) {
        // The current index moves first, even when no item or service is available; with no
        // service nothing else happens.
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        AudioItem audioItem = null;
        // The item is looked up through the adapter, by the position the list shows.
        PlaylistAdapter adapter= (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(pos);
        }
        if (audioItem != null) {
            // The service is given the activity's playlist before the play intent, so TRACK_INDEX
            // refers to this playlist's rows.
            if (audioService != null) {
                // set playlist, player mode and state according to activity
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TRACK_INDEX", pos);

                // resume from cached offset
                if (cacheService != null) {
                    // Only a stored offset of 0 or more is passed as SEEK_TO, so playback of a
                    // partly heard file continues from there.
                    int offset = cacheService.getProgress(audioItem.uri);
                    if (offset >= 0) {
                        intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.SEEK_TO", offset);
                    }
                }

                startService(intent);

                // clear track title text view reference
                trackTitleView = null;

                // If no binding exists yet, a bind is requested with the same intent;
                // onServiceConnected then syncs the playlist and may start autoPlayTrack.
                if (!audioServiceConnected) {
                    audioServiceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setTrackAsSound(int pos, int type) {
        // Checks run in order, each failing one showing a toast: external storage mounted, a
        // playlist, a valid row with an item, not a live stream, and for ringtones a phone radio.
        // Only when all pass does SetRingtoneService receive the item, the playlist folder and the
        // sound type.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(pos)) {
                    audioItem = playlist.getItem(pos);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE blocks,
                    // and only for ringtones, so notification and alarm sounds go ahead either
                    // way.
                    boolean isPhone = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                    if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.RINGTONE_TYPE", type);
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

    private String getSoundTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types used in this class are accepted; any other type
        // throws IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE
     * with commit, which writes synchronously, and shows notice only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notice) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // update shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixronia.Cheikh_Khalid_AlRachid.SoundBoardActivity", MODE_PRIVATE);
        // This preferences file has a fixed name, unlike getPreferences in saveListPosition, which
        // is private to this activity class.
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (notice != null && notice.length() > 0) {
            if ((notice != null) && (notice.length() > 0)) {
                // One Toast is reused with its text replaced, so quick repeated taps update the
                // visible toast instead of queuing several.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(notice);
                    toast.show();
                }
            }
        }
    }

    // remembers currently visible list row
    private void saveListPosition() {
        // Without a layout manager nothing is saved.
        if (layoutManager != null) {
            // Example: rows 3 to 7 fully visible store 3; a single row taller than the screen
            // yields NO_POSITION, stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                // no fully visible row
                pos = 0;
            }
            // LIST_INDEX is read back by updateList; these preferences belong to this activity
            // class only.
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    // remember where we were in list
                    editor.putInt(LIST_INDEX, pos);
                    if (playlist != null) {
                        // remember playlist state
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keys in this activity's private preferences, written by saveListPosition.
     */
    static private final String LIST_INDEX= "listIndex";
    static private final String PLAYER_STATE= "playerState";
    static private final String CURRENT_TRACK= "currentTrack";
    // restores list position
    private void updateList() {
        if (recyclerView == null) {
            // recycler view not ready yet
            return;
        }
        // The first call creates the adapter with this activity as item-click and context-menu
        // listener and the current cacheService, which may still be null; later calls swap the
        // playlist in and attach the cache service once it is bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast32594));
        } else {
            // update existing adapter
            PlaylistAdapter adapter= (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheApi(cacheService);
                }
            }
        }
        // The saved scroll position is restored on every call, including after each playlist load
        // or expansion.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int savedIndex = sharedPreferences.getInt(LIST_INDEX, 0);
            // restore saved list scroll position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        // Pending autoplay runs only once both playlist and service exist. The track starts if the
        // player is stopped, or paused on another playlist; for example, autoPlayTrack 3 with the
        // service paused on this playlist clears autoPlayTrack without playing.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startPlaybackPending) {
                    return;
                }
                boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
            }
            // Reached only when something was pending; the flag is cleared whether or not playback
            // started.
            startPlaybackPending = false;
        }
    }

    private void startRefreshAnimation() {
        // With no toolbar item yet, the request is remembered in refreshAnimationPending, and
        // onCreateOptionsMenu starts the animation once the item exists. For example, a null
        // refreshItem sets refreshAnimationPending to true.
        refreshAnimationPending = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        // onStop also calls this, so refreshAnimationPending is false after every stop.
        refreshAnimationPending = false;
    }

    private void expandPlaylist() {
        // Uses the application context; the manager is given the resource arrays for files,
        // titles, descriptions and types and asked to save after expanding, and answers with
        // PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING, both of which stop the refresh
        // animation.
        Intent intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast32594_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Podcast32594/podcast_playlist_816281_409637_32594";
        playlistExpander.ordering = Playlist.Ordering.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594_Episode";
        // The playlist settings reach the manager through its static current-playlist slot rather
        // than the intent, and are set before startService.
        Podcast32594_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32594_track_files);
        intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32594_track_titles);
        intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32594_track_descriptions);
        intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32594_track_types);
        intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILENAME", "Podcast32594_playlist.json");
        intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // As in expandPlaylist, the playlist goes through the manager's static slot; the reply is
        // PLAYLIST_SAVED, which the receiver ignores.
        Intent intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594.PlaylistManager.action.SAVE", null, this, Podcast32594_PlaylistManager.class);
        intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILENAME", "Podcast32594_playlist.json");
        Podcast32594_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and holds a playlist matching this one; it gates
        // AudioServiceReceiver, prev and next routing, and the go-to toolbar item.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings grant comes with installation, so the method
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Handles cache broadcasts while started: status changes redraw the list, deleting one of this
     * playlist's URIs shows a toast, a load of either cache file restarts CacheSyncTask, and a
     * non-empty error message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((playlist != null) && (playlist.indexOf(fromUri) != -1)) {
                        Toast.makeText(Podcast32594.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME");
                if (filename != null) {
                    // Only the two files this activity loads count; loads of other cache files are
                    // ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast32594_cache.dat")) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    if (errorMessage.length() > 0) {
                        Toast.makeText(Podcast32594.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Handles player broadcasts only while the service holds this playlist: state changes redraw
     * rows, position changes move the seek bar and time label, and errors replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // don't update UI to display any other playlist state
                return;
            }
            if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.STATE");
                intent.getIntExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE", 0);
                // update UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as 0, moving the bar back to the start.
                    int seekOffset = intent.getIntExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekOffset);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.formatMillis(seekOffset));
                    }
                }
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // ignore text since we already have track description
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // display error message
                    showStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Replies from the playlist manager; LOADED and EXPANDED both replace playlist with the
     * manager's current playlist, sync it to the service and update the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist; a service without a playlist also counts, and then receives the new
                // playlist after the save.
                boolean playlistPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                // Each load resets repeat mode to OFF and applies getShuffleMode's result,
                // whatever the previous instance held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Podcast32594_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the activity, the service and the list unchanged.
                if (updatedPlaylist != null) {
                    // save new playlist
                    playlist = updatedPlaylist;
                    // restore playlist settings
                    playlist.repeatMode = repeatMode;
                    // restore shuffle mode
                    playlist.shuffleMode = shuffleMode;
                    // update service
                    syncPlaylistWithService(playlist);
                    // update UI
                    updateList();
                    // save loaded playlist
                    savePlaylist();
                    // Only this LOADED branch saves right away; the expanded playlist is saved by
                    // the manager, as expandPlaylist requests.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // update toolbar
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist, so expand bundled version
                expandPlaylist();
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // save new playlist
                boolean playlistPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Podcast32594_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    // restore playlist settings
                    playlist.repeatMode = repeatMode;
                    // restore shuffle mode
                    playlist.shuffleMode = shuffleMode;
                    // update service
                    syncPlaylistWithService(playlist);
                    // update UI
                    updateList();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // update toolbar
                    supportInvalidateOptionsMenu();
                }
                // Runs even when no playlist arrived, so the refresh animation always ends with
                // the expand reply.
                stopRefreshAnimation();
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs the exact name of a PlaylistStatus constant and throws
                    // IllegalArgumentException otherwise; load and save errors are ignored here,
                    // and only an expand error stops the refresh animation.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // syncs cache states of all playlist items; returns true if any item was updated
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Tells onPostExecute whether to redraw the list; any status change below sets it.
            boolean update = false;
            // Read once, so the nulling in onStop and onDestroy cannot reach a loop still running.
            final AudioCacheService cacheService = Podcast32594.this.cacheService;
            final AudioService audioService = Podcast32594.this.audioService;
            if ((playlist != null) && (cacheService != null)) {
                // Only the enqueue step depends on this; while offline, queued downloads stay
                // queued.
                boolean areDownloadsEnabled = NetworkUtil.isOnline();
                // check cache state for all items in playlist
                if (audioService != null) {
                    boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item for the comparisons below.
                    AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int len = playlist.size();
                    // Checked on every pass, so cancel(true) from onStop ends the loop early. The
                    // loop reads playlist from a background thread while the UI thread may
                    // replace it.
                    for (int pos = 0; (pos < len) && !isCancelled(); ++pos) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Only items the cache service tracks get their state reconciled; an
                            // untracked current item can still receive a play status further down.
                            if (cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                // A pre-downloaded item is marked not downloaded only when its
                                // file is gone. A regular DOWNLOADED item is marked downloaded
                                // again if its file exists or reset to NONE if not, and either way
                                // counts as an update.
                                if (cacheItem.preDownloaded) {
                                    // pre-downloaded file, so just make sure the file still exists
                                    boolean fileExists = isCachedFile(fromUri);
                                    if (!fileExists) {
                                        cacheService.markDownloaded(fromUri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isCachedFile(fromUri);
                                    if (fileExists) {
                                        // file is downloaded
                                        cacheService.markDownloaded(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // cacheState is read from the CacheItem fetched before the calls
                                // above. Example: online, with a QUEUED remote non-live item, the
                                // download is enqueued again; a PLAYING or STREAMING row that is
                                // not the current row of this playing playlist becomes STOPPED.
                                if (areDownloadsEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // enqueue queued download, but never for live streams
                                    if (item.isRemote() && !item.source.isLiveStream()) {
                                        cacheService.enqueueDownload(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlaylistPlaying || !isCurrentItem) {
                                        // no longer playing file for playlist
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // The current row of this playing playlist takes the player's status:
                            // STREAMING or PLAYING while playing, PAUSED while paused; when
                            // neither holds, continue skips setting the update flag.
                            if (isPlaylistPlaying && isCurrentItem) {
                                // update status of current track
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                update = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only file existence is reconciled, and play
                    // states stay as they are.
                    int len = playlist.size();
                    for (int pos = 0; (pos < len) && !isCancelled(); ++pos) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.preDownloaded) {
                                    // pre-downloaded file, so just make sure the file still exists
                                    boolean fileExists = isCachedFile(fromUri);
                                    if (fileExists) {
                                        continue;
                                    }
                                    cacheService.markDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = isCachedFile(fromUri);
                                    if (fileExists) {
                                        // file is downloaded
                                        cacheService.markDownloaded(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask returns Object.
            return new Boolean(update);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated= (Boolean) result;
            // No redraw when the task was cancelled, for example by a newer sync or by onStop, or
            // when nothing changed.
            if (!isCancelled() && updated && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // invoked when user clicks on a player control
    @Override
    public void onClick(View view) {
        // Handles the player control buttons by view id.
        if (view == null) {
            return;
        }
        int id= view.getId();
        if ( id == R.id.play) {
            if (audioService != null) {
                // set playlist, player mode and state according to activity
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                // The service gets this playlist before the play action, along with its current
                // index, or 0 when there is no playlist.
                Intent intent= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if ( id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if ( id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if ( id == R.id.prev) {
            // With this playlist on the service, prev and next go to the service; otherwise only
            // the local playlist's position moves and the list redraws, with no playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // move playlist to previous position
                playlist.previous();
                RecyclerView.Adapter adapter= recyclerView.getAdapter();
                if (adapter != null) {
                    // refresh list
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if ( id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // move playlist to next position
                playlist.next(Playlist.MoveTrigger.MANUAL);
                RecyclerView.Adapter adapter= recyclerView.getAdapter();
                if (adapter != null) {
                    // refresh list
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if ( id == R.id.indicator_shuffle) {
            // shuffle mode is computed but not applied
            Playlist.ShuffleMode shuffleMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            String notice = (shuffleMode == Playlist.ShuffleMode.SHUFFLE) ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
        } else if ( id == R.id.indicator_repeat) {
            // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
            // when there is no playlist; any other value leaves the mode unchanged.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // switch repeat button state to next level
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    // opens the episode page for the clicked list row
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // The episode screen receives only TRACK_INDEX; the playlist goes through the manager's
        // static slot, and the intent is passed to AdLoader.showInterstitial wrapped in an
        // IntentLauncher.
        Intent intent = new Intent(this, Podcast32594_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast32594_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Entries are added only for a valid row; each one uses the row position as item id and
        // the action as group id.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service only the header, track info and, if enabled, the share
            // entry are added.
            if (cacheService != null) {
                // remote items that are not cached get download and stream options
                boolean streamable = (audioItem != null) && audioItem.isRemote() && !audioItem.isPlaylist() && !cacheService.isCached(audioItem.uri);
                if (streamable) {
                    // Example: a remote item in state NONE with downloads enabled gets Download
                    // and play, Download and Stream; in STREAMING only Download remains of the
                    // three, because both other conditions exclude that state.
                    if (downloadEnabled) {
                        String fromUri = audioItem.uri;
                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheState cacheState = cacheService.getStatus(fromUri);
                            // allow download to begin unless the file is already in the queue, being downloaded or downloaded
                            canDownload = (cacheState != CacheItem.CacheState.QUEUED) && (cacheState != CacheItem.CacheState.DOWNLOADING)
                                && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING);
                        }
                        if (canDownload) {
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(ACTION_PLAY_AND_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(ACTION_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String fromUri = audioItem.uri;
                    boolean isDownloading = (cacheService != null) && (cacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING);
                    if (isDownloading) {
                        contextMenu.add(ACTION_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getStatus(fromUri);
                        canStream = (cacheState != CacheItem.CacheState.STREAMING) && (cacheState != CacheItem.CacheState.DOWNLOADING)
                            && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING);
                    }
                    if (canStream) {
                        contextMenu.add(ACTION_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is current only when the service holds this playlist and position is
                    // that playlist's current index.
                    boolean isCurrentTrack = (audioService != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // For the current row, Pause needs the service playing, Stop needs it playing
                    // or paused, and Rewind needs a position past 0; other rows get Rewind when
                    // the cache service holds saved progress above 0.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        contextMenu.add(ACTION_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(ACTION_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            contextMenu.add(ACTION_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(ACTION_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = (audioService != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // Local, cached and playlist-type rows are judged by the playlist's recorded
                    // playerState rather than by asking the service.
                    AudioService.PlayerState playerState= playlist.playerState;
                    // if current track is already playing, don't display play option
                    if (!isCurrentTrack || (playerState != AudioService.PlayerState.Playing)) {
                        contextMenu.add(ACTION_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    // Example: a current row in state Paused gets Play and Stop, plus Rewind when
                    // the service position is past 0, but no Pause.
                    if (isCurrentTrack) {
                        if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                            contextMenu.add(ACTION_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {
                            contextMenu.add(ACTION_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            contextMenu.add(ACTION_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(ACTION_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for rows whose file the cache service reports as
                    // cached.
                    if (audioItem != null && cacheService.isCached(audioItem.uri)) {
                        contextMenu.add(ACTION_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Track info is always offered for a valid row, and Share only when shareMenuEnabled
            // is set.
            contextMenu.add(ACTION_DETAILS, position, 0, R.string.track_info_dialog_title);
            if (shareMenuEnabled) {
                contextMenu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize broadcast manager used to unicast messages to UI components within this process only
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // set activity title in toolbar
        setToolbarTitle(R.string.Podcast32594_activity_title);
        // initialize UI component
        recyclerView = findViewById(R.id.recycler);
        // Adapter changes never alter the RecyclerView's own size, and setHasFixedSize lets it
        // skip resizing itself for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }
        // handle configuration change
        boolean showingOnRestore;
        // State is restored before the playlist load so that showingOnRestore can shorten the
        // maximum age used below.
        if (savedInstanceState != null) {
            showingOnRestore = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOnRestore;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            // track info request must be restarted following orientation change
            pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info request still in flight at save time counts as showing, so the playlist
            // loads with maximum age 0.
            if (pendingTrackInfo != null) {
                showingOnRestore = true;
            }
            // restore track info so dialog is correct the first time it shows
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // update status text as early as possible
            if (statusText != null) {
                showStatusText(statusText);
            }
            // These restored flags feed onCreateOptionsMenu: whether the refresh item exists and
            // whether its animation starts.
            refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingOnRestore = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The default -1 means no autoplay; any other row starts once playlist and service are
            // both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // Three paths: a manager already loading or expanding means only the refresh state is
        // restored; expandable tracks make the saved playlist load asynchronously; otherwise the
        // playlist is built synchronously from the resource arrays and shown at once.
        if (!Podcast32594_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Podcast32594_track_types, R.array.Podcast32594_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; // tell toolbar to display the refresh button
                // load playlist from previously saved copy (sets playlist variable when done)
                long maxAgeMillis = !showingTrackInfo && !showingOnRestore ? DateUtils.DAY_IN_MILLIS : 0L; // 24 hours unless track info is shown
                // Example: a fresh launch passes DateUtils.DAY_IN_MILLIS, 86400000 ms; a restore
                // with the track info dialog open passes 0.
                loadPlaylist(maxAgeMillis);
            } else {
                // create playlist from bundled copy
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Podcast32594/podcast_playlist_816281_409637_32594";
                // The ordering, shuffle, repeat and item class set here match those expandPlaylist
                // uses, so both paths produce playlists configured the same way.
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Podcast32594_track_files, R.array.Podcast32594_track_titles, R.array.Podcast32594_track_descriptions, R.array.Podcast32594_track_types);
                loadedExpander.ordering = Playlist.Ordering.MANUAL;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.itemClassName = "com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594_Episode";
                playlist = loadedExpander.build();
                updateList();
            }
        } else {
            // On a restore these flags come from the bundle; on a fresh start while the manager is
            // busy they are recomputed from the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Podcast32594_track_types, R.array.Podcast32594_track_files);
            }
            // Resumes the refresh animation when an earlier expansion is still running.
            if (Podcast32594_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // allow media volume to be adjusted using device volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
        // keep track of which orientation is displayed initially
        WindowManager wm= (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display= wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // These are managed dialogs: each id is built here once, and onPrepareDialog runs every
        // time showDialog shows it.
        switch (id) {
            case  DIALOG_TRACK_INFO: {
                // display all available metadata in dialog box
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later restart no longer
                        // treats the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DIALOG_WAIT: {
                // wait dialog for getting track metadata
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the metadata task and drops the pending
                        // item, so a restart does not resume it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return  dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo holds; artist, album, year, stream and
            // description each have a heading, a line and a text view, hidden together when the
            // value is null or empty.
            if (showingTrackInfo) {
                // insert metadata in the dialog
                if ((trackInfoView != null)) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing title shows the track_has_no_title string instead of hiding
                        // the row.
                        titleTextView.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist == null) || (trackArtist.length() <= 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum == null) || (trackAlbum.length() <= 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear == null) || (trackYear.length() <= 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast == null) || (trackShoutcast.length() <= 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription == null) || (trackDescription.length() <= 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // restore saved scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // Only the description branch restores the scroll offset, so with no
                            // description the saved offset is not applied.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == DIALOG_WAIT) {
            // Runs each time the wait dialog is shown; ACTION_DETAILS sets pendingTrackInfo just
            // before calling showDialog.
            final AudioItem audioItem = pendingTrackInfo;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // A live stream URI equal to lastBadStreamUri is not queried again; the dialog
                    // opens without stream data.
                    if (isNewStreamUri(audioItem.uri)) {
                        // save info so we can recover if dialog hidden or app exits
                        pendingTrackInfo = audioItem;
                        // Whichever metadata task runs, its listener calls showTrackInfo, which
                        // clears infoTask and pendingTrackInfo and replaces the wait dialog with
                        // the info dialog.
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataReady(StreamInfo metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        // query SHOUTcast server for track info
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfo = audioItem;
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataReady(StreamInfo metadata) {
                            showTrackInfo(audioItem, metadata);
                        }
                    };
                    // Three sources: a live stream is queried through ShoutcastMetadataTask, a
                    // bundled asset is read through its file descriptor, and any other item goes
                    // to RemoteMetadataTask with its URI.
                    if (audioItem.isAsset()) {
                        // parse bundled file to get metadata
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        infoTask = task;
                        try {
                            String fromUri= audioItem.uri;
                            String path = (playlist != null) ? playlist.folder : null;
                            // Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3"; a
                            // null or empty folder opens "ep1.mp3" as it is.
                            String assetPath = (path != null && !"".equals(path)) ? path + "/" + fromUri : fromUri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch(IOException ex) {
                            ex.printStackTrace();

                            // When the asset cannot be opened, the request is cleared and the info
                            // dialog still opens, with StreamInfo.empty() so no stream block
                            // appears.
                            infoTask = null;
                            pendingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // parse remote file to get metadata
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With nothing pending, for example after the request finished or was cancelled,
                // the wait dialog is removed on a later pass of the handler's queue.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_WAIT);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row index and the group id the action, as set in
        // onCreateContextMenu. An id of -1 falls through to super.
        int pos= item.getItemId();    // extract index of list item that was context clicked
        if (pos != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm check the system-settings grant first and then
                // storage, each with its own request flow; without their menu flag they do nothing
                // but still report the item as handled.
                case ACTION_RINGTONE_MENU: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(1, pos);
                        } else {
                            requestWriteSettingsThenSet(1, pos);
                        }
                    }
                    return true;
                }

                case ACTION_NOTIFICATION_MENU: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(2, pos);
                        } else {
                            requestWriteSettingsThenSet(2, pos);
                        }
                    }
                    return true;
                }

                case ACTION_ALARM_MENU: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(3, pos);
                        } else {
                            requestWriteSettingsThenSet(3, pos);
                        }
                    }
                    return true;
                }

                case ACTION_SHARE: {
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String trackText = describeTrack(audioItem);
                                // Falls back to the app name when the description text is empty.
                                String shareText = (trackText.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appId)) : trackText;
                                // share to other application
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                }

                case ACTION_DETAILS: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // start getting track info
                            pendingTrackInfo = audioItem;
                            // Preparing the wait dialog is what starts the metadata fetch for
                            // pendingTrackInfo.
                            showDialog(DIALOG_WAIT);
                        }
                    }
                    return true;
                }

                case ACTION_PLAY_AND_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        // live streams can't be downloaded
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                            // When the cache service is unbound, the same request goes to
                            // AudioCacheService as a DOWNLOAD intent with AUTOPLAY true and this
                            // play intent attached.
                            PendingIntent playIntent = createPlayIntent(this, playlist, pos, audioItem.title, RequestCodes.next());
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    // download and play file as soon as file is cached
                                    cacheService.enqueueDownloadFull(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", audioItem.uri);
                                    // autoplay after download
                                    intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }

                case ACTION_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        // live streams can't be downloaded
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                // don't auto-play after download
                                cacheService.enqueueDownload(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", audioItem.uri);
                                // don't autoplay after download
                                intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }

                case ACTION_CANCEL: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    return true;
                }

                case ACTION_STREAM:
                case ACTION_PLAY: {
                    // Stream and Play take the same path through playTrack.
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                case ACTION_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
                        // Pause and Stop act only on the row that is current on a service holding
                        // this playlist; otherwise the choice is consumed without effect.
                        if (playlistPlaying && playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    return true;
                }

                case ACTION_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
                        if (playlistPlaying && playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    return true;
                }

                case ACTION_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
                        // For the current row the player seeks to 0 and any saved progress is
                        // reset; for another row only the saved progress is reset, which needs a
                        // bound cache service. The list redraws whenever either happened.
                        if (playlistPlaying && playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            // seek current track to beginning
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                case ACTION_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }

                default: {
                    break;
                }
            }
        }
        // Unknown groups and an item id of -1 go to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A request still running is cancelled and forgotten, so nothing is left pending when the
        // activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // clear pending track info
        pendingTrackInfo = null;

        // drop service reference
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: after an earlier expansion the
        // playlist is expanded again, after a save it is reloaded with a one-day maximum age, and
        // any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus playlistStatus = Podcast32594_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playlist state are saved on every pause.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a request still in flight is saved; onCreate reads it back as pendingTrackInfo and
        // treats the info dialog as showing.
        if (pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it shows; otherwise
        // TrackInfoScrollY is not written and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            // remember scroll position of track info dialog
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int rippleColor) {
        // A value of -1 counts as no color and keeps the previous toolbarColor.
        if (bgColor != -1) {
            toolbarColor = bgColor;
        }
    }

    /**
     * Context-menu group ids, set in onCreateContextMenu and switched on in onContextItemSelected.
     */
    private static final int ACTION_CANCEL = 13;
    private static final int ACTION_DELETE = 19;
    private static final int ACTION_DETAILS = 6;
    private static final int ACTION_DOWNLOAD = 12;
    private static final int ACTION_NOTIFICATION_MENU = 2;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_PLAY = 15;
    private static final int ACTION_PLAY_AND_DOWNLOAD = 11;
    private static final int ACTION_REWIND = 18;
    private static final int ACTION_RINGTONE_MENU = 1;
    private static final int ACTION_SHARE = 4;
    private static final int ACTION_ALARM_MENU = 3;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_STREAM = 14;
    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32594_activity_title);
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
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is checked again instead of reading resultCode; when granted, the stored
        // request moves on to the storage step, and otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    // settings are writable, so request write access to storage
                    requestStorageThenSetSound(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // load ad
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Callback from ActivityCompat.requestPermissions(Activity,
     * String[], int); made after the user taps one of the buttons in
     * the permission request dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestStorageThenSetSound; when granted, the stored row is set
        // as the matching sound, and the pending pair is cleared after any result.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, reinvoke the task
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, reinvoke the task
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, reinvoke the task
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // got result for request we didn't make
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // see if user has changed default play mode
        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // The bind intent carries the START action and player type 2; the flag stops a second bind
        // while the first is pending, and onStop resets both flags.
        if (!audioServiceConnected && !audioServiceBindRequested) {
            // connect to audio service
            audioServiceBindRequested = true;
            Intent intent= new Intent("com.ixronia.Cheikh_Khalid_AlRachid.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // An existing binding only reloads the shared cache file and hands the per-playlist file
        // to mergeAndDeleteCache.
        if (!cacheBound && !cacheBindStarted) {
            // connect to cache service
            cacheBindStarted = true;
            Intent intent= new Intent("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // keep service running after unbinding
            startService(intent);
            // BIND_IMPORTANT asks the system to give the bound service the same importance as this
            // client.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.loadFile("audio_cache.dat");
                cacheService.mergeAndDeleteCache("Podcast32594_cache.dat");
            }
        }
        // listen for cache status broadcasts
        if (cacheServiceReceiver == null) {
            IntentFilter cacheServiceFilter= new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceFilter);
            }
        }
        // listen for audio service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter= new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        // listen for set ringtone service broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter= new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // listen for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter playlistFilter= new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The order matters: the playlist is saved only while the manager is not already saving or
        // expanding, the sync task is cancelled before cacheService is nulled, and
        // requestSaveCache runs while cacheService is still set.
        if (playlistExpandable && !Podcast32594_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection never arrived.
        if (audioServiceConnected || audioServiceBindRequested) {
            // disconnect from audio service
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioServiceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheApi(null);
        }

        // tell cache service to save cache
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound || cacheBindStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindStarted = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            // unregister local broadcast receiver
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            // unregister local broadcast receiver
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            // unregister local broadcast receiver
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            // unregister local broadcast receiver
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // clear references
        trackTitleView = null;
        seekBar = null;
        // turn off toolbar indicator
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater= getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is kept and always shown only when shareMenuVisible holds; otherwise it
        // is removed.
        if (shareMenuVisible) {
            MenuItem shareItem= menu.findItem(R.id.share);
            if (shareItem != null) {
                // always show share item in action bar
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is assigned before startRefreshAnimation so that a pending animation can
        // attach to the item.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // initialize refresh toolbar option to active or not active state
            if (refreshAnimationPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled= false;
        Intent intent= null;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // generate intent to launch playing episode information activity
                if ((playlist != null) && (audioService != null)) {
                    // An intent to the current episode is built only when this playlist is on the
                    // service with a current index; otherwise a toast is shown and the item still
                    // counts as handled.
                    boolean playlistActive = playlist.matches(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (playlistActive && (trackIndex != -1)) {
                        intent = new Intent(this, Podcast32594_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast32594_PlaylistManager.setCurrentPlaylist(playlist);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }

            // The scroll position is saved first because the expanded playlist replaces the list,
            // and updateList restores that position.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                // track menu usage
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Repeat items do nothing without a playlist, and the unhandled item then goes to the
            // superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                String shareText = "";
                // Example: an active service playing "Ep 1" gives the listening_to text for "Ep
                // 1", a space, then the item URI; the no_track text is left out, leaving only the
                // URI. Without an active service, the playlist's current item is described
                // instead, and the app name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0)) {
                        if (!trackName.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackName);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                shareText = (shareText.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appId)) : shareText;
                // share to other application
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default: {
                break;
            }
        }
        // Any intent built above is started and marks the item handled; items not handled go to
        // the superclass.
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update goto menu item
        MenuItem item= menu.findItem(R.id.goto_current_track);
        if (item != null) {
            // Visible under the same condition onOptionsItemSelected needs to build its intent;
            // the supportInvalidateOptionsMenu calls after a connection or a load run this again.
            boolean playlistActive = (playlist != null) && (audioService != null) && playlist.matches(audioService.getPlaylist()) && (playlist.getCurrentIndex() != -1);
            item.setVisible(playlistActive);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
