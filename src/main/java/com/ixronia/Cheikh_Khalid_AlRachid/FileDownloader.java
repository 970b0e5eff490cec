/*
 * Runs each queued request through download, which checks the inputs and cancellation, skips a
 * target that already exists, streams the response into a .part file and renames it into place,
 * announcing each step as a local broadcast built by reply. The only state shared between threads
 * is cancelTimes: onStartCommand writes it on the main thread and the read loop polls it on the
 * worker thread, which is why it is a concurrent map. broadcastManager is set in onCreate, which
 * the service lifecycle runs before any request arrives.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time on the worker thread.
 * Broadcasts DOWNLOADING, then PROGRESS (long PROGRESS_BYTES, TOTAL_BYTES; 0 = size unknown) at
 * most every quarter second, then exactly one of DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE). Every broadcast carries all the request's extras (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT ...).
 *
 * CANCEL is acted on in onStartCommand, on the main thread, so it reaches a download already
 * running: it cancels every download of FROM_URI requested at or before its TIMESTAMP, whether
 * running (checked between reads) or still queued.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.ixronia.Cheikh_Khalid_AlRachid.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * The event name is appended to this prefix, so receivers filter on actions such as the prefix
     * plus DOWNLOADED.
     */
    private static final String TAG_BROADCAST = PREFIX + "FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * 250,000,000 ns is 250 ms, the quarter-second gap between PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 250000000L;

    // Per uri, the TIMESTAMP of its latest CANCEL.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // onCreate

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A later CANCEL overwrites the earlier time. Without a TIMESTAMP the current time is
            // used, which cancels every request for that uri stamped up to now. Entries are never
            // removed, so a request stamped at or before that time is cancelled even if it arrives
            // later.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // CANCEL is still queued, where onHandleIntent ignores it, so that the IntentService stops
        // itself only after its last request.
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_CANCEL.equals(intent.getAction())) {
            download(intent);
        }
    } // onHandleIntent

    /**
     * download gives a request without a TIMESTAMP the value 0, so any recorded CANCEL for its uri
     * cancels it. For example, a CANCEL stamped 1000 cancels requests stamped 1000 or earlier, but
     * not one stamped 1001.
     */
    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && requestTime <= cancelTime;
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        long requestTime = request.getLongExtra(EXTRA_TIMESTAMP, 0L);
        if (uri == null || uri.isEmpty() || toPath == null || toPath.isEmpty()) {
            sendError(request, "No uri or path to download");
            return;
        }
        // This check runs before DOWNLOADING is sent, so a request cancelled while still queued
        // reports only CANCELLED.
        if (isCancelled(uri, requestTime)) {
            send(reply(request, "CANCELLED"));
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE, a file already at TO_PATH is a finished download: a file only gets
        // there by the rename below.
        if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            send(reply(request, "DOWNLOADED"));
            return;
        }
        send(reply(request, "DOWNLOADING"));

        // Bytes go to TO_PATH plus ".part" and reach TO_PATH only through renameTo, after the loop
        // ends without a cancel; this is what the exists check above depends on.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // The limits are 15 s to connect and 30 s for each blocked read; a timeout surfaces as
            // an IOException and so becomes ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && !accept.isEmpty()) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 counts. Any other final code, such as 206 or a redirect that was not
            // followed, becomes ERROR with the code in the message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "HTTP " + code + " for " + uri);
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            String mimeType = (contentType == null) ? ""
                    : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            // The list must hold bare lowercase types such as "text/html" to match. A missing
            // Content-Type gives "", which is refused only if the list contains "".
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(mimeType)) {
                sendError(request, "Unacceptable content type " + mimeType + " for " + uri);
                return;
            }
            // getContentLengthLong returns -1 when the length is unknown, and the clamp turns that
            // into 0, the value meaning "size unknown".
            long total = Math.max(connection.getContentLengthLong(), 0L);
            long done = 0L;
            boolean cancelled = false;
            // Starting one interval in the past makes the first successful read send PROGRESS at
            // once.
            long lastProgress = System.nanoTime() - PROGRESS_INTERVAL_NANOS;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before every read, so a CANCEL takes effect after at
                // most one more blocking read of up to 8192 bytes. When the loop ends at end of
                // stream, cancelled is left false.
                while (!(cancelled = isCancelled(uri, requestTime)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.nanoTime();
                    if (now - lastProgress >= PROGRESS_INTERVAL_NANOS) {
                        lastProgress = now;
                        sendProgress(request, done, total);
                    }
                }
            }
            if (cancelled) {
                // By this point try-with-resources has closed both streams, so the partial file is
                // deleted after its handle is released.
                partFile.delete();
                send(reply(request, "CANCELLED"));
                return;
            }
            // A final PROGRESS with the full byte count is sent even if the throttle has just sent
            // one, so receivers see the end count before the outcome.
            sendProgress(request, done, total);
            // A failed rename leaves nothing at TO_PATH: the .part file is deleted and the request
            // ends in ERROR.
            if (!partFile.renameTo(target)) {
                partFile.delete();
                sendError(request, "Unable to write " + toPath);
                return;
            }
            send(reply(request, "DOWNLOADED"));
        } catch (IOException e) {
            partFile.delete();
            sendError(request, e.toString());
        } finally {
            // disconnect runs on every path, including the early returns for a bad status or
            // content type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    } // download

    // A broadcast of the given event carrying all the request's extras.
    private Intent reply(Intent request, String event) {
        // Each event gets its own action string, so a receiver adds one IntentFilter action for
        // each event it wants.
        Intent intent = new Intent(TAG_BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers can match a reply to its request by
        // FROM_URI, TO_PATH or their own extras.
        intent.putExtras(request);
        return intent;
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = reply(request, "PROGRESS");
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        send(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = reply(request, "ERROR");
        // The message is plain text, for example "HTTP 404 for " followed by the uri.
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager.sendBroadcast(intent);
    }
}
