/*
 * Instances come only from parse or fromTags, and both return the shared EMPTY on any failure, so
 * callers test for success with == empty(). parse takes the text between the body tags using BODY
 * and splits it into six integers and a free-text title. fromTags keeps only the tag's title.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's details from its SHOUTcast v1 status page, plus the stream's genre; for a file,
 * its title tag as the song title. Read-only.
 */
final class StreamInfo {

    /**
     * Zero counts and empty strings; this one instance is what every failure path returns.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "", "");

    /**
     * The lazy .*? stops at the first </body>, DOTALL lets the body span several lines, and
     * CASE_INSENSITIVE also accepts <BODY>.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Stream status from the page: 0 = source offline, 1 = online. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;

    private final String songTitle;
    private final String genre;

    /**
     * The parameters follow the page's field order (current, status, peak, max, unique, bitrate),
     * not the order the fields are declared in, so online is the second argument.
     */
    private StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle, String genre) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        this.genre = genre;
    }

    /**
     * The "no details" instance; callers compare with == against it.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    /** The song now playing, as the status page names it; "" when none. */
    String getSongTitle() {
        return songTitle;
    }

    /** The stream's "icy-genre" header, e.g. "Talk"; "" when none. */
    String getGenre() {
        return genre;
    }

    /**
     * A file's details: its title tag as the song title, no listener counts. Gives empty() for a
     * file without a tag, one that cannot be read, or a tag without a title.
     */
    static StreamInfo fromTags(TrackInfo tags) {
        // Relies on title never being null, which holds because TrackInfo starts it as "".
        if (tags == null || tags.title.length() == 0) {
            return EMPTY;
        }
        // A file has no genre or listener counts here, so those stay "" and 0.
        return new StreamInfo(0, 0, 0, 0, 0, 0, tags.title, "");
    }

    /**
     * Parses a status page whose body is "current,status,peak,max,unique,bitrate,songtitle" (the
     * song title may hold commas). Gives empty() for a null result, a failed request or a body
     * in any other form.
     */
    static StreamInfo parse(PageResult result) {
        if (result == null || result.html == null) {
            return EMPTY;
        }
        Matcher matcher = BODY.matcher(result.html);
        if (!matcher.find()) {
            return EMPTY;
        }
        // The limit of 7 keeps any commas after the sixth inside the title; for example,
        // "5,1,9,100,4,128,Song, Part 2" gives the title "Song, Part 2".
        String[] fields = matcher.group(1).trim().split(",", 7);
        // Fewer than seven pieces means the page has some other shape.
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            // The numbers are trimmed but the title is not, so a space after its comma stays at
            // the start of the title.
            return new StreamInfo(
                Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()),
                Integer.parseInt(fields[5].trim()),
                fields[6],
                (result.genre != null) ? result.genre : "");
        } catch (NumberFormatException e) {
            // A single non-numeric field, such as an HTML fragment in the body, rejects the whole
            // page.
            return EMPTY;
        }
    }
}
