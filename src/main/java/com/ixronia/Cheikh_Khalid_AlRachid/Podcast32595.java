/*
 * Lists the episodes of one podcast playlist in a RecyclerView and turns taps, context-menu picks
 * and menu items into Intents for AudioService, AudioCacheService, SetRingtoneService and
 * Podcast32595_PlaylistManager. onStart binds both services and registers four local broadcast
 * receivers; onStop saves an expandable playlist, unbinds and unregisters, so the bindings exist
 * only between those two calls. The playlist is built from resource arrays in onCreate or arrives
 * through manager broadcasts, after which refreshList feeds the adapter and setLoadedPlaylistState
 * feeds the service. Each service connection or cache-file load restarts PlaylistCacheSyncTask,
 * which reconciles item cache states with the player and the disk.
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Podcast32595 activity with controls implemented in a
 * RecyclerView.
 */
public class Podcast32595
    extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Gates the download and download-and-play entries of the context menu. Being static, it is
     * shared by every instance of this activity rather than held per screen, and it starts false.
     */
    private static boolean downloadOptionsEnabled;
    /**
     * -1 means not yet looked up. onCreate fills it from AppInfo.getAppId, and both share paths
     * pass it to AppInfo.getAppName to build a fallback text when there is no track to describe.
     */
    int appId = -1;

    /* Receiver/Registration stuff */

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is created and registered in onStart only while it is null, and
     * unregistered and set back to null in onStop. The null check therefore keeps exactly one
     * registration per start/stop cycle.
     */
    private AudioServiceReceiver audioReceiver;  // events from AudioService
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /* End Receiver/Registration stuff */

    private boolean retainingConfig;

    /**
     * Captured in onCreateOptionsMenu only when a refresh action is available. Null means the
     * refresh entry is not in the menu, and showRefreshing can then only record the request in
     * refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a spinner is owed to the refresh item once the menu exists. showRefreshing sets
     * it while refreshMenuItem is null, and onCreateOptionsMenu calls showRefreshing again to
     * honour it. It is saved and restored across recreation.
     */
    private boolean refreshSpinning;
    private boolean refreshAvailable;  // can be true even if not spinning

    /**
     * True when Playlist.hasExpandableTracks reports expandable entries in the track resource
     * arrays. The list then comes from Podcast32595_PlaylistManager instead of being built in
     * place, and onStop and onRestart save and reload it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first audio connection or list refresh that finds both a playlist and a
     * service plays track 0. onCreate sets it false, and each consumer clears it after use so it
     * fires at most once.
     */
    private boolean startPlayOnLoad;
    /**
     * -1 means none. It is consumed and reset to -1 by either the audio connection callback or
     * refreshList, whichever first runs with both a playlist and a connected service.
     */
    private int autoPlayTrack = -1;  // index of track to play after load

    // Function related to saving permissions
    private int pendingPermissionRequest = -1;
    /**
     * pendingPermissionRequest (1 ringtone, 2 notification, 3 alarm) and this index carry a
     * request across the permission dialog and the system settings screen. Both return to -1 when
     * a request completes, is denied or is cancelled. onActivityResult resumes only when both are
     * set.
     */
    private int pendingTrackIndex = -1;

    /**
     * At most one sync runs at a time: every start site cancels the previous task before creating
     * a new one, and onStop cancels it and drops the reference.
     */
    private PlaylistCacheSyncTask playlistSyncTask;

    /* For paging, we need the RecyclerView and its LayoutManager */

    protected RecyclerView recyclerView;
    /**
     * Shared with refreshList, which scrolls back to the saved row, and savePlaybackState, which
     * reads the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /* Audio service and playlist info */

    private Playlist playlist;
    /**
     * Taken from the binder's serviceReference on connect. onDisconnected only clears audioBound,
     * and the field is nulled in onDestroy, so callers test the reference itself rather than the
     * flag.
     */
    private AudioService audioService;
    /**
     * Set before bindService so that onStart and playTrack do not bind twice. onStop unbinds when
     * either this or audioBound is set, and then clears both.
     */
    private boolean audioBindRequested = false;
    private boolean audioBound = false;

    /* audio cache service, to tell us about download progress */

    private AudioCacheApi cacheApi;
    /**
     * Same pattern as the audio service. cacheBindRequested blocks a second bind in onStart, and
     * onStop unbinds when either flag is set, then nulls the reference and clears both flags.
     */
    private AudioCacheService cacheService;
    private boolean cacheBindRequested;
    private boolean cacheBound;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /* UI elements related to playback that must be updated from progress broadcasts */

    private SeekBar seekBar;
    /**
     * Looked up lazily with findViewById and then kept. The progress updater and the audio
     * receiver both retry the lookup while it is still null.
     */
    private TextView timeCurrentView;
    /**
     * Cached after the first lookup. playTrack and onStop clear it, so the next setTrackTitle
     * looks the view up again.
     */
    private TextView trackTitleView;
    /**
     * Read and then flipped by the blinker runnable on every tick, so successive ticks alternate
     * the current-time view between visible and invisible.
     */
    private boolean timeVisible = false;

    /* Dialogs */

    protected static final int TRACK_INFO_DIALOG = 2;
    /**
     * TRACK_INFO_DIALOG shows the gathered details. STREAM_INFO_DIALOG is the indeterminate
     * progress dialog, and preparing it in onPrepareDialog starts the background load.
     */
    protected static final int STREAM_INFO_DIALOG = 3;
    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG. onPrepareDialog fills its child views, and
     * onSaveInstanceState reads its ScrollView position.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be open. The dialog's OK button and cancel listener
     * clear it. It is saved and restored so a recreated activity can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * These strings are the dialog's content. A null or empty value hides that row's heading,
     * divider line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is saved as a Parcelable so a recreated
     * activity knows a load was under way, and it is cleared when the load ends, fails or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running background load, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoLoadTask loadTask;
    /**
     * Declared volatile, so a write from one thread is seen by later reads on others. A live
     * stream whose uri equals this value opens the dialog with empty details instead of starting a
     * load.
     */
    volatile String lastBadStreamUri;

    /**
     * The last text passed to setTrackTitle. It is saved and restored so onCreate can put it back
     * into the title view.
     */
    private String statusText;

    /**
     * Holds the last window swatch color delivered to onToolbarSwatchReady; a swatch of -1 leaves
     * it unchanged.
     */
    private int toolbarSwatchColor;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /* ringtone options */

    private boolean ringtoneAllowed = false;
    /**
     * These three flags, together with ringtoneAllowed, gate context-menu groups 1, 2 and 3. All
     * of them start false.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /* sharing */

    private boolean shareEnabled = false;
    /**
     * shareEnabled alone gates the per-row share entry (group 4). shareMenuVisible decides whether
     * the toolbar share item stays in the options menu.
     */
    private boolean shareMenuVisible = false;  // must be true and shareEnabled for menu to be reachable

    /**
     * Created once and then reused with setText, so every repeat-mode change updates the same
     * Toast object.
     */
    private Toast repeatToast = null;

    /* Handler for updating time during playback */

    private final Handler handler = new Handler();

    private int textColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    /**
     * Stays -1 until onCreate records the default display's rotation.
     */
    private int lastRotation = -1;

    /**
     * On connect this either adopts the service's playlist or installs ours, then restarts the
     * cache sync and consumes the autoplay request. It only acts when both our playlist and the
     * service reference are present.
     */
    private ServiceConnection audioConnectionListener = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, and its serviceReference yields the
            // AudioService instance that the rest of the activity calls directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist playingList = audioService.getPlaylist();
                // An absent or empty service playlist counts as free, so ours is installed. A
                // non-empty one that does not match ours is left in place, and ours is not handed
                // over.
                if (playingList != null && playingList.size() != 0) {
                    if (playlist.matches(playingList)) {
                        // Taking the service's own instance keeps our current index and player
                        // state the same as what the service is playing.
                        playlist = playingList;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // The adapter may not exist yet. In that case refreshList later creates it
                        // from the playlist field, which now holds the same list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Cancel first so only one sync walks the playlist; the new sync can now also
                // compare items with the player's current item.
                if (playlistSyncTask != null) {
                    playlistSyncTask.cancel(true);
                }
                playlistSyncTask = new PlaylistCacheSyncTask();
                if (playlistSyncTask != null) {
                    playlistSyncTask.execute();
                }

                // autoPlayTrack takes precedence over startPlayOnLoad, and both are cleared so a
                // later reconnect does not play again. Example: launched with AutoPlayTrack 3,
                // this plays index 3, then sets autoPlayTrack to -1 and startPlayOnLoad to false.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayOnLoad = false;
                }
                else if (startPlayOnLoad) {
                    playTrack(0);
                    startPlayOnLoad = false;
                }
            }

            // onPrepareOptionsMenu decides the go-to-current-track visibility from the service, so
            // the menu is rebuilt once the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Gets the cache service, loads the cache files, gives the service to the adapter and restarts
     * the sync, which needs a cache service to do anything.
     */
    private ServiceConnection cacheConnectionListener = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // onStart makes the same two calls when the service is already bound, so both entry
            // points leave the cache files loaded.
            cacheService.loadFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Podcast32595_cache.dat");

            // The audio service is reactivated only when it is already playing this playlist.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter receives the live service as its AudioCacheApi.
                adapter.setCacheApi(cacheService);
            }

            // Restart the sync now that a cache service exists; before this the sync returns false
            // without checking anything.
            if (playlistSyncTask != null) {
                playlistSyncTask.cancel(true);
            }
            playlistSyncTask = new PlaylistCacheSyncTask();
            if (playlistSyncTask != null) {
                playlistSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService keeps its reference here; only onStop nulls it.
            cacheApi = null;

            // The adapter's cache API is removed so it stops using the disconnected service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(null);
            }
        }
    };

    /** Runs on the UI thread periodically while a track is playing, to update
     * the progress bar, etc.  */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself through the seek bar every 1000 ms only while the service reports
        // playing, so it stops after a pause or stop and must be posted again to resume. A
        // position of -1 is still handed to the bar, while the label shows 0:00.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormat.formatMillis(seekPosition));
                        }
                    }
                    else {
                        seekBar.setProgress(seekPosition);

                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    // update UI again later if we are still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Applies timeVisible and then flips it, so successive ticks alternate the time view's
     * visibility. It does nothing until timeCurrentView has been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /** Returns a PendingIntent which starts AudioService playing a specific
     * track of this playlist.
     * @param playlist the current Playlist
     * @param index the index of the track to play
     * @param title the title to show, may be null or empty
     * @param requestCode the request code for the PendingIntent
     * @return a PendingIntent which can be used to start AudioService to play the track.
     */
    static PendingIntent createPlayIntent(
        Context context,
        Playlist playlist,
        int index,
        String title,
        int requestCode)
    {
        // The intent names AudioService explicitly. The track index and player type are always
        // added, and the playlist id only for a non-null playlist.
        Intent playIntent = new Intent(
            "com.ixronia.Cheikh_Khalid_AlRachid.audio.action.PLAY",
            null, // uri
            context,
            AudioService.class);
        playIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYLIST_ID", playlist.playlistId);
        }

        playIntent.putExtra(
            "com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast32595_PlaylistManager.getPackagePrefix());

        // The title extra is added only when the title is non-null and non-empty.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra(
                "com.ixronia.Cheikh_Khalid_AlRachid.extra.TITLE",
                title);
        }

        // A second PendingIntent, which loads this screen's saved playlist file through the
        // manager, travels inside the play intent. It gets a fresh RequestCodes.next() code so it
        // never shares a request code with another PendingIntent for the same service.
        Intent loadIntent = Podcast32595_PlaylistManager.createLoadIntent(context, "Podcast32595_playlist.json");
        playIntent.putExtra(
            "com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(
                context,
                RequestCodes.next(),
                loadIntent,
                0));

        // Flags are 0, so a PendingIntent with equal intent and request code would be reused as it
        // is, with its old extras. onContextItemSelected therefore passes a fresh
        // RequestCodes.next() value for each download-and-play.
        return PendingIntent.getService(
            context,
            requestCode,
            playIntent,
            0);
    }

    /**
     * Builds share text. With a title, it appends " (album, artist, date)" from the parts present,
     * then a space and the uri. Without a title it uses the uri alone, or nothing. Example: title
     * "Ep 1", artist "X", no album, a year → "Ep 1 (X, <short date>) <uri>".
     */
    private String describeTrack(AudioItem currentItem) {
        String title = "";
        if (currentItem != null) {
            title = currentItem.title;
            if (title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.date;

                // A part counts as present only when it is non-null and non-empty.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            // The date string is parsed, then re-formatted as an abbreviated date
                            // without time in the device locale.
                            Date dt = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(
                                this,
                                dt.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            Date dt = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(
                                this,
                                dt.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        // With neither album nor artist, the date follows the parenthesis
                        // directly, without a leading comma.
                        Date dt = DateParser.parse(year);
                        title += DateUtils.formatDateTime(
                            this,
                            dt.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }
                // The uri always follows the description, separated by one space.
                title += currentItem.uri;
            }
            else {
                title = "";
                if (currentItem.uri != null && currentItem.uri.length() > 0) {
                    title = currentItem.uri;
                }
            }
        }

        // listening_to is a format string that takes the description as its single argument. For a
        // null item the argument is empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * Records the request, then runs it at once if WRITE_EXTERNAL_STORAGE is granted, or asks for
     * it, waiting for OK first when a rationale is due. The request code doubles as the permission
     * request code, so onRequestPermissionsResult maps 1, 2 and 3 back to a sound type.
     */
    private void handleStoragePermission(int requestCode, int index) {
        // Save request data for processing after permission is granted
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted, request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation dialog
                String message = getString(R.string.file_save_permission_request);
                // One listener serves both buttons, so the switch on `which` tells OK apart from
                // Cancel.
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission after user clicks OK
                                ActivityCompat.requestPermissions(Podcast32595.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                // The answer arrives in onRequestPermissionsResult under
                                // pendingPermissionRequest.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel permission request
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or dismissal reaches onCancel instead of a button, so the pending state
                    // is also reset here.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel permission request if dialog is cancelled
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Permission not granted, directly request it
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already granted
            // Continue with the process based on the request code
            switch (requestCode) {
                // Codes 1 to 3 map to the ringtone, notification and alarm types. Any other code
                // does nothing, but the pending state is still reset below.
                case 1:  // ringtone
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:  // notification
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:  // alarm
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset the states after processing the request
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Podcast32595_PlaylistManager to load the saved playlist file, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. onCreate passes 0 while track info is showing or pending, and one day
     * otherwise. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.action.LOAD",
            null,
            this,
            Podcast32595_PlaylistManager.class);
        intent.putExtra(
            "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILENAME",
            "Podcast32595_playlist.json");
        intent.putExtra(
            "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the track info dialog for the selected audio item, including
     * stream details when they are available.
     * @param item the AudioItem to show track info for.
     * @param streamInfo the StreamInfo for the specified AudioItem,
     * or null / StreamInfo.empty() if there are no stream details.
     */
    private void showTrackInfo(final AudioItem item, StreamInfo streamInfo) {

        // Clearing these first marks the load as finished, so neither the progress dialog's cancel
        // listener nor onSaveInstanceState sees it any more.
        loadTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler, which was created with the activity, so it
            // runs on that looper whichever thread calls showTrackInfo.
            handler.post(new Runnable() {
                public void run() {
                    // removeDialog destroys the progress dialog instead of hiding it, so the next
                    // showDialog(STREAM_INFO_DIALOG) creates a new one and onPrepareDialog runs
                    // again.
                    removeDialog(STREAM_INFO_DIALOG);

                    // null or the empty marker means there are no server details. Only the title
                    // is shown, and an empty stream text hides that whole section.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        // no details from server, just show the title
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";  // no shoutcast info at all
                    }
                    else {
                        String separator = System.getProperty("line.separator");

                        // With a genre, the title row shows the title, a blank line, then the
                        // genre. Example: title "Live", genre "Talk", separator "\n" →
                        // "Live\n\nTalk".
                        if (streamInfo.getGenre().length() > 0) {
                            trackInfoTitle = item.title + separator
                                + separator + streamInfo.getGenre();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero online value counts as online.
                        String online = Podcast32595.this.getString(
                            streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        String listeners = Podcast32595.this.getString(
                            R.string.metadata_current_listeners, streamInfo.currentListeners,
                            streamInfo.uniqueListeners);

                        String peakListeners = Podcast32595.this.getString(
                            R.string.metadata_peak_listeners, streamInfo.peakListeners);

                        String maxListeners = Podcast32595.this.getString(
                            R.string.metadata_max_listeners, streamInfo.maxListeners);

                        String bitrate = Podcast32595.this.getString(
                            R.string.metadata_bitrate, streamInfo.bitrate);

                        // Five lines joined by the platform line separator, in this order: status,
                        // listeners, peak, maximum, bitrate.
                        trackInfoShoutcast = online + separator + listeners + separator
                            + peakListeners + separator + maxListeners + separator
                            + bitrate;
                    }

                    // The artist, album and year rows are emptied, so onPrepareDialog hides them
                    // on this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog creates TRACK_INFO_DIALOG on first use and calls onPrepareDialog
                    // every time, which copies these fields into the views.
                    showDialog(TRACK_INFO_DIALOG);

                    differsFromLastBadStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * StreamInfoCallback's path for a loaded status page: the page becomes a StreamInfo,
     * StreamInfo.empty() when nothing in it parses, and goes to showTrackInfo.
     */
    void handleTrackPage(AudioItem item, PageResult result) {
        showTrackInfo(item, StreamInfo.parse(result));
    }

    /**
     * The bookkeeping showTrackInfo does for a finished load, for the paths that fill the
     * track-info fields themselves (TrackInfoCallback, TrackInfoErrorRunnable).
     */
    void resetTrackInfo() {
        loadTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * A live stream's genre goes under the title in showTrackInfo. Files carry no genre, so
     * the title set by the caller stays as it is.
     */
    void maybeClickTrackInfoGenreFacet() {
    }

    /**
     * The description shown is the item's own, which the callers set themselves; nothing is
     * fetched in addition.
     */
    void retrieveAndSetTrackInfoDescription() {
    }

    /**
     * Applies the mode in three places: the service, the in-memory playlist, and the REPEAT_MODE
     * preference stored by enum name. The message is shown only when non-empty, so the menu
     * entries, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The preference file is shared by name, unlike the private getPreferences store used for
        // the list position.
        SharedPreferences values = getSharedPreferences(
            "com.ixronia.Cheikh_Khalid_AlRachid.SoundBoardActivity", Context.MODE_PRIVATE);
        if (values != null) {
            SharedPreferences.Editor editor = values.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, and its boolean result is not checked.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // The toast is created with empty text once, and each call then replaces its text
            // before showing it.
            if (repeatToast == null) {
                repeatToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (repeatToast != null) {
                repeatToast.setText(message);
                repeatToast.show();
            }
        }
    }

    /**
     * The same listener goes on both buttons. Back or a cancel-by-dismiss reaches onCancelListener
     * instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * True only for a non-null string unequal to lastBadStreamUri; null input gives false, and while
     * lastBadStreamUri is null every non-null input differs. onPrepareDialog uses it to skip fetching
     * stream details for a uri recorded there.
     */
    private boolean differsFromLastBadStreamUri(String uri) {
        boolean isDifferent = false;
        if (uri != null) {
            if (!uri.equals(lastBadStreamUri)) {
                isDifferent = true;
            }
        }
        return isDifferent;
    }

    /** Copies the playing position of the service's playlist into a newly loaded playlist,
     * and hands the new playlist to the service. */
    private void setLoadedPlaylistState(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded list. With a null service playlist only
        // the hand-over at the end runs, and no index is copied.
        if (audioService != null && loadedPlaylist != null) {
            Playlist playingList = audioService.getPlaylist();
            if (playingList != null) {
                Playlist.isLoggingEnabled();
                // When playingList.sameAs(playlist) holds, the index search is skipped and only
                // the player state is copied.
                if (!playingList.sameAs(playlist)) {
                    // A service that is playing a non-matching playlist keeps it: the method
                    // returns before the loaded list is handed over.
                    if (!playingList.matches(loadedPlaylist)) {
                        return;
                    }

                    int index = playingList.getCurrentIndex();
                    // The service's index is used only while the item at it still matches the
                    // service's current item. Otherwise the current item is looked up in the
                    // loaded list, first as an item and then by uri. Example: the service is at 4,
                    // the item is now found at 5, so 5 is used.
                    if (index == -1 || !AudioItem.itemsMatch(playingList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that is not valid for the loaded list, such as -1 from a failed
                    // search, leaves the loaded list's current index untouched.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, including when
                // the index step was skipped.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32595_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * -1 means no swatch was found, and the previous color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int windowSwatchColor, int actionBarSwatchColor) {
        if (windowSwatchColor != -1) {
            toolbarSwatchColor = windowSwatchColor;
        }
    }

    /**
     * Records the request, then on OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult checks canWriteSettings and resumes through
     * handleStoragePermission. Cancel, back and the negative button reset the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixronia.Cheikh_Khalid_AlRachid"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Permission denied, reset states
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Permission denied, reset states
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier releases grant WRITE_SETTINGS at
     * install, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The text is recorded in statusText even when the view cannot be found, so
     * onSaveInstanceState still keeps it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist to index, hands it to the service and sends the play action with the
     * index. SEEK_TO is added when the cache remembers a position of 0 or more. Without an adapter
     * item or a service, nothing is sent, but the playlist index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        // Reads the item from the adapter, not from the playlist, so an adapter that has not been
        // created yet means nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TRACK_INDEX", index);

            // A progress below 0 sends no SEEK_TO, so playback starts from the beginning.
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.SEEK_TO", progress);
                }
            }

            // startService runs before any bind, so the service keeps running as a started service
            // after onStop unbinds.
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // Binds with the same play intent when no binding exists. audioBindRequested then
            // stops onStart from binding a second time.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnectionListener, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that storage is mounted, that a playlist exists, that the index is valid,
     * that the item is not a live stream, and that the device can take the sound. The first
     * failure is toasted. Only then are the item, its folder and the type handed to
     * SetRingtoneService.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;

                if (item != null) {
                    if (!item.source.isLiveStream()) {
                        boolean ready = false;

                        // With no TelephonyManager the device is treated as able. A device without
                        // a phone radio (PHONE_TYPE_NONE) is refused only for TYPE_RINGTONE, so
                        // notification and alarm sounds still go through.
                        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        if (manager == null) {
                            ready = true;
                        }
                        else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        }
                        else {
                            ready = true;
                        }

                        if (ready) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The AudioItem travels as a Parcelable extra, the same way onCreate
                            // reads it back with getParcelable.
                            intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int messageId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(messageId);
    }

    private static String getEventPrefix() {
        // Lower-cases "Podcast" and appends "_event", giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and then
     * save it. The result arrives as PLAYLIST_EXPANDED, which also stops the spinner started at
     * the end here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Podcast32595_PlaylistManager.class);

        // This builds only a template with the id, manual ordering, play order, repeat off and
        // episode class. Unlike onCreate's non-expandable path, no tracks are read from resources
        // at this point.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast32595/podcast_playlist_816281_409637_32595";
        expander.ordering = Playlist.Ordering.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595_Episode";

        // The template goes into the manager's static slot before startService, so it is already
        // in place when the intent is sent.
        Podcast32595_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra(
            "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast32595_track_files);
        intent.putExtra(
            "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast32595_track_titles);
        intent.putExtra(
            "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast32595_track_descriptions);
        intent.putExtra(
            "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast32595_track_types);

        intent.putExtra(
            "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILENAME",
            "Podcast32595_playlist.json");
        // The manager is asked to save the expanded list to the same JSON file that
        // startPlaylistLoad reads.
        intent.putExtra(
            "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        // Shows the spinner now, or records the request until the menu exists.
        showRefreshing();
    }

    /**
     * Creates the adapter on the first call, and otherwise gives it the current playlist and cache
     * service. It then restores the saved first row and consumes the autoplay request. Playback
     * starts only when the service is preparing, or paused on another playlist, so a reload does
     * not restart a playing track.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
           // The activity is passed three times: as the context, the item-click listener and the
           // context-menu listener.
           recyclerView.setAdapter(new PlaylistAdapter(
                   this,
                   this,
                   this,
                   playlist,
                   cacheService,
                   R.layout.podcast_list_row_podcast32595));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheApi(cacheService);
                }
            }
        }

        // getPreferences is this activity's private store. listIndex comes from savePlaybackState,
        // and a missing value means row 0.
        SharedPreferences values = getPreferences(Context.MODE_PRIVATE);
        if (values != null) {
            int firstVisibleItem = values.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // Example: autoPlayTrack 2 with the service paused on another playlist plays row
                // 2. If the service is playing, nothing starts. The request is dropped in both
                // cases.
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlayOnLoad = false;
            }
            else if (startPlayOnLoad) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
                startPlayOnLoad = false;
            }
        }
    }

    /**
     * Returns the play order used for new playlists and for the shuffle button, starting from
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;

        if (playOrder == null) {
            Playlist.ShuffleMode defaultPlayOrder = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                defaultPlayOrder = playlist.shuffleMode;
            }
            else if (audioService != null) {
                defaultPlayOrder = audioService.getShuffleMode();
            }

            playOrder = defaultPlayOrder;
        }

        return playOrder;
    }

    /**
     * Writes the first fully visible row, or 0 when no row is fully visible. With a playlist it
     * also writes the player-state name and current index. Nothing is written while layoutManager
     * is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences values = getPreferences(Context.MODE_PRIVATE);
            if (values != null) {
                SharedPreferences.Editor editor = values.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service exists and its playlist matches ours, whatever the actual player state
     * is. prev, next and the audio receiver use it to decide whether the service owns this list.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist playingList = audioService.getPlaylist();
            if (playlist.matches(playingList)) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    /**
     * With the menu item present, the spinner layout replaces its icon and the pending flag is
     * cleared. Otherwise the flag waits for onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Removes the spinner view when the item exists, and always clears the pending flag.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Hands the current playlist to the manager as a snapshot through its static slot, then asks
     * it to write Podcast32595_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast32595_PlaylistManager.class);
        intent.putExtra(
            "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILENAME",
            "Podcast32595_playlist.json");
        Podcast32595_PlaylistManager.setLoadedPlaylist(playlist); // snapshot
        startService(intent);
    }

    /** PlaylistAdapter.ItemClickListener implementation */
    @Override
    public void onItemClick(int index) {
        // Negative positions, including RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen in the task and clears the
        // activities above it.
        Intent intent = new Intent(this, Podcast32595_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen receives the playlist through the manager's static slot; only the
        // index goes in the intent.
        Podcast32595_PlaylistManager.setLoadedPlaylist(playlist);

        // The episode screen is started through an IntentLauncher handed to
        // AdLoader.showInterstitial, not by a direct startActivity.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /** PlaylistAdapter.ContextMenuListener implementation */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds the row menu with the group id as the action code and the row position as the
        // item id, for onContextItemSelected. Playback and download entries need the bound cache
        // service. Info (6) and share (4) follow for every valid row.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean isServiceActive = audioService != null &&
                    playlist.matches(audioService.getPlaylist());

                // This branch covers a null item, a non-remote item, a local item and a cached
                // uri. It offers player controls and delete instead of download entries.
                if (item == null ||
                    !item.isRemote() ||
                    item.isLocal() ||
                    cacheService.isCached(item.uri)) {

                    // canPlay means this row is the current track of the playlist the service is
                    // playing.
                    boolean canPlay = isServiceActive && playlist.isCurrentIndex(position);
                    AudioService.PlayerState playerState = playlist.playerState;

                    // Play is offered unless this row is the one actually playing. Example: row 2
                    // is current and Paused → play, stop, and rewind if the position is above 0,
                    // but no pause.
                    if (!canPlay || playerState != AudioService.PlayerState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (canPlay) {
                        if (playerState == AudioService.PlayerState.Playing ||
                            playerState == AudioService.PlayerState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
                else {
                    // track is NOT already in cache, so we must support downloading and playing
                    if (downloadOptionsEnabled &&
                        cacheService != null &&
                        isDownloadable(cacheService.getStatus(item.uri))) {

                        // Download-and-play is withheld while the item is streaming, but plain
                        // download is still offered.
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }

                    if (cacheService != null &&
                        cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {

                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the item is already playing, streaming, downloaded
                    // or downloading.
                    if (cacheService != null &&
                        isStreamable(cacheService.getStatus(item.uri))) {

                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    boolean canPlay = isServiceActive && playlist.isCurrentIndex(position);

                    // This branch tests isPlaying on the service directly, whereas the cached
                    // branch uses the playlist's stored player state.
                    if (canPlay &&
                        audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (canPlay &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
            }

            // Info is added for every valid row, and share only when shareEnabled.
            menu.add(6, position, 0, R.string.track_info_dialog_title);
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Unlike isDownloadable, this allows QUEUED and excludes STREAMING.
     */
    private boolean isStreamable(CacheItem.CacheState state) {
        return state != CacheItem.CacheState.PLAYING
            && state != CacheItem.CacheState.STREAMING
            && state != CacheItem.CacheState.DOWNLOADED
            && state != CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Unlike isStreamable, this allows STREAMING and excludes QUEUED.
     */
    private boolean isDownloadable(CacheItem.CacheState state) {
        return state != CacheItem.CacheState.PLAYING
            && state != CacheItem.CacheState.DOWNLOADED
            && state != CacheItem.CacheState.DOWNLOADING
            && state != CacheItem.CacheState.QUEUED;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id the action, as set in
        // onCreateContextMenu.
        int index = item.getItemId();

        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Set as Ringtone
                if (ringtoneAllowed) {
                    // Write-settings access is checked first. Without it the settings screen opens
                    // and the flow resumes in onActivityResult; with it the storage-permission
                    // step follows. The same pattern repeats for groups 2 and 3.
                    if (canWriteSettings()) {
                        handleStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                // Set as Notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                // Set as Alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                // Share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            // describeTrack always wraps its text in listening_to, so the result
                            // is a full share sentence.
                            String toShare = describeTrack(currentItem);
                            if (toShare.length() == 0) {
                                toShare = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }

                    // Only a successful share returns here. Failures fall through to break and
                    // then to the final return true.
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;  // Share

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();

                        // onPrepareDialog for STREAM_INFO_DIALOG reads pendingItem and starts the
                        // load that fits the item.
                        pendingItem = audioItem;
                        showDialog(STREAM_INFO_DIALOG);
                    }
                }
                return true;

            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() &&
                        !audioItem.source.isLiveStream()) {

                        int requestCode = RequestCodes.next();  // unique across the app

                        // The PendingIntent starts AudioService on this track with this playlist.
                        // It goes to the cache service as the autoplay target of the full
                        // download.
                        PendingIntent playIntent = createPlayIntent(
                            this,
                            playlist,
                            index,
                            audioItem.title,
                            requestCode);

                        if (playIntent != null) {
                            // When the cache service is bound the request is passed directly.
                            // Otherwise the same uri, an autoplay flag and the PendingIntent go by
                            // a DOWNLOAD intent, which also starts the cache service.
                            if (cacheService != null) {
                                cacheService.enqueueDownloadFull(
                                    audioItem.uri,
                                    false,
                                    true,
                                    playIntent);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DOWNLOAD",
                                    null, // uri
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY_INTENT", playIntent);

                                startService(intent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Reported as handled even when the item was unsuitable and nothing was queued.
                return true;

            case 12:
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() &&
                        !audioItem.source.isLiveStream()) {

                        // Same direct or intent choice as download-and-play, but without autoplay.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri, false);
                        }
                        else {
                            Intent intent = new Intent(
                                "com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DOWNLOAD",
                                null, // uri
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound service; there is no intent fallback for it.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:  // stream
                // fall through
            case 15:  // play
                // Stream and play share playTrack. The case breaks to the final return true.
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case 16:  // pause
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing; otherwise they break unhandled to the final return true.
                if (audioService != null && playlist != null) {
                    boolean isServiceActive = playlist.matches(
                        audioService.getPlaylist());
                    if (isServiceActive && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 17:  // stop
                if (audioService != null && playlist != null) {
                    boolean isServiceActive = playlist.matches(
                        audioService.getPlaylist());
                    if (isServiceActive && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 18:  // rewind
                // Current row: the player seeks to 0 and the cached position is zeroed. Other
                // rows: only the cached position is zeroed. Either way the list redraws to show
                // the reset.
                if (audioService != null && playlist != null) {
                    boolean isServiceActive = playlist.matches(audioService.getPlaylist());
                    boolean canPlay = isServiceActive && playlist.isCurrentIndex(index);
                    boolean handled = false;

                    if (canPlay) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        handled = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:  // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The bound service deletes directly; without it, a DELETE intent starts
                        // the cache service to do the same.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        else {
                            Intent intent = new Intent(
                                "com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DELETE",
                                null, // uri
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            default:
                // Group ids not listed here, such as 5, 7 to 10, or groups from other menus, go to
                // the base class.
                return super.onContextItemSelected(item);
        }

        // Cases that break without returning still report the item as handled.
        return true;
    }

    /** View.onClickListener implementation */
    @Override
    public void onClick(View v) {
        // Transport buttons. Play targets the playlist's current index, or 0 without a playlist.
        // prev and next go through the service only while it holds this playlist; otherwise they
        // move the local index and redraw.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        // A playlist with no current track passes -1 as TRACK_INDEX.
                        index = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TRACK_INDEX", index);
                    intent.putExtra(
                        "com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE",
                        2);

                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.MoveTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playOrder = getPlayOrder();
                if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    playOrder = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }

            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts the new mode. Without a
                // playlist it starts from OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast32595_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip a full relayout for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        boolean showingInfo = false;
        // The keys match those written in onSaveInstanceState; absent strings restore as null.
        if (savedInstanceState != null) {  // restoring saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a load was under way, so the load below uses max age 0 just as
            // when the dialog was showing.
            if (pendingItem != null) {
                showingInfo = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayOnLoad = false;
        // While the manager is already loading or expanding, no new request is sent, and its
        // result arrives through playlistReceiver after onStart.
        if (!Podcast32595_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(
                this,
                R.array.Podcast32595_track_types,
                R.array.Podcast32595_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;
                // One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int. It drops to
                // 0 while track info is showing or pending.
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || showingInfo) {
                    maxAgeMillis = 0;
                }

                startPlaylistLoad(maxAgeMillis);
            }
            else {
                // Non-expandable: the playlist is built synchronously from the four resource
                // arrays and shown at once, with no manager round-trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast32595/podcast_playlist_816281_409637_32595";
                expander = expander.fromResources(
                    this,
                    R.array.Podcast32595_track_files,
                    R.array.Podcast32595_track_titles,
                    R.array.Podcast32595_track_descriptions,
                    R.array.Podcast32595_track_types);
                expander.ordering = Playlist.Ordering.MANUAL;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595_Episode";

                playlist = expander.build();

                refreshList();
            }
        }
        else {
            // After recreation the restored flags are kept, and only a cold start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(
                    this,
                    R.array.Podcast32595_track_types,
                    R.array.Podcast32595_track_files);
                refreshAvailable = playlistExpandable;
            }

            if (Podcast32595_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentLayout);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /** Creates the progress and track info dialogs. */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Each id is created once and then reused until removeDialog. TRACK_INFO_DIALOG keeps
        // trackInfoView for onPrepareDialog to fill, and STREAM_INFO_DIALOG is the cancelable
        // spinner.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;

            case STREAM_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the load, clears pendingItem and removes the
                // dialog so it is rebuilt next time. With no load running, cancelling only
                // dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;

                            removeDialog(STREAM_INFO_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When the toolbar share is not wanted, its item is removed from the menu altogether.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here, and a spin requested before the menu existed is
        // started now.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /** Loads the content ad once delayed ad loading is allowed. */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);

        AdLoader.load(this, contentLayout);
    }

    @Override
    protected void onDestroy() {
        // cancel any pending track info load
        if (loadTask != null) {
            // Cancels any running info load and drops the task, so no later callback finds it.
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;

        // activity is going away, so drop the reference to it
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true, and anything else goes to the base class.
        Intent intent;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                // Opens the episode screen at the current index when the service plays this
                // playlist. Otherwise it shows a no_current_track toast and still counts as
                // handled.
                if (playlist != null && audioService != null) {
                    Playlist playingList = audioService.getPlaylist();
                    boolean matches = playlist.matches(playingList);
                    int currentIndex = playlist.getCurrentIndex();

                    if (matches && currentIndex != -1) {
                        intent = new Intent(this, Podcast32595_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast32595_PlaylistManager.setLoadedPlaylist(playlist);

                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;

            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
                }
                break;

            // The menu repeat entries pass a null message, so no toast appears.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // While the service is active, shares its now-playing text (unless it is the
                // no_track placeholder) plus the current item's uri. Otherwise it describes the
                // playlist's current item. It falls back to the app name when still empty.
                String toShare = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        toShare = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (toShare.length() > 0) {
                            toShare += " ";
                        }

                        toShare += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    toShare = describeTrack(currentItem);
                }

                if (toShare.length() == 0) {
                    toShare = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, toShare);

                startActivity(sendIntent);
                handled = true;
                break;  // share

            case R.id.refresh:
                // The scroll row is saved first so refreshList can restore it once the expanded
                // list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;  // refresh

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Counted as handled even when there is no service to stop.
                handled = true;
                break;  // stop
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row and current track are written every time the screen leaves the
        // foreground.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every display of a managed dialog, after onCreateDialog on the first
        // display.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A missing or empty title falls back to the track_has_no_title string.
                        String titleText = trackInfoTitle;
                        if (titleText == null || titleText.length() <= 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        title.setText(titleText);
                    }

                    // Each of the five rows (artist, album, year, stream details, description)
                    // shows its heading, divider and text only when its text is non-empty.
                    // Otherwise all three become GONE, and any view missing from the layout is
                    // skipped.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    TextView artist = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);

                    TextView album = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);

                    TextView year = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    TextView description = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case STREAM_INFO_DIALOG: // starts loading the track info to show
                // A pendingItem means a load should start. Without one, ClearTrackInfoRunnable is
                // posted instead.
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    // Live streams load StreamInfo unless the uri equals lastBadStreamUri, in which
                    // case the dialog opens at once with empty details.
                    if (item.source.isLiveStream()) {
                        // A live stream whose uri equals lastBadStreamUri skips the load and shows
                        // empty details at once.
                        if (differsFromLastBadStreamUri(item.uri)) {
                            pendingItem = item;

                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            // The loadTask field is set so the cancel listener and onDestroy can
                            // reach the running task.
                            loadTask = task;

                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        // Assets are opened here on the UI thread and the descriptor goes to the
                        // task. The path is the playlist folder joined to the uri, or the uri
                        // alone for an empty folder. Example: folder "audio", uri "ep1.mp3" →
                        // "audio/ep1.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            loadTask = task;

                            try {
                                String assetPath = null;
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                if (folder == null || "".equals(folder)) {
                                    assetPath = fileName;
                                }
                                else {
                                    assetPath = folder + "/" + fileName;
                                }

                                task.execute(getAssets().openFd(assetPath));
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();

                                this.loadTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Items that are neither live streams nor assets go to
                            // RemoteFileInfoTask with their uri.
                            RemoteFileInfoTask task = new RemoteFileInfoTask(callback);
                            loadTask = task;

                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new ClearTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the same test as the go-to-current-track action: the service plays this playlist
        // and it has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;

            if (playlist != null && audioService != null) {
                Playlist playingList = audioService.getPlaylist();
                boolean matches = playlist.matches(playingList);
                int currentIndex = playlist.getCurrentIndex();

                if (matches && currentIndex != -1) {
                    visible = true;
                }
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are this screen's storage requests. pendingTrackIndex is read before both
        // fields are reset below. An empty grantResults, as for an interrupted request, counts as
        // denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, set the sound
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, set the sound
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, set the sound
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the states
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. Success resumes the saved
        // request, and failure clears it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                // Permission denied, reset states
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from stopped: an EXPANDED manager status triggers a new expand, and SAVED
        // triggers a load allowing one day of age. Any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reload();

            PlaylistStatus status = Podcast32595_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                startPlaylistLoad(maxAgeMillis);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when set, so a missing key restores as null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll position is captured only while the info dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is read again on every start, so preference changes apply after returning.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with the START action. BIND_AUTO_CREATE creates the service if needed, and the
        // result arrives in audioConnectionListener.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent(
                "com.ixronia.Cheikh_Khalid_AlRachid.audio.action.START",
                null, // uri
                this,
                AudioService.class);
            intent.putExtra(
                "com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE",
                2);

            bindService(intent, audioConnectionListener, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent(
                "com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.START",
                null, // uri
                getApplicationContext(),
                AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT asks for the service to be treated as important to this
            // client.
            startService(intent);

            bindService(intent, cacheConnectionListener, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            // Already bound: the cache files are reloaded the same way the connection callback
            // does.
            cacheService.loadFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Podcast32595_cache.dat");
        }

        // Each filter lists every action its receiver handles, and every receiver goes through the
        // LocalBroadcastManager, so only in-process broadcasts arrive.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.STATE_CHANGED");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expandable playlist is saved unless the manager is already saving or expanding.
            if (!Podcast32595_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // Unbinds when a bind is merely pending as well, then clears both flags so the next
        // onStart binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnectionListener);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheApi(null);
        }

        // The save is requested before the unbind, while cacheService still holds the bound
        // reference.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnectionListener);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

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

        // Views are dropped so the next start looks them up again.
        trackTitleView = null;

        // activity is going away, so drop the reference to it
        seekBar = null;

        hideRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout for this screen.
        setContentView(R.layout.audio_main);
    }


    /** Handles broadcasts from AudioService, such as NOW_PLAYING_TEXT_CHANGED. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every action is ignored unless the service holds this playlist.
            if (isPlaylistPlaying()) {
                if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.STATE");
                    intent.getIntExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE", 0);

                    // A state change redraws all rows so their playback indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing.
                        int position = intent.getIntExtra(
                            "com.ixronia.Cheikh_Khalid_AlRachid.extra.SEEK_POSITION",
                            0);
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormat.formatMillis(position));
                        }
                    }
                }
                else if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // unused
                }
                else if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.TRACK_CHANGED".equals(action)) {
                    // unused
                }
                else if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the track title.
                    String message = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /** Handles broadcasts from AudioCacheService. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A status change redraws every row.
            if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            }
            else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");

                // The deletion toast appears only for uris that belong to this playlist.
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOf(fromUri);
                    if (index != -1) {
                        Toast.makeText(
                            Podcast32595.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME");

                if (fileName != null) {
                    // Loading either cache file restarts the sync and redraws, so rows reflect the
                    // loaded cache states.
                    if (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast32595_cache.dat")) {
                        if (playlistSyncTask != null) {
                            playlistSyncTask.cancel(true);
                        }
                        playlistSyncTask = new PlaylistCacheSyncTask();
                        if (playlistSyncTask != null) {
                            playlistSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing currently
            }
            else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                    "com.ixronia.Cheikh_Khalid_AlRachid.extra.ERROR_MESSAGE");

                // Only non-empty error messages are toasted.
                if (message != null && message.length() > 0) {
                    Toast.makeText(
                        Podcast32595.this,
                        message,
                        Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /** Brings the cache status of the playlist items in line with the player and the stored files. */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Runs off the UI thread; it reads the activity's playlist directly and its services once,
         * at the start. The loop checks isCancelled on every item so the cancel in onStop ends it
         * early. Returns whether any row changed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean invalidate = false;
            // Read once, so the nulling in onStop and onDestroy cannot reach a loop still running.
            final AudioCacheService cacheService = Podcast32595.this.cacheService;
            final AudioService audioService = Podcast32595.this.audioService;

            // Without a playlist or a cache service nothing is checked, and false is returned.
            if (playlist != null && cacheService != null) {
                final boolean wifiAvailable =
                    NetworkUtil.isWifi();

                // With the player connected, file checks run as below, plus player sync. Rows left
                // PLAYING or STREAMING that are not the current item become STOPPED, and the
                // current item takes PLAYING, STREAMING or PAUSED from the service.
                if (audioService != null) {  // connected
                    Playlist playingList = audioService.getPlaylist();

                    boolean matches = playlist.matches(playingList);
                    // When the playlists differ, AudioItem.empty() stands as the selected item and
                    // isItemMatch is false for every row.
                    AudioItem selectedItem = matches ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            final String fromUri = item.uri;

                            final boolean isItemMatch = item.matches(selectedItem) && matches;

                            if (cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);

                                // Pre-downloaded items only lose their mark when the file is gone.
                                // Other DOWNLOADED items are re-marked when present, or reset to
                                // NONE.
                                if (cacheItem.preDownloaded) {
                                    String filename = cacheItem.filePath;
                                    boolean expectedPresent = false;

                                    if (cacheService != null && filename != null && filename.length() > 0) {
                                        String cachePath = cacheService.getCachedPath(fromUri);

                                        File file = new File(cachePath);

                                        if (file.exists()) {
                                            expectedPresent = true;
                                        }
                                    }

                                    if (!expectedPresent) {
                                        cacheService.markDownloaded(fromUri, false);
                                        invalidate = true;
                                    }
                                }
                                else { // cacheItem.preDownloaded
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        String filename = cacheItem.filePath;
                                        boolean expectedPresent = false;

                                        if (cacheService != null && filename != null && filename.length() > 0) {
                                            String cachePath = cacheService.getCachedPath(fromUri);

                                            File file = new File(cachePath);

                                            if (file.exists()) {
                                                expectedPresent = true;
                                            }
                                        }

                                        if (expectedPresent) {
                                            cacheService.markDownloaded(fromUri, true);
                                        }
                                        else {
                                            cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        invalidate = true;
                                    }
                                } // ! cacheItem.preDownloaded

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are re-enqueued only on Wi-Fi, and only when they
                                // are remote and not live streams.
                                if (wifiAvailable &&
                                    state == CacheItem.CacheState.QUEUED) {

                                    if (item.isRemote() && !item.source.isLiveStream()) {
                                        cacheService.enqueueDownload(item.uri, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                      state == CacheItem.CacheState.STREAMING) {

                                    if (!matches || !isItemMatch) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        invalidate = true;
                                    }
                                }
                            }

                            // For the service's current item, a playing service gives STREAMING or
                            // PLAYING, and a paused one gives PAUSED. A stopped service leaves the
                            // state unchanged.
                            if (matches && isItemMatch) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    invalidate = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    invalidate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player, only the file checks run, and play states are left as
                    // they are.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            final String fromUri = item.uri;

                            if (cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);

                                if (cacheItem.preDownloaded) {
                                    String filename = cacheItem.filePath;
                                    boolean expectedPresent = false;

                                    if (cacheService != null && filename != null && filename.length() > 0) {
                                        String cachePath = cacheService.getCachedPath(fromUri);

                                        File file = new File(cachePath);

                                        if (file.exists()) {
                                            expectedPresent = true;
                                        }
                                    }

                                    if (!expectedPresent) {
                                        cacheService.markDownloaded(fromUri, false);
                                        invalidate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String filename = cacheItem.filePath;
                                    boolean expectedPresent = false;

                                    if (cacheService != null && filename != null && filename.length() > 0) {
                                        String cachePath = cacheService.getCachedPath(fromUri);

                                        File file = new File(cachePath);

                                        if (file.exists()) {
                                            expectedPresent = true;
                                        }
                                    }

                                    if (expectedPresent) {
                                        cacheService.markDownloaded(fromUri, true);
                                    }
                                    else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    invalidate = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(invalidate);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean invalidate) {
            // A task cancelled after its loop finished still skips the redraw, and a result of
            // false skips it too.
            if (!isCancelled() && invalidate && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /* Handles broadcasts from our PlaylistManager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both replace the playlist and reset repeat to OFF and play order
            // to getPlayOrder. Only LOADED saves the list back, and only EXPANDED stops the
            // spinner.
            String action = intent.getAction();

            if ("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updated playlist has been loaded
                boolean matches = false;
                // The match is computed against the old playlist before it is replaced. A service
                // with no playlist also counts as a match.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)) {
                        matches = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist loadedPlaylist = Podcast32595_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    // Copies the service's position into the new list before refreshList shows it.
                    setLoadedPlaylistState(playlist);

                    refreshList();

                    // save the reloaded list
                    savePlaylist();

                    // Points the service at the new instance only when it was on the old list or
                    // had none.
                    if (matches) {  // update service to use the newly loaded list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource arrays
                // instead.
                expandPlaylist();  // re-expand from files we built with
            }
            else if ("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // newly expanded playlist is ready
                boolean matches = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)) {
                        matches = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist loadedPlaylist = Podcast32595_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    setLoadedPlaylistState(playlist);

                    refreshList();

                    if (matches) {  // update service to use the newly loaded list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager provided no list.
                hideRefreshing();
            }
            else if ("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // statusName must be the name of a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    if (status != null) {
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshing();
                                break;
                            case ERROR_SAVING:
                                break;
                            case ERROR_LOADING:
                                break;
                        }
                    }
                }
            }
        }
    }

    /* Receives broadcasts from SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


}
