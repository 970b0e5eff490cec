/*
 * Holds one screen's track list, a current index, and the repeat and shuffle rules that next and
 * previous apply to that index. Two Job subclasses produce playlists on the manager's worker
 * thread. PlaylistExpander builds one from four parallel string arrays, optionally fetching RSS
 * feeds and putting their episodes in their place. PlaylistLoader writes a playlist to a JSON file
 * and reads it back. Both share a volatile state that the main thread may set to CANCELLED at any
 * time, and finish never overwrites that.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast screen, the current track, and the repeat and shuffle modes that the
 * player moves on by. PlaylistExpander builds it from the screen's resource arrays (fetching the
 * podcast feeds among them), PlaylistLoader saves it to and reads it from a JSON file in the app's
 * private files.
 */
public class Playlist {
    /**
     * Serves both as the log tag and as the tag whose DEBUG loggability isLoggingEnabled reports.
     */
    private static final String TAG = "Playlist";

    /** The track type (a PodcastNNNNN_track_types value) of a podcast feed. */
    private static final String TYPE_PODCAST = "podcast";
    /**
     * Type names compared with each entry of a types array; any other value, such as "audio", is
     * sorted by its path in sourceOf.
     */
    private static final String TYPE_STREAM = "stream";
    private static final String TYPE_ASSET = "asset";

    /**
     * One shared, unseeded generator for shuffle picks, so shuffle orders differ between runs.
     */
    private static final Random RANDOM = new Random();

    /**
     * Stored in the saved file by name() and read back with valueOf, so renaming a constant makes
     * older files throw in parse.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * Stored in the saved file by name, like RepeatMode, with the same rule for renames.
     */
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** Track order of a built playlist: MANUAL keeps the order of the arrays and of each feed. */
    public enum Ordering {MANUAL}

    /** Why the player moves on: the user asked, or the current track played to its end. */
    public enum MoveTrigger {MANUAL, TRACK_ENDED}

    /** "PodcastNNNNN/podcast_playlist_...": the same for every build of one screen's playlist. */
    public String playlistId;
    /** The screen's name ("PodcastNNNNN"), which the owning activities' class names contain. */
    public String name;
    /** Class name of the activity that shows one track of this playlist. */
    public String className;
    /** Assets folder of the bundled tracks ("PodcastNNNNN"). */
    public String folder;
    /**
     * Not saved to the file, so a parsed playlist starts Stopped; PlaylistAdapter reads it to
     * label the current row.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    /** Details carried from one expansion to the next and saved with the playlist. */
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String items;
    public String details;
    public String sections;
    /**
     * Copied unread from the expander and kept through save and parse; 0 when the file has no
     * flags.
     */
    public int flags;

    /**
     * Play order; the list given to the constructor, never changed by this class afterwards.
     */
    private final List<AudioItem> tracks;
    /**
     * Kept within -1 to size-1: setCurrentIndex rejects anything else, and next and previous only
     * produce values in that range.
     */
    private int currentIndex = -1;

    /**
     * Private, so every instance comes from PlaylistExpander.build or PlaylistLoader.parse.
     */
    private Playlist(List<AudioItem> tracks) {
        this.tracks = tracks;
    }

    /** Logging of playlist handling is on when the "Playlist" tag is loggable at DEBUG. */
    public static boolean isLoggingEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /** True when one of the tracks is a podcast feed, which the playlist manager expands. */
    public static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Stops at the shorter array, so arrays of unequal length never throw; an empty file entry
        // counts as no feed.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Same logical playlist: another build of it counts too. */
    public boolean matches(Playlist other) {
        // A null playlistId matches nothing, not even the same instance; two builds with equal ids
        // match even though they are different objects.
        return (other != null) && (playlistId != null) && playlistId.equals(other.playlistId);
    }

    /** The very same instance. */
    public boolean sameAs(Object other) {
        return this == other;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        // False for every index when the playlist is empty.
        return (index >= 0) && (index < tracks.size());
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range clears the current track (-1). */
    public void setCurrentIndex(int index) {
        // An out-of-range index is cleared rather than clamped: 5 on three tracks gives -1, not 2.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, since it is not a valid index.
        return isValidIndex(index) && (index == currentIndex);
    }

    /** Null when the index is out of range, -1 included. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** Index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Compares references, so an equal copy of a track is not found.
            if (tracks.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first track with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // Tracks without a uri are skipped, and a null argument finds nothing.
            if (tracks.get(i).uri != null && tracks.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track that plays next. A track that ended is played again under ONE_TRACK.
     * SHUFFLE picks another track at random. Otherwise the next one follows; after the last,
     * ALL_TRACKS starts over and the other modes end (-1).
     */
    public void next(MoveTrigger trigger) {
        int size = tracks.size();
        // Repeats only when the track ended by itself and a current track exists; a user skip
        // still moves on under ONE_TRACK.
        if (trigger == MoveTrigger.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return;
        }
        // Shuffle ignores the repeat mode and never ends the playlist. With a single track it
        // falls through to the sequential rule below, where 0 + 1 reaches the end.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            if (!isValidIndex(currentIndex)) {
                // With no current track, any index, 0 included, can come up.
                currentIndex = RANDOM.nextInt(size);
            } else {
                // Any track but the current one.
                int index = RANDOM.nextInt(size - 1);
                // Example: five tracks, current 2. nextInt(4) gives 0 to 3, and 2 and 3 are
                // shifted to 3 and 4. Each of the other four tracks has an equal chance, and 2
                // never repeats.
                currentIndex = (index >= currentIndex) ? index + 1 : index;
            }
            return;
        }
        // From -1 this starts at the first track.
        int index = currentIndex + 1;
        if (index >= size) {
            // Example: three tracks with current 2 give 3, which wraps to 0 under ALL_TRACKS and
            // becomes -1 otherwise; an empty list always gives -1.
            index = (repeatMode == RepeatMode.ALL_TRACKS && size > 0) ? 0 : -1;
        }
        currentIndex = index;
    }

    /** Moves one track back; before the first, ALL_TRACKS goes to the last and the others stay. */
    public void previous() {
        int size = tracks.size();
        if (currentIndex > 0) {
            currentIndex--;
        } else if (size > 0) {
            // Reached at index 0 or with no current track. ALL_TRACKS wraps to the last track, the
            // other modes go to 0, and an empty list keeps -1; shuffle plays no part here.
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? size - 1 : 0;
        }
    }

    /** The folder part of a playlist id: "Podcast32594/podcast_playlist_..." gives "Podcast32594". */
    private static String folderOf(String playlistId) {
        int slash = (playlistId != null) ? playlistId.indexOf('/') : -1;
        // A slash at index 0, or no slash at all, gives null, so build's folder and default name
        // are then null.
        return (slash > 0) ? playlistId.substring(0, slash) : null;
    }

    /**
     * The state of a load, save or build. It runs on the playlist manager's worker thread; the
     * manager polls it and cancels it from the main thread.
     */
    abstract static class Job {
        /**
         * Volatile so that a CANCELLED written by the main thread is seen by the worker's loop
         * checks without locking; both subclasses share these LoaderState values.
         */
        public volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Cancellation set meanwhile by another thread stays. */
        void finish(PlaylistLoader.LoaderState result) {
            // Thus a job cancelled during its work ends CANCELLED rather than DONE or FAILED,
            // which lets the manager drop its result.
            if (!isCancelled()) {
                state = result;
            }
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private files (see
     * save). The manager cancels a load by setting state to CANCELLED.
     */
    public static class PlaylistLoader extends Job {

        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /** When the data was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Set only by the one-argument constructor; save needs it.
         */
        private Playlist playlist;
        /**
         * The file's parsed JSON, set only when load got a timestamp and a non-empty tracks array;
         * parse builds tracks and fields from it.
         */
        private JSONObject data;

        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** The file could not be read as a playlist, or holds no tracks. */
        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file and its timestamp. FileNotFoundException when there is no such file;
         * unreadable JSON or a playlist without tracks leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Checks for a cancel between 8 KiB chunks so a cancelled read stops early;
                    // the partial bytes are then dropped below.
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException ex) {
                // Covers a missing file and a read error alike: the loader fails (or stays
                // cancelled) and the exception still reaches the caller. Bad content below only
                // sets FAILED.
                finish(LoaderState.FAILED);
                throw ex;
            }
            if (isCancelled()) {
                // Leaves data unset, so nothing half-read can be parsed.
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                JSONArray tracks = json.optJSONArray("tracks");
                // A file without tracks counts as unreadable, so a DONE load always has at least
                // one track.
                if (tracks == null || tracks.length() == 0) {
                    finish(LoaderState.FAILED);
                    return;
                }
                // A missing or non-numeric timestamp throws JSONException and fails the load; data
                // is assigned only after it, so such a file never becomes data.
                timestamp = json.getLong("timestamp");
                data = json;
                finish(LoaderState.DONE);
            } catch (JSONException ex) {
                Log.w(TAG, "Unreadable playlist file " + filename, ex);
                finish(LoaderState.FAILED);
            }
        }

        /** The playlist of the data load read; null when nothing was read. */
        public Playlist parse(Context context) {
            // Depends only on data, not on state.
            if (data == null) {
                return null;
            }
            JSONArray array = data.optJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.optJSONObject(i);
                // A missing source means REMOTE; a name that is no Source constant makes valueOf
                // throw IllegalArgumentException.
                AudioItem item = new AudioItem(track.optString("uri", null),
                    AudioItem.Source.valueOf(track.optString("source", AudioItem.Source.REMOTE.name())));
                // optString with a null fallback turns keys absent from the file back into null
                // fields.
                item.title = track.optString("title", null);
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.date = track.optString("date", null);
                item.description = track.optString("description", null);
                item.duration = track.optInt("duration", 0);
                tracks.add(item);
            }
            Playlist result = new Playlist(tracks);
            result.playlistId = data.optString("playlistId", null);
            result.name = data.optString("name", null);
            result.className = data.optString("className", null);
            result.folder = data.optString("folder", null);
            result.repeatMode = RepeatMode.valueOf(
                data.optString("repeatMode", RepeatMode.OFF.name()));
            result.shuffleMode = ShuffleMode.valueOf(
                data.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // Checked against the tracks just read, so a saved index past the end becomes -1.
            result.setCurrentIndex(data.optInt("currentIndex", -1));
            result.author = data.optString("author", null);
            result.description = data.optString("description", null);
            result.imageUrl = data.optString("imageUrl", null);
            result.link = data.optString("link", null);
            result.items = data.optString("items", null);
            result.details = data.optString("details", null);
            result.sections = data.optString("sections", null);
            result.flags = data.optInt("flags", 0);
            return result;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time:
         * {"timestamp": ms, "playlistId", "name", "className", "folder", "repeatMode",
         * "shuffleMode", "currentIndex", the eight detail fields, "tracks": [{"uri", "source",
         * "title", "artist", "album", "date", "description", "duration"}]}. Null fields are left
         * out.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // Taken once, so the file's timestamp and this loader's field agree.
                long now = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // org.json's put with a null value removes the key, which is how null fields
                    // stay out of the file; source must be non-null because name() is called on
                    // it.
                    tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("source", item.source.name())
                        .put("title", item.title)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("date", item.date)
                        .put("description", item.description)
                        .put("duration", item.duration));
                }
                JSONObject json = new JSONObject()
                    .put("timestamp", now)
                    .put("playlistId", playlist.playlistId)
                    .put("name", playlist.name)
                    .put("className", playlist.className)
                    .put("folder", playlist.folder)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("author", playlist.author)
                    .put("description", playlist.description)
                    .put("imageUrl", playlist.imageUrl)
                    .put("link", playlist.link)
                    .put("items", playlist.items)
                    .put("details", playlist.details)
                    .put("sections", playlist.sections)
                    .put("flags", playlist.flags)
                    .put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of this name in the app's files
                // directory.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                // Set only after the file was written and closed.
                timestamp = now;
                finish(LoaderState.DONE);
            } catch (JSONException ex) {
                // JSON errors are wrapped so callers handle a single exception type; both failure
                // paths mark the loader FAILED unless it was cancelled.
                finish(LoaderState.FAILED);
                throw new IOException(ex);
            } catch (IOException ex) {
                finish(LoaderState.FAILED);
                throw ex;
            }
        }
    }

    /**
     * Builds a playlist from four parallel arrays of track files, titles, descriptions and types
     * (podcast, audio, stream, asset). After expand, build fetches each podcast feed over HTTP and
     * lists its episodes in its place; that is the playlist manager's job on its worker thread.
     * After fromResources, or with no arrays at all, build does no network I/O, so the screens can
     * call it on the main thread: a feed then stays one unexpanded item.
     */
    public static class PlaylistExpander extends Job {
        /**
         * Namespace URI of the ITUNES tags. With namespace processing on, it tells itunes:duration
         * and itunes:title apart from the plain RSS tags of the same local name.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /**
         * Its folder part gives the playlist's folder and, when no name was given, its name.
         */
        public String playlistId;
        public Ordering ordering = Ordering.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Becomes the playlist's className. */
        public String itemClassName;

        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String items;
        public String details;
        public String sections;
        public int flags;

        /** Null means the folder part of playlistId. */
        private final String name;
        /**
         * Four arrays read at the same index i; titles, descriptions and types must be at least as
         * long as files, or build throws on the short one.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * False by default and after fromResources, true only after expand; whichever of the two
         * is called last wins.
         */
        private boolean fetchFeeds;

        /** The feed being read, so that cancel can break off its read. */
        private volatile HttpURLConnection connection;

        /** For a screen; its fields are set next. */
        public PlaylistExpander(Context context) {
            this.name = null;
        }

        /** A new build of the playlist with this id and name. */
        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /** Takes the tracks from four string-array resources; build then fetches no feed. */
        public PlaylistExpander fromResources(Context context, int files, int titles,
                int descriptions, int types) {
            Resources res = context.getResources();
            this.files = res.getStringArray(files);
            this.titles = res.getStringArray(titles);
            this.descriptions = res.getStringArray(descriptions);
            this.types = res.getStringArray(types);
            fetchFeeds = false;
            return this;
        }

        /** Takes these tracks; build then expands each podcast feed into its episodes. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            fetchFeeds = true;
            return this;
        }

        /** Stops a build from another thread; a feed being read is disconnected. */
        public void cancel() {
            // State is set before disconnecting, so the worker, failing on the dropped connection,
            // already sees CANCELLED and returns null without logging or rethrowing.
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /** Null when cancelled or when a feed cannot be fetched or read. */
        public Playlist build() {
            // A job cancelled before it started returns nothing and stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            List<AudioItem> tracks = new ArrayList<>();
            try {
                // Null files yield an empty playlist with no error.
                for (int i = 0; (files != null) && (i < files.length); i++) {
                    // A fetched feed is replaced by its episodes, possibly none, and its own title
                    // and description are dropped. Unfetched, it stays one PLAYLIST item whose uri
                    // is the feed url.
                    if (fetchFeeds && TYPE_PODCAST.equals(types[i])) {
                        readFeed(files[i], tracks);
                    } else {
                        AudioItem item = new AudioItem(files[i], sourceOf(types[i], files[i]));
                        item.title = titles[i];
                        item.description = descriptions[i];
                        tracks.add(item);
                    }
                    // Checked after every entry, so a cancel between feeds stops before the next
                    // fetch.
                    if (isCancelled()) {
                        return null;
                    }
                }
            } catch (IOException | XmlPullParserException ex) {
                // One failing feed fails the whole build; failures caused by a cancel are expected
                // and not logged.
                if (!isCancelled()) {
                    Log.w(TAG, "Cannot expand " + playlistId, ex);
                }
                finish(PlaylistLoader.LoaderState.FAILED);
                return null;
            } catch (RuntimeException ex) {
                // A connection disconnected by cancel from another thread may fail in any way.
                if (!isCancelled()) {
                    // Without a cancel, the exception, such as one from a short array, reaches the
                    // caller.
                    throw ex;
                }
                return null;
            }
            Playlist playlist = new Playlist(tracks);
            playlist.playlistId = playlistId;
            // Example: "Podcast32594/podcast_playlist_x" gives the folder and default name
            // "Podcast32594".
            playlist.folder = folderOf(playlistId);
            playlist.name = (name != null) ? name : playlist.folder;
            playlist.className = itemClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.items = items;
            playlist.details = details;
            playlist.sections = sections;
            playlist.flags = flags;
            finish(PlaylistLoader.LoaderState.DONE);
            // finish keeps a cancel, and this check turns a cancel seen at that point into null as
            // well.
            return isCancelled() ? null : playlist;
        }

        /**
         * Types are compared case-sensitively. For an audio entry, "/sdcard/a.mp3" and a "file:"
         * uri are LOCAL, and a server url is REMOTE.
         */
        private static AudioItem.Source sourceOf(String type, String file) {
            if (TYPE_PODCAST.equals(type)) {
                return AudioItem.Source.PLAYLIST;
            } else if (TYPE_STREAM.equals(type)) {
                return AudioItem.Source.STREAM;
            } else if (TYPE_ASSET.equals(type)) {
                return AudioItem.Source.ASSET;
            }
            // "audio": a file on a server, or on the device when given as a path.
            return (file.startsWith("/") || file.startsWith("file:"))
                ? AudioItem.Source.LOCAL : AudioItem.Source.REMOTE;
        }

        /**
         * Adds the feed's episodes (RSS 2.0 items with an enclosure) to tracks, in feed order:
         * title, description, enclosure url, pubDate, itunes:duration (seconds) and author; the
         * album is the channel title.
         */
        private void readFeed(String url, List<AudioItem> tracks)
                throws IOException, XmlPullParserException {
            // Uses PageLoader's timeouts; the field is set before the request is sent, so cancel
            // can also break off a connect that hangs.
            HttpURLConnection c = PageLoader.open(new URL(url));
            connection = c;
            try {
                // Any status other than 200 fails the whole build through this IOException.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                XmlPullParser parser = Xml.newPullParser();
                // Namespace processing makes getName return local names such as "duration" and
                // getNamespace return the tag's URI, which the ITUNES checks rely on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(c.getInputStream(), null);
                List<AudioItem> episodes = new ArrayList<>();
                String channelTitle = null;
                AudioItem item = null;
                // Ends at the document's end or on a cancel; episodes read so far are still added,
                // but build then returns null.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    // Null for text events, which the string comparisons below never match.
                    String tag = parser.getName();
                    boolean itunes = ITUNES.equals(parser.getNamespace());
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        // Starts a new episode; an earlier item that was never closed is dropped.
                        item = new AudioItem(null, AudioItem.Source.REMOTE);
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        if ("enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if (itunes && "duration".equals(tag)) {
                            // nextText leaves the parser on the element's END_TAG, so the loop's
                            // next call continues after it.
                            item.duration = parseDuration(parser.nextText());
                        } else if ("author".equals(tag)) {
                            item.artist = parser.nextText().trim();
                        } else if (!itunes && "title".equals(tag)) {
                            item.title = parser.nextText().trim();
                        } else if (!itunes && "description".equals(tag)) {
                            item.description = parser.nextText().trim();
                        } else if ("pubDate".equals(tag)) {
                            item.date = parser.nextText().trim();
                        }
                    } else if (event == XmlPullParser.START_TAG && parser.getDepth() == 3
                            && !itunes && "title".equals(tag)) {
                        channelTitle = parser.nextText().trim();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                        // Items without an enclosure url are dropped.
                        if (item.uri != null && item.uri.length() > 0) {
                            episodes.add(item);
                        }
                        item = null;
                    }
                }
                // Set after the whole feed is read, so the channel title applies wherever it
                // appears in the document.
                for (AudioItem episode : episodes) {
                    episode.album = channelTitle;
                }
                tracks.addAll(episodes);
            } finally {
                // Cleared before disconnecting, so a later cancel no longer touches this
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /** "1:02:03", "12:34" or "754" (seconds); 0 when unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // Each part multiplies the sum by 60 before adding itself. "1:02:03" gives (1
                    // × 60 + 2) × 60 + 3 = 3723 and "12:34" gives 754. Fractions are cut per part,
                    // and empty text fails parseDouble and gives 0.
                    seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
                }
            } catch (NumberFormatException ex) {
                return 0;
            }
            return seconds;
        }
    }
}
