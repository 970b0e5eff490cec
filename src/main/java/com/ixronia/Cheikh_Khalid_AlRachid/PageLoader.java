/*
 * Turns a stream URL into a PageResult with blocking HTTP calls. load asks the stream's server for
 * its status page through open, which sets the shared timeouts, and keeps the body only on HTTP
 * 200. Only then does it make a second request, to the stream itself, for its genre header. Every
 * connection is disconnected in a finally block, and any IOException becomes ERROR_IO instead of
 * escaping, so callers only read the result's fields. The calls can wait up to the timeouts, so
 * they belong on a worker thread.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's SHOUTcast v1 status page, "/7.html" on the stream's own server, and the
 * stream's genre. Used by StreamInfoTask (Podcast32595) and ShoutcastMetadataTask (Podcast32594).
 */
final class PageLoader {

    /** Result code: the status page could not be fetched (no connection, bad uri, read error). */
    static final int ERROR_IO = -1;

    /** Result code: the status page was fetched but holds no SHOUTcast status line. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * Used for both the connect and the read timeout, so each of load's two possible connections
     * can wait this long to connect and this long on each read.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Receives StreamInfoTask's outcome on the UI thread.
     */
    interface Listener {

        /** The status page was loaded and parses (StreamInfo.parse gives real details). */
        void onLoaded(PageResult result);

        /**
         * No usable page. uri is the stream uri that was asked; responseCode is ERROR_IO,
         * ERROR_NOT_STATUS_PAGE or the HTTP status of a failed request.
         */
        void onError(String uri, int responseCode);
    }

    private PageLoader() {
    }

    /**
     * Blocking: reads the status page beside streamUri (same scheme, host and port, path
     * "/7.html") and, when that page was served, the stream's "icy-genre" header.
     */
    static PageResult load(String streamUri) {
        String html = null;
        int responseCode;
        HttpURLConnection connection = null;
        try {
            // Resolving an absolute path against the stream URL keeps the scheme, host and port
            // and drops the stream's path and query. For example, a stream at /live on port 8000
            // gives /7.html on port 8000. A malformed uri throws MalformedURLException, an
            // IOException, so it ends as ERROR_IO.
            connection = open(new URL(new URL(streamUri), "/7.html"));
            // SHOUTcast v1 servers answer a non-browser agent with the stream, not the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Sends the request; a status other than 200 is kept as responseCode and html stays
            // null.
            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                html = readText(connection.getInputStream());
            }
        } catch (IOException e) {
            // Also reached when the body read fails after a 200, so that status code is replaced
            // and html stays null.
            responseCode = ERROR_IO;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A failed page skips the second request; genre is then "" and never null.
        String genre = (html != null) ? readGenre(streamUri) : "";
        return new PageResult(html, responseCode, genre);
    }

    /**
     * Reads only the response headers of the stream itself; the connection is closed before any
     * audio is read.
     */
    private static String readGenre(String streamUri) {
        HttpURLConnection connection = null;
        try {
            connection = open(new URL(streamUri));
            // Forces the request so the headers arrive; the audio body is never opened.
            connection.getResponseCode();
            String genre = connection.getHeaderField("icy-genre");
            return (genre != null) ? genre : "";
        } catch (IOException e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * An unconnected HTTP connection with the app's connect and read timeouts; also used by the
     * feed, tag and ringtone readers.
     */
    static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decodes as UTF-8 whatever charset the server declares, and holds the whole page in
            // memory.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
