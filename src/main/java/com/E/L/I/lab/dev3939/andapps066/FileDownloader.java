/*
 * Runs downloads requested by intents and reports each one's progress and outcome as local
 * broadcasts. onStartCommand records a CANCEL in cancelTimes on the calling thread and queues
 * every other request on the single worker. download checks that map before it starts and after
 * every buffer it reads. Each broadcast carries the request's FROM_URI and AUDIO_CACHE_FILENAME so
 * that a receiver can tell requests apart.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into TO_PATH + ".part" and renames it to TO_PATH when complete.
 * Requests run one after another on the service's own worker thread. A CANCEL request is handled
 * at once: it stops the running download of its FROM_URI and any queued one started before it.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps066.extra.";
    /**
     * Broadcast actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
     * ERROR.
     */
    private static final String BROADCAST = "com.E.L.I.lab.dev3939.andapps066.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps066.FileDownloader.action.CANCEL";
    // Progress broadcasts are at least this far apart, in milliseconds.
    private static final long PROGRESS_INTERVAL = 500;

    private ExecutorService worker;
    private LocalBroadcastManager localBroadcastManager;
    // The time of the latest cancel of each URI: requests made before it are cancelled.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // Recorded at once rather than queued, so a running download sees it at its next
            // buffer. Without a TIMESTAMP the cancel is stamped now.
            if (uri != null) cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            // stopSelf(startId) stops the service only if this is the latest start, so a request
            // that came in later keeps it running.
            worker.execute(() -> stopSelf(startId));
        } else {
            worker.execute(() -> {
                download(intent);
                stopSelf(startId);
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops requests that are still queued and interrupts the worker.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A request made at or before the latest cancel of its URI is cancelled: a cancel stamped
        // 1000 stops requests stamped 900 or 1000, but not 1001. A request without a TIMESTAMP
        // counts as stamped 0.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Checked before any file or network work, so a request cancelled while queued only sends
        // CANCELLED.
        if (isCancelled(uri, timestamp)) {
            broadcast("CANCELLED", request, null);
            return;
        }
        File target = new File(toPath);
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            // The file is already there and is kept as it is.
            broadcastDownloaded(request);
            return;
        }
        broadcast("DOWNLOADING", request, null);
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Only 200 is accepted; the ERROR message reads, for example, "HTTP 404 Not Found".
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast("ERROR", request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            if (type != null) {
                // Parameters are dropped and the case is folded before the exact match, so
                // "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing content type skips the
                // check, but when the server sends one the request must carry
                // UNACCEPTABLE_MIME_TYPES.
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptable.contains(type)) {
                    broadcast("ERROR", request, "Unacceptable content type " + type);
                    return;
                }
            }
            // This is -1 when the server gives no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            long lastProgress = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // A cancel ends the loop; the try closes both streams and the check below
                    // sends CANCELLED.
                    if (isCancelled(uri, timestamp)) break;
                    out.write(buffer, 0, n);
                    bytes += n;
                    // At most one PROGRESS goes out every 500 ms, so a download that ends within
                    // its first 500 ms sends none.
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = System.currentTimeMillis();
                        Intent progress = broadcastIntent("PROGRESS", request);
                        progress.putExtra(EXTRA + "TO_PATH", toPath);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        localBroadcastManager.sendBroadcast(progress);
                    }
                }
            }
            // Checked again so that a cancel arriving after the last read still wins over the
            // rename; the partial file is deleted.
            if (isCancelled(uri, timestamp)) {
                temp.delete();
                broadcast("CANCELLED", request, null);
            } else if (temp.renameTo(target)) {
                broadcastDownloaded(request);
            } else {
                temp.delete();
                broadcast("ERROR", request, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            // Any I/O failure, from connecting to writing, removes the partial file and sends the
            // exception text as the message.
            temp.delete();
            broadcast("ERROR", request, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private Intent broadcastIntent(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    /**
     * DOWNLOADING, CANCELLED and ERROR; DOWNLOADING also carries TO_PATH, ERROR its message.
     */
    private void broadcast(String name, Intent request, String message) {
        Intent intent = broadcastIntent(name, request);
        if (name.equals("DOWNLOADING")) intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        if (message != null) intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = new Intent(BROADCAST + "DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // DOWNLOADED copies every extra of the request, so receivers also get TO_PATH, TIMESTAMP
        // and the rest unchanged.
        intent.putExtras(request);
        localBroadcastManager.sendBroadcast(intent);
    }
}
