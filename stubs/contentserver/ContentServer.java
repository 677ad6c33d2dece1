package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the content server that the screens' remote entries point at (the setting
 * content_server), on loopback. It serves the files of a folder (podcast feeds, remote audio
 * files), a live stream at /stream/live that loops the folder's stream/loop.ogg at its bitrate,
 * and the stream's SHOUTcast v1 status page /7.html with the figures it counts itself.
 */
public class ContentServer {
    public static final String STREAM_PATH = "/stream/live";
    static final String STREAM_FILE = "stream/loop.ogg";
    /** The most listeners the stream takes at once. */
    static final int MAX_LISTENERS = 32;

    private final File folder;
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Set<String> listenerAddresses = new HashSet<>();
    private int listeners;
    private int peakListeners;

    /** Starts serving the files of folder on 127.0.0.1 at port. */
    public ContentServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
        server.createContext(STREAM_PATH, this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        // Each listener holds a thread for as long as it listens.
        server.setExecutor(threads);
        server.start();
    }

    /** The port it listens on: the one it was given, or the free one it took for port 0. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** Sends the looped file for as long as the listener stays, a tenth of a second at a time. */
    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(folder, STREAM_FILE).toPath());
        if (!addListener(exchange.getRemoteAddress().getAddress().getHostAddress())) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        int chunk = Math.max(1, readVorbisHeader(audio).bitrate * 1000 / 8 / 10);
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; ; ) {
                int length = Math.min(chunk, audio.length - at);
                out.write(audio, at, length);
                out.flush();
                at = (at + length) % audio.length;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stops.
        } finally {
            removeListener();
        }
    }

    /**
     * One line, currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
     * songtitle, in the page SHOUTcast v1 wraps it in. The stream is up while its file is there.
     */
    private void serveStatus(HttpExchange exchange) throws IOException {
        File file = new File(folder, STREAM_FILE);
        VorbisHeader header = file.isFile() ? readVorbisHeader(Files.readAllBytes(file.toPath()))
                : new VorbisHeader();
        String line;
        synchronized (this) {
            line = listeners + "," + (file.isFile() ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                    + "," + listenerAddresses.size() + "," + header.bitrate + ","
                    + (header.title != null ? header.title : file.getName());
        }
        byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    /** Counts a listener in, unless the stream is full. */
    private synchronized boolean addListener(String address) {
        if (listeners >= MAX_LISTENERS) {
            return false;
        }
        listeners++;
        peakListeners = Math.max(peakListeners, listeners);
        listenerAddresses.add(address);
        return true;
    }

    private synchronized void removeListener() {
        listeners--;
    }

    /** An Ogg Vorbis file's nominal bitrate, in kbit/s, and its TITLE comment (null where none). */
    private static class VorbisHeader {
        int bitrate;
        String title;
    }

    /**
     * Reads the identification header ("\1vorbis": version, channels, sample rate, maximum and
     * nominal bitrate, little-endian) and the comment header ("\3vorbis": vendor, then
     * length-prefixed KEY=value comments) at the start of an Ogg Vorbis file.
     */
    private static VorbisHeader readVorbisHeader(byte[] data) {
        VorbisHeader header = new VorbisHeader();
        int at = indexOf(data, "\1vorbis");
        if (at >= 0) {
            header.bitrate = littleEndian(data, at + 20) / 1000;
        }
        at = indexOf(data, "\3vorbis");
        if (at >= 0) {
            at += 7;
            at += 4 + littleEndian(data, at);
            int count = littleEndian(data, at);
            at += 4;
            for (int i = 0; i < count; i++) {
                int length = littleEndian(data, at);
                String comment = new String(data, at + 4, length, StandardCharsets.UTF_8);
                if (comment.toUpperCase().startsWith("TITLE=")) {
                    header.title = comment.substring(6);
                }
                at += 4 + length;
            }
        }
        return header;
    }

    private static int indexOf(byte[] data, String marker) {
        byte[] bytes = marker.getBytes(StandardCharsets.ISO_8859_1);
        search:
        for (int i = 0; i + bytes.length <= data.length; i++) {
            for (int j = 0; j < bytes.length; j++) {
                if (data[i + j] != bytes[j]) {
                    continue search;
                }
            }
            return i;
        }
        return -1;
    }

    private static int littleEndian(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16
                | (data[at + 3] & 0xFF) << 24;
    }
}
