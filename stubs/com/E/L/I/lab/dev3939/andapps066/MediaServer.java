package com.E.L.I.lab.dev3939.andapps066;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote servers the playlists point at: an internet radio station (a Shoutcast v1
 * server with its live stream and its /7.html status page), a podcast host and a plain file server.
 * It serves the files of one folder on http://localhost:PORT/: each file by its name, /stream as a live
 * stream that loops stream.mp3 until the client goes away, /7.html as that stream's status, 404 otherwise.
 */
public final class MediaServer {
    private static final String STREAM_FILE = "stream.mp3";
    private static final int BITRATE_KBPS = 16; // the rate stubs/media's files were encoded at
    private static final int MAX_LISTENERS = 32;
    private static final int SLICE_MS = 250;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "MediaServer");
        t.setDaemon(true);
        return t;
    });
    private final File folder;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    private MediaServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts serving {@code folder} on localhost:{@code port}. */
    public static MediaServer start(int port, File folder) throws IOException {
        return new MediaServer(port, folder);
    }

    /** Closes the port and ends every open stream. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring(1);
            if (name.equals("stream")) {
                stream(exchange);
            } else if (name.equals("7.html")) {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else if (!name.isEmpty() && !name.contains("/") && !name.startsWith(".")
                    && new File(folder, name).isFile()) {
                send(exchange, 200, contentType(name), Files.readAllBytes(new File(folder, name).toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** The Shoutcast v1 status line: current, status, peak, max, unique, bitrate, song title. */
    private synchronized String status() {
        // Stream status is fixed at 1 and the title is always the file name; a real Shoutcast
        // server reports its source state and the current song.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE_KBPS + "," + STREAM_FILE + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        File file = new File(folder, STREAM_FILE);
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "No stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] audio = Files.readAllBytes(file.toPath());
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
            exchange.getResponseHeaders().set("icy-genre", "Tones");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            exchange.getResponseHeaders().set("icy-pub", "0");
            // No icy-metaint title blocks are sent, even when asked; a real Shoutcast server
            // interleaves them for clients sending Icy-MetaData: 1.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // About real time: one slice of the file every SLICE_MS, from the start again at its end.
            int slice = BITRATE_KBPS * 1000 / 8 * SLICE_MS / 1000;
            for (int pos = 0; ; pos = (pos + slice) % audio.length) {
                out.write(audio, pos, Math.min(slice, audio.length - pos));
                out.flush();
                Thread.sleep(SLICE_MS);
            }
        } catch (IOException | InterruptedException closed) {
            // the client went away, or the server stops
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** The folder holds MP3 files and RSS feeds. */
    private static String contentType(String name) {
        return name.endsWith(".xml") ? "application/rss+xml" : "audio/mpeg";
    }

    /** Runs until killed. Arguments: port (default 8000), folder (default stubs/media). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        start(port, folder);
        System.out.println("Serving " + folder + " on http://localhost:" + port + "/");
    }
}
