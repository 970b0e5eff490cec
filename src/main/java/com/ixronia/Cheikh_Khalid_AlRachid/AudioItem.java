/*
 * A Parcelable description of one playable track, sent in intents such as AudioService's
 * STATE_CHANGED broadcast. A track's identity is its uri alone: matches and itemsMatch compare
 * only uris, so two items with different titles but the same uri are one track. Source decides how
 * AudioService opens it: an asset through the playlist folder, anything else through the cache or
 * its uri.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a remote audio file, a live stream, a bundled asset, a local file, or a
 * podcast feed that has not been expanded into its episodes. Two items are the same track when
 * their uris are equal.
 */
public class AudioItem implements Parcelable {

    /** Where the track's bytes come from. */
    public enum Source {
        /** An audio file on a server; it can be streamed or downloaded. */
        REMOTE,
        /** A live stream on a server; it can only be streamed. */
        STREAM,
        /** A file bundled in the app's assets, under the playlist folder. */
        ASSET,
        /** A file on the device. */
        LOCAL,
        /** A podcast feed not expanded into its episodes. */
        PLAYLIST;

        /**
         * Only STREAM counts; AudioService drops any seek position for such tracks.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * One shared instance, which empty() returns every time.
     */
    private static final AudioItem EMPTY = new AudioItem("", Source.LOCAL);

    /** A url for remote items, a file name for assets (relative to the playlist folder). */
    public String uri;
    public String title;
    public String artist;
    public String album;
    /** Release date as the feed gives it (an RSS pubDate, read by DateParser). */
    public String date;
    public String description;
    /** In seconds; 0 when unknown. */
    public int duration;
    public Source source;

    public AudioItem(String uri, Source source) {
        this.uri = uri;
        this.source = source;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two must change
     * together.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        description = in.readString();
        duration = in.readInt();
        // Source is sent as its constant name, so valueOf needs that constant to exist on the
        // reading side.
        source = Source.valueOf(in.readString());
    }

    /** The "no item" sentinel: it matches no track of any playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: a null a matches nothing. */
    public static boolean itemsMatch(AudioItem a, AudioItem b) {
        // Only the null case depends on argument order: itemsMatch(null, x) and itemsMatch(x,
        // null) are both false.
        return (a != null) && a.matches(b);
    }

    public boolean matches(AudioItem other) {
        // A null uri matches nothing, not even another null uri, and the comparison is
        // case-sensitive.
        return (other != null) && (uri != null) && uri.equals(other.uri);
    }

    /** Served over the network (a file, a live stream or a feed), so it can be cached or streamed. */
    public boolean isRemote() {
        // ASSET and LOCAL are the only sources not counted as remote.
        return source == Source.REMOTE || source == Source.STREAM || source == Source.PLAYLIST;
    }

    public boolean isLocal() {
        return source == Source.LOCAL;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isPlaylist() {
        return source == Source.PLAYLIST;
    }

    /** A bundled file's path in the assets: "folder/uri", or the uri alone without a folder. */
    public String getAssetPath(String folder) {
        // For example, folder "podcast" and uri "ep1.mp3" give "podcast/ep1.mp3"; a null or empty
        // folder leaves the uri as it is.
        return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeString(description);
        out.writeInt(duration);
        // Written last, to match the read order in the Parcel constructor.
        out.writeString(source.name());
    }

    /**
     * Parcelable requires it; receivers rebuild items from intent extras, such as CURRENT_ITEM,
     * through it.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
