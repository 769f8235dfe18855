package com.E.L.I.lab.dev3939.andapps066;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A screen's list of tracks with its current index and play modes. The activity builds it with
 * PlaylistBuilder; the screen's playlist manager expands it with PlaylistExpander and keeps it in a
 * file with PlaylistLoader.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owner activity's class name: the identity of the list. */
    public final String id;
    public final String name;
    /** Asset sub-folder of the bundled tracks. */
    public String folder;
    public String author = "";
    public String category = "";
    public String description = "";
    public String language = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    /** The playback state, copied from the service when a screen syncs with it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** The play order in SHUFFLE mode (indices of items); the rows keep the order of items. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex does not check the range, so reads go through
     * getItem, which gives null outside it.
     */
    private int currentIndex = -1;

    private Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
        // The folder starts as the name; PlaylistLoader.read replaces it from the file.
        this.folder = name;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(final int i) {
        // -1 never counts as current.
        return i != -1 && i == getCurrentIndex();
    }

    public boolean isValidIndex(final int i) {
        return i >= 0 && i < size();
    }

    public String getUri(final int i) {
        final AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by URI only; with duplicate URIs the first wins, and a null argument matches
            // nothing.
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /**
     * Makes a new random play order for SHUFFLE mode, starting at the current track; the tracks
     * keep their places in the list.
     */
    public void shuffle() {
        order.clear();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        // The current track is moved to the front, so the new order starts where playback is.
        // Example: 4 tracks, current 2, shuffled [3,2,0,1] becomes [2,3,0,1]. With no valid
        // current index the order stays fully random.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove(Object), removing the value rather than the
            // element at position currentIndex.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** Position of a track in the play order: its shuffled place in SHUFFLE mode. */
    private int playPosition(final int index) {
        if (playlistMode != PlaylistMode.SHUFFLE)
            return index;
        // An empty order, as in a list just built or loaded, or one of another size is rebuilt
        // here.
        if (order.size() != items.size())
            shuffle();
        return order.indexOf(index);
    }

    /**
     * Moves to the next track in the play order. A completed track is repeated with ONE_TRACK; the
     * end of the order wraps to the start with ALL_TRACKS.
     *
     * @return false when there is no next track (the index is left as it was).
     */
    public boolean advance(final AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // Only a completed track repeats with ONE_TRACK; a manual skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // With no current track the position is -1, so next is 0: the first track of the play
        // order.
        int next = playPosition(currentIndex) + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            next = 0;
        }
        // In SHUFFLE the position maps back to a list index through order.
        currentIndex = playlistMode == PlaylistMode.SHUFFLE ? order.get(next) : next;
        return true;
    }

    /** Moves back one track in the play order; wraps to the last with ALL_TRACKS, otherwise stops at the first. */
    public void previous() {
        if (items.isEmpty())
            return;
        // With no current track the position is -1 and falls to the else branches. Example with 4
        // tracks and ALL_TRACKS: position 0 or -1 becomes 3.
        int position = playPosition(currentIndex);
        if (position > 0)
            position--;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            position = items.size() - 1;
        else
            position = 0;
        currentIndex = playlistMode == PlaylistMode.SHUFFLE ? order.get(position) : position;
    }

    /** The same logical list, the one its owner activity builds. */
    public boolean isSameAs(final Playlist other) {
        // Only the id is compared; tracks and order may differ.
        return other != null && id.equals(other.id);
    }

    public boolean isEqualTo(final Object other) {
        // Identity, unlike isSameAs, which matches any list with the same id.
        return this == other;
    }

    /** The same list with the same tracks in the same order, and the same play order. */
    public boolean hasSameOrder(final Playlist other) {
        if (this == other)
            return true;
        // The same tracks in another play order count as different; two lists never shuffled both
        // have an empty order.
        if (!isSameAs(other) || other.size() != size() || !order.equals(other.order))
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).uri.equals(other.items.get(i).uri))
                return false;
        }
        return true;
    }

    /**
     * True if one of the track types names an expandable type (a podcast feed).
     */
    public static boolean isExpandable(final Context ctx, final int trackTypesResId, final int trackFilesResId) {
        final Resources res = ctx.getResources();
        final String[] types = res.getStringArray(trackTypesResId);
        // Only entries that also have a file are looked at, so a surplus type never counts.
        final int count = Math.min(types.length, res.getStringArray(trackFilesResId).length);
        for (int i = 0; i < count; i++) {
            if (TrackType.fromValue(types[i]).isExpandable())
                return true;
        }
        return false;
    }

    /** Marks the start of a pass that syncs a screen's list with the playback service. */
    public static void initialize() {
        Log.d(TAG, "initialize: syncing playlists");
    }

    /**
     * Builds a screen's playlist from its four string arrays, without network access.
     */
    public static class PlaylistBuilder {
        /** The screen's asset folder: the playlist's name and folder. */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(final Context ctx) {
        }

        public PlaylistBuilder addTracks(final Context ctx, final int filesResId, final int titlesResId,
                                         final int descriptionsResId, final int typesResId) {
            final Resources res = ctx.getResources();
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] types = res.getStringArray(typesResId);
            // The files array sets the track count; missing titles, descriptions or types become
            // empty strings through at.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                         TrackType.fromValue(at(types, i))));
            }
            return this;
        }

        public Playlist build() {
            // The id is ownerClassName; name and folder both come from path.
            final Playlist playlist = new Playlist(ownerClassName, path);
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            // The play order stays empty until the first SHUFFLE step builds it.
            playlist.items.addAll(tracks);
            return playlist;
        }
    }

    /**
     * Builds a playlist from the four string arrays, replacing each podcast feed entry by the
     * episodes of its feed, fetched over HTTP. Runs on a manager's worker thread; cancel() may be
     * called from another thread.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * Filled by parseFeed from the channel; with several feeds the value read last wins.
         */
        public String author = "";
        public String category = "";
        public String description = "";
        public String language = "";

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * A new expander counts as pending before its worker starts, so a manager already sees it
         * as busy.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                       final String[] trackTypes) {
            // Running is set before pending is cleared, so a manager's isPending() || isRunning() never misses it.
            running = true;
            pending = false;
            try {
                // A cancel stops between entries; fetchFeed and parseFeed also poll it.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    final TrackType type = TrackType.fromValue(at(trackTypes, i));
                    if (type.isExpandable())
                        fetchFeed(files[i]);
                    else
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            } catch (final IOException | XmlPullParserException | RuntimeException e) {
                // A cancel's InterruptedIOException is expected and not logged.
                if (!isCancelled())
                    Log.w(TAG, "could not expand playlist " + id, e);
                // Any failure, a cancel included, fails the whole expansion: getPlaylist drops the
                // tracks added so far.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** The expanded playlist, or null when expanding failed or was cancelled. */
        public Playlist getPlaylist() {
            if (failed || isCancelled())
                return null;
            final Playlist playlist = new Playlist(id, name);
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.language = language;
            // The current index stays -1 and the play modes keep their defaults.
            playlist.items.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        private void fetchFeed(final String feedUrl) throws IOException, XmlPullParserException {
            // openConnection does not connect yet; the request is made on the download thread by
            // getResponseCode.
            final HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            // The download runs on its own thread, so a cancel ends expand at once even while the
            // server keeps the request waiting.
            final FutureTask<byte[]> download = new FutureTask<>(() -> {
                try {
                    final int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK)
                        throw new IOException("HTTP " + code + " for " + feedUrl);
                    try (InputStream in = conn.getInputStream()) {
                        return readAll(in);
                    }
                } finally {
                    conn.disconnect();
                }
            });
            final Thread thread = new Thread(download, "PlaylistExpander");
            // A daemon thread does not keep the VM from exiting while a cancelled download is
            // still blocked.
            thread.setDaemon(true);
            thread.start();
            try {
                byte[] body = null;
                while (body == null) {
                    if (isCancelled()) {
                        // The connection is closed before leaving, so the download thread does not
                        // keep it open.
                        conn.disconnect();
                        throw new InterruptedIOException("cancelled");
                    }
                    try {
                        // Waits at most 100 ms at a time, so a cancel is seen within about 100 ms;
                        // TIMEOUT_MILLIS still bounds each connect and read.
                        body = download.get(100, TimeUnit.MILLISECONDS);
                    } catch (final TimeoutException e) {
                        // still downloading: check for a cancel again
                    }
                }
                parseFeed(new ByteArrayInputStream(body), conn.getURL());
            } catch (final ExecutionException e) {
                // An IOException of the download is rethrown as is; any other cause is wrapped.
                throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
            } catch (final InterruptedException e) {
                throw new InterruptedIOException("interrupted");
            }
        }

        /**
         * Reads an RSS (channel/item/enclosure) or Atom (feed/entry/link rel="enclosure") feed: one
         * FILE item per episode (a relative enclosure URL is resolved against base), and the channel's
         * author, category, description and language.
         */
        private void parseFeed(final InputStream in, final URL base) throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed names stay as written, so "itunes:author" and
            // "xml:lang" match as plain strings.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            String url = null, title = "", summary = "";
            boolean inEpisode = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (isCancelled())
                    throw new InterruptedIOException("cancelled");
                final String tag = parser.getName();
                // Handled before the START_TAG filter below; an episode without an enclosure URL
                // is dropped.
                if (event == XmlPullParser.END_TAG && inEpisode && ("item".equals(tag) || "entry".equals(tag))) {
                    inEpisode = false;
                    // new URL(base, url) keeps an absolute URL and resolves a relative one; a
                    // malformed one throws and fails the whole expansion.
                    if (url != null && !url.isEmpty())
                        tracks.add(new AudioItem(new URL(base, url).toString(), title, summary, TrackType.FILE));
                }
                if (event != XmlPullParser.START_TAG)
                    continue;
                // Atom gives the language as xml:lang on the root; a later language element
                // replaces it.
                if ("feed".equals(tag) && parser.getAttributeValue(null, "xml:lang") != null) {
                    language = parser.getAttributeValue(null, "xml:lang");
                } else if ("item".equals(tag) || "entry".equals(tag)) {
                    inEpisode = true;
                    url = null;
                    title = "";
                    summary = "";
                } else if (inEpisode) {
                    if ("title".equals(tag))
                        title = parser.nextText().trim();
                    else if ("description".equals(tag) || "summary".equals(tag))
                        summary = parser.nextText().trim();
                    else if ("enclosure".equals(tag))
                        url = parser.getAttributeValue(null, "url");
                    else if ("link".equals(tag) && "enclosure".equals(parser.getAttributeValue(null, "rel")))
                        url = parser.getAttributeValue(null, "href");
                } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                    author = readAuthor(parser);
                } else if ("category".equals(tag)) {
                    final String term = parser.getAttributeValue(null, "term");
                    // Atom puts the category in a term attribute, RSS in the element text.
                    category = term != null ? term : parser.nextText().trim();
                } else if ("description".equals(tag) || "subtitle".equals(tag)) {
                    description = parser.nextText().trim();
                } else if ("language".equals(tag)) {
                    language = parser.nextText().trim();
                }
            }
        }

        /** An author element's text (RSS), or the text of its name child (Atom). */
        private static String readAuthor(final XmlPullParser parser) throws IOException, XmlPullParserException {
            // The author element's depth; the loop ends at its matching END_TAG.
            final int depth = parser.getDepth();
            final StringBuilder text = new StringBuilder();
            String name = null;
            for (int event = parser.next(); event != XmlPullParser.END_TAG || parser.getDepth() > depth;
                 event = parser.next()) {
                // Only text directly inside author counts, so the text of children such as email
                // is left out.
                if (event == XmlPullParser.TEXT && parser.getDepth() == depth)
                    text.append(parser.getText());
                else if (event == XmlPullParser.START_TAG && "name".equals(parser.getName()))
                    name = parser.nextText();
            }
            return (name != null ? name : text.toString()).trim();
        }
    }

    /**
     * Keeps a playlist in a JSON file in the app's private files: PlaylistLoader(playlist).save
     * writes it, PlaylistLoader().open then read load it back. cancelMode is set from the main
     * thread and polled by the worker.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCEL }

        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file was saved (System.currentTimeMillis), valid after open. */
        public long timestamp;

        private final Playlist toSave;
        private JSONObject json;
        private volatile boolean failed;
        private volatile boolean loading;
        private volatile boolean saving;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(final Playlist toSave) {
            this.toSave = toSave;
        }

        /**
         * Reads and parses the file.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void open(final Context ctx, final String fileName) throws IOException {
            // Set while reading so a manager sees the loader as busy.
            loading = true;
            try (InputStream in = ctx.openFileInput(fileName)) {
                final byte[] bytes = readAll(in);
                // A cancel leaves json unset and failed false; read needs json, so it runs only
                // after an open that was not cancelled.
                if (isCancelled())
                    return;
                json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // A file without a timestamp throws JSONException and counts as failed.
                timestamp = json.getLong("timestamp");
            } catch (final JSONException e) {
                Log.w(TAG, "could not parse " + fileName, e);
                json = null;
                failed = true;
            } finally {
                loading = false;
            }
        }

        /** The file was read but could not be parsed. */
        public boolean hasFailed() {
            return failed;
        }

        /** Builds the playlist from the file parsed by open. */
        public Playlist read(final Context ctx) throws IOException {
            loading = true;
            try {
                // id, items and each uri are required, and a missing one becomes an IOException;
                // the other fields fall back to empty strings.
                final Playlist playlist = new Playlist(json.getString("id"), json.optString("name"));
                playlist.folder = json.optString("folder");
                playlist.author = json.optString("author");
                playlist.category = json.optString("category");
                playlist.description = json.optString("description");
                playlist.language = json.optString("language");
                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject o = items.getJSONObject(i);
                    final AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
                                                         o.optString("description"),
                                                         TrackType.fromValue(o.optString("type")));
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    playlist.items.add(item);
                }
                // -1 when missing, and not checked against the items. The play modes are not in
                // the file, so a loaded list starts SEQUENTIAL with repeat OFF.
                playlist.currentIndex = json.optInt("currentIndex", -1);
                return playlist;
            } catch (final JSONException e) {
                throw new IOException("bad playlist file", e);
            } finally {
                loading = false;
            }
        }

        /** Writes the playlist given to the constructor, with the current time as its timestamp. */
        public void save(final Context ctx, final String fileName) throws IOException {
            saving = true;
            try {
                final JSONObject out = new JSONObject();
                // The time of this save, which open reads back as timestamp.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", toSave.id);
                out.put("name", toSave.name);
                out.put("folder", toSave.folder);
                out.put("author", toSave.author);
                out.put("category", toSave.category);
                out.put("description", toSave.description);
                out.put("language", toSave.language);
                out.put("currentIndex", toSave.currentIndex);
                final JSONArray items = new JSONArray();
                for (final AudioItem item : toSave.items) {
                    // The type is stored by its enum name; read turns it back with
                    // TrackType.fromValue.
                    items.put(new JSONObject()
                                  .put("uri", item.uri)
                                  .put("title", item.title)
                                  .put("description", item.description)
                                  .put("artist", item.artist)
                                  .put("album", item.album)
                                  .put("year", item.year)
                                  .put("type", item.type.name()));
                }
                out.put("items", items);
                // Checked after building the JSON and before opening the file, so a cancelled save
                // leaves the old file as it was.
                if (isCancelled())
                    throw new InterruptedIOException("save cancelled");
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream os = ctx.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    os.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (final JSONException e) {
                throw new IOException("could not write playlist", e);
            } finally {
                saving = false;
            }
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }
    }

    /**
     * Reads to the end of the stream with no size limit.
     */
    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
            bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    private static String at(final String[] values, final int i) {
        // A shorter array gives "" for the missing entries instead of throwing.
        return i < values.length ? values[i] : "";
    }
}
