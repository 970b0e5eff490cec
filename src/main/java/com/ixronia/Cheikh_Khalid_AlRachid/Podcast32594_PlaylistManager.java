/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome to the app as a local broadcast. Requests arrive as intents whose action onHandleIntent
 * dispatches one at a time, while a cancel request is acted on at once in onStartCommand so that
 * it can flag a loader or expander that is still running. The resulting playlist is kept in a
 * static field that other classes read and write through getCurrentPlaylist and
 * setCurrentPlaylist. Each status change is also written to SharedPreferences, so readStatus and
 * its helpers can query progress from outside the service. Expansion works from the current
 * playlist, so a successful load or an explicit setCurrentPlaylist has to come first.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast32594_PlaylistManager extends IntentService {
    private static final String EXTRA_PREFIX = "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.";

    /**
     * Ends with a dot so that action and broadcast names append their suffix directly; readStatus
     * and setStatus strip that last dot to get the SharedPreferences file name.
     */
    private static final String PACKAGE_PREFIX = "com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594.PlaylistManager.";
    private static final String BROADCAST_PREFIX    = PACKAGE_PREFIX + "broadcast.";
    private static final String ACTION_LOAD         = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND       = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE         = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL       = PACKAGE_PREFIX + "action.CANCEL";

    /**
     * The preference key under which setStatus stores the status enum name.
     */
    static final String STATUS_KEY                  = "STATUS";

    private static final String EXTRA_FILENAME          = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID      = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS            = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it is shared by every instance of the service and by callers of the static
     * accessors. Inside this class it is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these in loadPlaylist, savePlaylist and the
     * expand branch, while onStartCommand and onDestroy read them on the main thread to cancel
     * work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the stored status. setStatus keeps the two in step, and broadcasts read
     * the name from this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true here, so after one cancel request the flag holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    public Podcast32594_PlaylistManager() {
        super("Podcast32594_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf needs the stored text to match
     * an enum constant name, and setStatus stores value.name() for that reason.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
            PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    } // readStatus

    /**
     * Each of these helpers reads the persisted status, so they work from any component without a
     * reference to the running service.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    } // isSavingOrExpanding

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    } // isLoadingOrExpanding


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    } // isExpanding

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } // getCurrentPlaylist

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    } // setCurrentPlaylist

    /**
     * A max age of 0 turns off the expiry check, because loadPlaylist tests age only when the
     * limit is above 0. An intent that lacks this extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast32594_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    } // createLoadIntent

    /**
     * Returns null on cancellation, read failure, expiry, a missing file or an I/O error, and
     * leaves a status that records which of these happened. It sets FRESH only when a playlist was
     * parsed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                boolean expired = false;
                // The time is taken before the file is read, so age is measured from the start of
                // the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled read leaves status untouched; onHandleIntent decides what to report.
                // A failed read is an ERROR_LOADING.
                boolean cancelledOrFailed = loader.isCancelled() || loader.isFailed();
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (!cancelledOrFailed) {
                    // With a limit of 86,400,000 ms and a stored timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE. A timestamp after now
                    // gives a negative age and is also treated as expired.
                    long age = now - loader.timestamp;
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        expired = true;
                    }
                    else {
                        playlist = loader.parse(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // stores it in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                    if (expired) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    } // loadPlaylist

    /**
     * commit writes synchronously, so by the time setStatus returns, readStatus called from
     * another component sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences prefs = getSharedPreferences(
            PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, value.name());
                editor.commit();
            }
        }
    } // setStatus

    /**
     * Carries the status name so that receivers can tell which failure or cancellation happened.
     * The filename and playlist id are added only when the caller knows them.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    } // broadcastError

    /**
     * error stays true unless save completes. A null playlist or a null or empty filename skips
     * straight to ERROR_SAVING and an error broadcast that includes the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with one that wraps the playlist makes onDestroy see this
            // save, which it leaves running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            else {
                return;
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    } // savePlaylist

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager. onCreate runs before any intent reaches
        // onHandleIntent, so the field is set by the time it is used.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // onCreate

    /**
     * Runs on the main thread as each intent arrives, before it is queued. Handling cancel here
     * lets it take effect while an earlier load or expansion is still running on the worker
     * thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling anything still
                // pending or running.
                stopSelf();
            }
        }
        // Cancel intents are passed on too, so they are queued and later reach onHandleIntent,
        // where they do nothing.
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Stop a running load unless a save is in progress.
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
              expander.cancel();
            }
        }
        super.onDestroy();
    } // onDestroy

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always sends 0.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                boolean error = true;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // In this branch error means only cancellation. Failures inside loadPlaylist
                    // (NOT_FOUND, STALE, ERROR_LOADING) leave it false and are reported below as
                    // not loaded, with their status.
                    error =
                        cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled());

                    if (error) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                // For example, a missing file gives a null playlist and NOT_FOUND status with
                // error false, so receivers get PLAYLIST_NOT_LOADED carrying NOT_FOUND.
                if (!error) {
                    if (playlist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast is sent, so a receiver that
                        // calls getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                    else {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so that a setCurrentPlaylist call during expansion does not change
                // the source being expanded.
                Playlist original = currentPlaylist;

                if (original != null) {
                    String currentPlaylistId = original.playlistId;

                    // Missing extras default to 0, which is passed straight to getStringArray, so
                    // callers must supply all four array resource ids.
                    int filesResId   = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename  = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the extra is true and the filename is not the empty
                    // string.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // A cancel received before this job started stops it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.playlistId);
                        return;
                    }
                    else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                original.playlistId, original.name
                            );
                            if (expander != null) {
                                // The four resource arrays go to expand, along with author,
                                // description, image URL and link copied from the original, so the
                                // expanded playlist keeps that metadata.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = original.author;
                                expander.description = original.description;
                                expander.imageUrl = original.imageUrl;
                                expander.link = original.link;
                                playlist = expander.expand(
                                    files, titles, descriptions, trackTypes
                                ).build();
                            }
                        }
                    }

                    // Checked after build because a cancel can arrive during expansion. A
                    // cancelled result is discarded and currentPlaylist keeps the original.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so that receivers read the expanded
                        // playlist, not the original.
                        currentPlaylist = playlist;
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId );
                        broadcastManager.sendBroadcast(playlistIntent);

                        // Saving runs in the same job after the expanded broadcast, so the status
                        // moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even when savePlaylist then rejects its arguments and
                // switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled immediately in ::onStartCommand.
            }
        }
    } // onHandleIntent
} // Podcast32594_PlaylistManager
