/*
 * Two public read methods open a byte stream, one from an asset descriptor and one from an HTTP
 * connection, and pass it to the private stream parser; any failure comes back as null. The parser
 * walks the ID3v2 frames within a byte budget taken from the tag header. It decodes only the
 * title, artist, album and year frames and skips the rest, so it never reads past the tag into the
 * audio. syncsafe and bigEndian decode the sizes, whose format differs between v2.3 and v2.4.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.res.AssetFileDescriptor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * An audio file's own tags, read from its ID3v2.3 or ID3v2.4 tag. Each field is "" when the tag
 * lacks it.
 */
final class TrackInfo {

    public String title = "";
    public String artist = "";
    public String album = "";
    /** The year only, also from a v2.4 recording time such as "2019-05-01". */
    public String year = "";

    /**
     * Blocking: reads the tag of a bundled file and closes the descriptor. Null when it cannot
     * be read or has no ID3v2.3/2.4 tag.
     */
    static TrackInfo read(AssetFileDescriptor descriptor) {
        try {
            // The descriptor can point into a packed file, so the stream is opened on its file
            // descriptor and the channel is moved to the asset's start offset.
            FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
            in.getChannel().position(descriptor.getStartOffset());
            return read(in);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }

    /**
     * Blocking: reads the tag at the start of a remote file over HTTP; the connection is closed
     * once the tag is read. Null when it cannot be read or has no ID3v2.3/2.4 tag.
     */
    static TrackInfo read(String uri) {
        HttpURLConnection connection = null;
        try {
            // Only the tag is read; disconnect in the finally drops the rest of the file without
            // downloading it.
            connection = PageLoader.open(new URL(uri));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return read(connection.getInputStream());
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early null return for a non-200 response.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the text frames TIT2, TPE1, TALB and TYER/TDRC and skips all others; reads no
     * further than the tag's end. Closes the stream.
     */
    private static TrackInfo read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        try {
            byte[] header = new byte[10];
            // For input shorter than 10 bytes, readFully throws EOFException, an IOException, and
            // the public read methods turn that into null.
            in.readFully(header);
            // Byte 3 is the major version; version 2 tags, which use 3-byte frame ids, are
            // rejected along with any other version.
            int version = header[3];
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4)) {
                return null;
            }
            // The tag size excludes the 10-byte header. Bytes 6 to 9 carry 7 bits each, so 00 00
            // 02 01 gives 2*128+1 = 257.
            int remaining = syncsafe(header, 6);
            // Bit 0x40 of the flags byte marks an extended header.
            if ((header[5] & 0x40) != 0) {
                // Extended header: its size counts itself in v2.4 but not in v2.3.
                byte[] size = new byte[4];
                in.readFully(size);
                // For example, a v2.4 size field of 00 00 00 0A counts its own 4 bytes, so 6 more
                // bytes are skipped; in v2.3 a size of 6 means 6 bytes after the field.
                int skip = (version == 4) ? syncsafe(size, 0) - 4 : bigEndian(size, 0);
                skipFully(in, skip);
                // The 4 size bytes plus the skipped bytes come off the budget, leaving the rest
                // for frames.
                remaining -= 4 + skip;
            }
            TrackInfo info = new TrackInfo();
            byte[] frame = new byte[10];
            // Stops once less than a frame header is left, so subtracting the header never makes
            // remaining negative.
            while (remaining >= frame.length) {
                in.readFully(frame);
                remaining -= frame.length;
                // A zero byte where a frame id should start means padding, and the rest of the tag
                // holds no frames.
                if (frame[0] == 0) {
                    break; // padding
                }
                // v2.4 frame sizes are syncsafe and v2.3 sizes are plain 32-bit big-endian;
                // neither counts the 10-byte frame header.
                int size = (version == 4) ? syncsafe(frame, 4) : bigEndian(frame, 4);
                // A size beyond the budget means a damaged tag, so parsing stops and keeps the
                // frames read so far rather than reading into the audio.
                if (size < 0 || size > remaining) {
                    break;
                }
                remaining -= size;
                // Frame ids are four ASCII characters, and ISO-8859-1 maps each byte to exactly
                // one char.
                String id = new String(frame, 0, 4, StandardCharsets.ISO_8859_1);
                if (id.equals("TIT2") || id.equals("TPE1") || id.equals("TALB") || id.equals("TYER") || id.equals("TDRC")) {
                    // size never exceeds remaining, so the body array is never larger than the
                    // declared tag.
                    byte[] body = new byte[size];
                    in.readFully(body);
                    String text = decodeText(body);
                    if (id.equals("TIT2")) {
                        info.title = text;
                    } else if (id.equals("TPE1")) {
                        info.artist = text;
                    } else if (id.equals("TALB")) {
                        info.album = text;
                    } else {
                        // Both TYER and TDRC land here, so "2019-05-01" becomes "2019". A repeated
                        // frame of any kind replaces the value read earlier.
                        info.year = (text.length() > 4) ? text.substring(0, 4) : text;
                    }
                } else {
                    // The skipped bytes come off the stream as well as the budget, so the next
                    // frame header is read from the right place.
                    skipFully(in, size);
                }
            }
            // A valid tag that has none of these frames still gives an info with every field "",
            // not null.
            return info;
        } finally {
            in.close();
        }
    }

    /**
     * A text frame's body: one encoding byte (0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE,
     * 3 UTF-8), then the text; only the first of several null-separated values is kept.
     */
    private static String decodeText(byte[] body) {
        // Needs the encoding byte plus at least one text byte; a body that holds only the encoding
        // byte gives "".
        if (body.length < 2) {
            return "";
        }
        Charset charset;
        switch (body[0]) {
            case 1:
                // UTF_16 reads the byte-order mark, and assumes big-endian when there is none.
                charset = StandardCharsets.UTF_16;
                break;
            case 2:
                charset = StandardCharsets.UTF_16BE;
                break;
            case 3:
                charset = StandardCharsets.UTF_8;
                break;
            default:
                // Encoding 0, and any unknown value, fall back to ISO-8859-1.
                charset = StandardCharsets.ISO_8859_1;
                break;
        }
        String text = new String(body, 1, body.length - 1, charset);
        // Cuts at the first NUL, dropping a terminator and any further values. The search runs on
        // decoded chars, so a zero byte inside a UTF-16 character does not cut the text.
        int end = text.indexOf('\0');
        return (end >= 0) ? text.substring(0, end) : text;
    }

    /**
     * The largest value is 2^28-1, because the top bit of each byte is ignored.
     */
    private static int syncsafe(byte[] b, int offset) {
        return ((b[offset] & 0x7f) << 21) | ((b[offset + 1] & 0x7f) << 14)
            | ((b[offset + 2] & 0x7f) << 7) | (b[offset + 3] & 0x7f);
    }

    /**
     * A first byte of 0x80 or more gives a negative int, which the frame loop treats as a bad
     * size.
     */
    private static int bigEndian(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
            | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    private static void skipFully(DataInputStream in, int count) throws IOException {
        // skipBytes skips fewer bytes only when the stream ends, and the IOException then makes
        // the whole tag read return null.
        if (in.skipBytes(count) != count) {
            throw new IOException("ID3 tag ends early");
        }
    }
}
