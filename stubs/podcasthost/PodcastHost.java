/*
 * Stand-in for the podcast's host server: the web server that serves the podcast feed, the episode
 * files, the live stream and that stream's SHOUTcast v1 status page. It runs on loopback at
 * http://localhost:18080/ for the tests and the start command; the app's track urls name it.
 */
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Paths:
 * <ul>
 * <li>/Podcast32594/feed.xml: RSS 2.0 feed of three episodes, /Podcast32594/episode1.mp3 .. 3, and a
 * notice without an enclosure</li>
 * <li>/Podcast32594/episodeN.mp3, /Podcast32595/episode1.mp3, /Podcast32595/episode2.mp3: small
 * MP3 files (an ID3v2.3 tag with title, artist, album and year, then silent MPEG frames)</li>
 * <li>/live: a live MP3 stream (header icy-genre: Talk) that ends after LIVE_SECONDS or when the
 * listener closes it</li>
 * <li>/7.html: the stream's status page,
 * {@code <body>current,status,peak,max,unique,bitrate,songtitle</body>}, from the host's own
 * counts of /live listeners</li>
 * </ul>
 */
public final class PodcastHost {
    public static final int PORT = 18080;
    public static final String BASE_URL = "http://localhost:" + PORT;

    /** MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono: 104 bytes and 1152 samples a frame. */
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x10, (byte) 0xC0};
    private static final int FRAME_BYTES = 104;
    private static final int BITRATE_KBPS = 32;
    private static final double FRAMES_PER_SECOND = 44100.0 / 1152;

    private static final int LIVE_SECONDS = 10;
    private static final int MAX_LISTENERS = 100;
    private static final String LIVE_TITLE = "Morning Talk";

    private static final String FEED_PATH = "/Podcast32594/feed.xml";
    /** Path, then title, artist, album, year and length in seconds of each episode file. */
    private static final String[][] EPISODES = {
        {"/Podcast32594/episode1.mp3", "Feed Episode One", "Host Anna", "Podcast32594 Feed", "2023", "3"},
        {"/Podcast32594/episode2.mp3", "Feed Episode Two", "Host Anna", "Podcast32594 Feed", "2023", "4"},
        {"/Podcast32594/episode3.mp3", "Feed Episode Three", "Host Anna", "Podcast32594 Feed", "2024", "5"},
        {"/Podcast32595/episode1.mp3", "Remote Episode One", "Host Omar", "Podcast32595 Files", "2022", "3"},
        {"/Podcast32595/episode2.mp3", "Remote Episode Two", "Host Omar", "Podcast32595 Files", "2024", "4"},
    };

    private static HttpServer server;
    private static ExecutorService executor;
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

    private static final AtomicInteger currentListeners = new AtomicInteger();
    private static final AtomicInteger peakListeners = new AtomicInteger();
    private static final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    private PodcastHost() {
    }

    /** Starts the server unless it runs already; request and listener counts start from zero. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        requests.clear();
        currentListeners.set(0);
        peakListeners.set(0);
        uniqueListeners.clear();
        if (files.isEmpty()) {
            for (String[] e : EPISODES) {
                files.put(e[0], episode(e[1], e[2], e[3], e[4], Integer.parseInt(e[5])));
            }
            files.put(FEED_PATH, feed().getBytes(StandardCharsets.UTF_8));
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "PodcastHost");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.createContext("/", PodcastHost::handle);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** How many requests for this path (e.g. "/Podcast32594/feed.xml") arrived since start. */
    public static int requestCount(String path) {
        AtomicInteger count = requests.get(path);
        return (count != null) ? count.get() : 0;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        try {
            if ("/live".equals(path)) {
                live(exchange);
            } else if ("/7.html".equals(path)) {
                // The stream status field is fixed at 1, while a SHOUTcast server reports 0 when
                // no source feeds the stream.
                String body = "<html><body>" + currentListeners.get() + ",1," + peakListeners.get() + ","
                    + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE_KBPS + "," + LIVE_TITLE
                    + "</body></html>";
                send(exchange, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (files.containsKey(path)) {
                send(exchange, FEED_PATH.equals(path) ? "application/rss+xml" : "audio/mpeg", files.get(path));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (isHead(exchange)) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** A HEAD request gets the status and headers only. */
    private static boolean isHead(HttpExchange exchange) {
        return "HEAD".equals(exchange.getRequestMethod());
    }

    /**
     * Sends silent frames at the stream's own pace while counting its listener; a HEAD gets the
     * headers and is not counted.
     */
    private static void live(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-genre", "Talk");
        if (isHead(exchange)) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        // Listeners beyond MAX_LISTENERS are still served here, while a SHOUTcast server turns new
        // listeners away once it is full.
        int now = currentListeners.incrementAndGet();
        peakListeners.accumulateAndGet(now, Math::max);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // A tenth of a second of audio at a time, LIVE_SECONDS in all.
            int framesPerChunk = (int) Math.ceil(FRAMES_PER_SECOND / 10);
            byte[] chunk = frames(framesPerChunk);
            for (int i = 0; i < LIVE_SECONDS * 10; i++) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException ex) {
            // The listener went away, or the host stops.
        } finally {
            currentListeners.decrementAndGet();
        }
    }

    /** An MP3 file: an ID3v2.3 tag (TIT2, TPE1, TALB, TYER) and the given seconds of silence. */
    private static byte[] episode(String title, String artist, String album, String year, int seconds) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", title);
        frame(frames, "TPE1", artist);
        frame(frames, "TALB", album);
        frame(frames, "TYER", year);
        int size = frames.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('I');
        out.write('D');
        out.write('3');
        out.write(3); // version 2.3.0
        out.write(0);
        out.write(0); // no flags
        // The tag size (without this header) in four 7-bit bytes.
        out.write((size >> 21) & 0x7F);
        out.write((size >> 14) & 0x7F);
        out.write((size >> 7) & 0x7F);
        out.write(size & 0x7F);
        out.write(frames.toByteArray(), 0, size);
        byte[] audio = frames((int) Math.ceil(seconds * FRAMES_PER_SECOND));
        out.write(audio, 0, audio.length);
        return out.toByteArray();
    }

    /** A text frame in ISO-8859-1 (encoding byte 0). */
    private static void frame(ByteArrayOutputStream out, String id, String text) {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = value.length + 1;
        out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        out.write(size >>> 24);
        out.write((size >> 16) & 0xFF);
        out.write((size >> 8) & 0xFF);
        out.write(size & 0xFF);
        out.write(0);
        out.write(0); // no frame flags
        out.write(0);
        out.write(value, 0, value.length);
    }

    /** Silent frames: a header and all-zero side info and data. */
    private static byte[] frames(int count) {
        byte[] bytes = new byte[count * FRAME_BYTES];
        for (int i = 0; i < count; i++) {
            System.arraycopy(FRAME_HEADER, 0, bytes, i * FRAME_BYTES, FRAME_HEADER.length);
        }
        return bytes;
    }

    private static String feed() {
        StringBuilder items = new StringBuilder();
        String[] dates = {
            "Mon, 06 Mar 2023 09:30:00 +0000", "Fri, 15 Sep 2023 18:05:00 GMT", "Tue, 05 Mar 2024 07:00:00 +0100",
        };
        String[] durations = {"0:03", "00:00:04", "5"};
        String[] descriptions = {
            "The first episode: an introduction to the show.",
            "The second episode: listener questions &amp; answers.",
            "The third episode: a conversation with a guest.",
        };
        // Newest first, as feeds list them; the newest item is a notice without audio (no enclosure).
        items.append("    <item>\n")
            .append("      <title>No episode this week</title>\n")
            .append("      <description>The show takes a break.</description>\n")
            .append("      <pubDate>Tue, 12 Mar 2024 07:00:00 +0100</pubDate>\n")
            .append("    </item>\n");
        for (int i = 2; i >= 0; i--) {
            String[] e = EPISODES[i];
            items.append("    <item>\n")
                .append("      <title>").append(e[1]).append("</title>\n")
                .append("      <description>").append(descriptions[i]).append("</description>\n")
                .append("      <pubDate>").append(dates[i]).append("</pubDate>\n")
                .append("      <enclosure url=\"").append(BASE_URL).append(e[0])
                .append("\" length=\"").append(files.get(e[0]).length).append("\" type=\"audio/mpeg\"/>\n")
                .append("      <guid isPermaLink=\"false\">").append(e[0]).append("</guid>\n")
                .append("      <itunes:author>").append(e[2]).append("</itunes:author>\n")
                .append("      <itunes:duration>").append(durations[i]).append("</itunes:duration>\n")
                .append("    </item>\n");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
            + "  <channel>\n"
            + "    <title>Podcast32594 Feed</title>\n"
            + "    <link>" + BASE_URL + "/Podcast32594/</link>\n"
            + "    <description>Talks and conversations, every week.</description>\n"
            + "    <language>en</language>\n"
            + "    <itunes:author>Host Anna</itunes:author>\n"
            + items
            + "  </channel>\n"
            + "</rss>\n";
    }
}
