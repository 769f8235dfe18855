/*
 * Turns a stream URL into ShoutcastMetadata off the main thread. doInBackground asks the stream's
 * server for /7.html, reads at most MAX_BYTES of it and parses the comma-separated fields. It sets
 * errorCode before each null it returns. onPostExecute runs on the main thread and turns a null
 * into onError followed by empty metadata, so each completed fetch ends in exactly one onMetadata
 * call.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.os.AsyncTask;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the Shoutcast v1 status page (/7.html) of the live stream given as params[0]. On failure
 * the listener gets onError(params[0], code) and then onMetadata(ShoutcastMetadata.empty()):
 * -1 the page is not a status page, -2 a network failure, -3 a bad URL or an HTTP status other
 * than 200. Nothing is delivered after cancel.
 */
public class MetadataFetchTask extends AsyncTask<String, Void, ShoutcastMetadata> {
    public interface TrackListener {
        void onMetadata(ShoutcastMetadata metadata);

        void onError(String html, int code);
    }

    // A SHOUTcast v1 server answers any other client with the audio stream itself.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36";
    /**
     * Used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_BYTES = 8192;

    private final TrackListener listener;
    private String uri;
    private int errorCode;

    public MetadataFetchTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(uri);
            final String scheme = stream.getProtocol();
            // Anything but http or https, or a URL with no host, counts as a bad URL.
            if (!"http".equals(scheme) && !"https".equals(scheme) || stream.getHost().length() == 0) {
                errorCode = -3;
                return null;
            }
            // The stream's port is kept and its path is replaced. A stream on port 8000 is asked
            // for /7.html on port 8000; one with no port is asked on 80 for http or 443 for https.
            final int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
            connection = (HttpURLConnection) new URL(scheme, stream.getHost(), port, "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            // From here on, a null result means the reply was not a status page, unless an
            // IOException sets -2.
            errorCode = -1;
            final String type = connection.getContentType();
            if (type != null && type.startsWith("audio/")) {
                return null;
            }
            return parse(read(connection.getInputStream()));
        } catch (MalformedURLException e) {
            errorCode = -3;
            return null;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata == null) {
            listener.onError(uri, errorCode);
            metadata = ShoutcastMetadata.empty();
        }
        listener.onMetadata(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            final byte[] buffer = new byte[MAX_BYTES];
            int length = 0;
            int count;
            // A read may return fewer bytes than asked for, so this loops until the buffer is full
            // or the stream ends; anything past 8192 bytes is dropped.
            while (length < MAX_BYTES && (count = in.read(buffer, length, MAX_BYTES - length)) != -1) {
                length += count;
            }
            return new String(buffer, 0, length, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private static ShoutcastMetadata parse(String page) {
        // The limit of 7 keeps any commas of the title in the last field. For example,
        // "<body>12,1,40,100,9,128,Song, Live</body>" gives the numbers 12, 1, 40, 100, 9 and 128
        // and the title "Song, Live".
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, or any non-integer among the first six, means the page is not a
        // status page.
        if (fields.length < 7) {
            return null;
        }
        final int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        @SuppressWarnings("deprecation")
        final String songTitle = Html.fromHtml(fields[6]).toString().trim();
        return new ShoutcastMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                songTitle);
    }
}
