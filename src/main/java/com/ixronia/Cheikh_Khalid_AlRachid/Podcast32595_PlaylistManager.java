/*
 * Runs playlist work on the IntentService worker thread. LOAD reads and parses a playlist file,
 * EXPAND builds a larger playlist from the loaded one plus four string-array resources, and SAVE
 * writes the loaded playlist to a file. Each step records a PlaylistStatus both in a field and in
 * a private SharedPreferences file, so the static status helpers can report it from any Context.
 * Results go out as local broadcasts carrying the filename, playlist id or status, and the loaded
 * playlist is kept in a static field for other classes to read. CANCEL is caught in onStartCommand
 * on the main thread, where it flags the running loader or expander before the worker checks them.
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

public class Podcast32595_PlaylistManager extends IntentService {

    /**
     * Set in onCreate. Every broadcast in this class goes through it, so no handler may broadcast
     * before onCreate has run.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance. LOAD and
     * EXPAND replace it on success, and getLoadedPlaylist and setLoadedPlaylist share it with
     * other classes.
     */
    private static Playlist loadedPlaylist;

    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast send its name, and onDestroy reads it on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader or expander the worker is currently using. It is volatile so that onStartCommand
     * and onDestroy, running on the main thread, see the current object when they cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent. LOAD checks it after loading, and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;

    public Podcast32595_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Podcast32595_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for this service with the max age set to 0. loadPlaylist checks
     * staleness only when the max age is above 0, so loads started from this intent accept a file
     * of any age. The one-day default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.action.LOAD",
                null, context, Podcast32595_PlaylistManager.class);
        intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, fails to load, is empty, is stale or hits an
     * IOException. A failed or empty load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age compares the file's timestamp with the moment
                // the load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (loader.isCancelled()) {
                    // nothing to parse; the status is left unchanged
                } else {
                    // Example: a maxAge of 86,400,000 (one day) and a timestamp 172,800,000 ms
                    // before now give an age of 172,800,000, which is above maxAge, so the status
                    // is STALE and null is returned. A negative age, meaning a timestamp later
                    // than now, is also stale.
                    long age = now - loader.timestamp;
                    if ((maxAgeMillisecs > 0) &&
                            ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // If parse throws IOException, FRESH and the AudioService call are skipped
                        // and the catch below sets ERROR_LOADING.
                        playlist = loader.parse(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist and announces PLAYLIST_SAVED with the filename. A null playlist, a null
     * or empty filename, or an IOException from save all fall through to ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistSaved = new Intent();
                playlistSaved.setAction("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(playlistSaved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Records the status in the field and in the private preferences file under STATUS. commit
     * writes synchronously, so a getStatus call made right after, from any component, reads the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers must set the failure
     * status first. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent error = new Intent();
        error.setAction("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * Reads the persisted status rather than a service field, so it works without a running
     * service and returns UNKNOWN when nothing has been stored. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(
                        "com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This check and the two below go through getStatus, so they reflect the last value any
     * instance stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Action and broadcast names in this class start with this prefix. The extra keys use a
     * shorter prefix without the Podcast32595 segment.
     */
    public static String getPackagePrefix() {
        return "com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left alone. Otherwise a running or pending loader is marked
        // CANCELLED, and a running or pending expander is cancelled, before the service goes away.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.action.LOAD".equals(action)) {
                // The status stays LOADING for the whole read, which isLoadingOrExpanding reports
                // to other components.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(
                        "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long
                        maxAge = intent.getLongExtra(
                        "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast before any file access.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation wins over a result. A cancel flag, a cancelled loader or a
                // cancelled expander left from an earlier EXPAND all give CANCELLED_LOADING, even
                // if a playlist was parsed and already handed to AudioService.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    final Intent playlistLoaded = new Intent();
                    playlistLoaded.setAction("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers that call getLoadedPlaylist see
                    // the new playlist.
                    loadedPlaylist = playlist;
                    playlistLoaded.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILENAME", filename);
                    playlistLoaded.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                    localBroadcastManager.sendBroadcast(playlistLoaded);
                    return;
                } else {
                    final Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    playlistNotLoaded.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.STATUS", status.name());
                    playlistNotLoaded.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(playlistNotLoaded);
                    return;
                }
                return;
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.action.CANCEL".equals(action)) {
                // handled by onStartCommand
                return;
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a loaded playlist. Without one it ends in ERROR_EXPANDING with an
                // error broadcast that has neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    final String oldPlaylistId = currentPlaylist.playlistId;
                    // Each of the four extras must name a string-array resource. A missing one
                    // reads as 0, and getStringArray throws Resources.NotFoundException for an id
                    // it cannot resolve.
                    final int
                            filesResId = intent.getIntExtra(
                                    "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILES_RES_ID", 0),
                            titlesResId = intent.getIntExtra(
                                    "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.TITLES_RES_ID", 0),
                            descriptionsResId = intent.getIntExtra(
                                    "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                            trackTypesResId = intent.getIntExtra(
                                    "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so the save flag can still be set.
                    // savePlaylist then ends in ERROR_SAVING because the filename is null.
                    if (! "".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(
                                        "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    }
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.playlistId, currentPlaylist.name);
                            if (expander != null) {
                                String[]
                                        filenames = resources.getStringArray(filesResId),
                                        titles = resources.getStringArray(titlesResId),
                                        descriptions = resources.getStringArray(descriptionsResId),
                                        trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's items, details,
                                // sections and flags before expand receives the four resource
                                // arrays.
                                expander.items = currentPlaylist.items;
                                expander.details = currentPlaylist.details;
                                expander.sections = currentPlaylist.sections;
                                expander.flags = currentPlaylist.flags;
                                expandedPlaylist = expander.expand(
                                        filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns. If CANCEL reached the expander while it ran,
                    // the result is dropped and the error carries the old playlist id.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // On success AudioService is told first. Then loadedPlaylist is replaced
                        // and PLAYLIST_EXPANDED carries the new id, and the save, if requested,
                        // runs last with the same filename.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            playlistExpanded.putExtra(
                                    "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.playlistId);
                            localBroadcastManager.sendBroadcast(playlistExpanded);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist LOAD or EXPAND left in loadedPlaylist. If there is
                // none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(
                        "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.FILENAME"));
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time and would only see it after the current LOAD or EXPAND finished. The
            // intent is still passed to super, and onHandleIntent later ignores it.
            if ("com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop. onDestroy then repeats the cancel on any loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
