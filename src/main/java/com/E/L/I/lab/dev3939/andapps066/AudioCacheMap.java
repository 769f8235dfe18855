/*
 * Keeps one CacheItem per key in insertion order, with every read and write synchronized on the
 * map itself, so a caller such as the saver or the updater can hold the same monitor to make
 * several calls and a write to disk one atomic step. Only setState, mergeFrom and readFrom create
 * entries; setFlag, setProgress and setPath change tracked keys only, so setState must come first
 * for a new key. File paths join the external AudioCache directory with each entry's stored file
 * name, or a name derived from the key. writeTo and readFrom turn the entries into the JSON
 * document and back, and mergeFrom may delete files and report each deletion to the map listener.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's entries by key (the track URI), safe to use from several threads. Listeners are
 * called outside the map's lock. Stored as JSON: {"items": [{"key", "fileName", "path",
 * "progress", "cached", "state"}, ...]}.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Both listeners are volatile so that a listener set on one thread is seen by the thread that
     * fires it; each is read once into a local, so a listener cleared between the null check and
     * the call is never dereferenced.
     */
    public volatile StatusListener statusListener;
    public volatile MapListener mapListener;

    /**
     * Insertion order is what writeTo writes and readFrom restores, so the file lists entries in
     * the order they were first tracked.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public AudioCacheMap(MapListener l) {
        mapListener = l;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * A copy of the entry, or CacheItem.empty() when the key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returning a copy keeps callers from changing an entry outside the lock.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        // An untracked key reports NONE instead of null.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Creates the entry when the key is not tracked yet.
     */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                // A new entry gets the same derived file name that getFilePath reports for an
                // untracked key, so a path handed out before tracking still matches.
                item = new CacheItem(key, fileNameOf(key));
                items.put(key, item);
            }
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    public synchronized void setFlag(String key, boolean cached) {
        CacheItem item = items.get(key);
        // An untracked key is ignored here, as in setProgress and setPath.
        if (item != null) item.cached = cached;
    }

    public synchronized void setProgress(String key, int ms) {
        CacheItem item = items.get(key);
        if (item != null) item.progress = ms;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = items.get(key);
        if (item != null) item.path = path;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.E.L.I.lab.dev3939.andapps066/files/AudioCache";
    }

    /**
     * The path of the key's file, whether or not the key is tracked.
     */
    public String getFilePath(String key) {
        String fileName;
        synchronized (this) {
            CacheItem item = items.get(key);
            // A tracked key keeps the file name stored with it, which may come from a loaded file;
            // an untracked key gets the name setState would give it.
            fileName = item != null ? item.fileName : fileNameOf(key);
        }
        return getDirectory() + "/" + fileName;
    }

    public String getTempPath(String key) {
        // For example, a file path ending ".../AudioCache/<hash>_song.mp3" gives a temp path
        // ending "<hash>_song.mp3.part".
        return getFilePath(key) + ".part";
    }

    /**
     * Adds the entries this map lacks. Where both maps track a key under different file names,
     * the other map's file is no longer referenced and is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> added = new ArrayList<>();
        // The other map's entries are copied under its own lock, which is released before this
        // map's lock is taken, so the two locks are never held at once and two maps merging into
        // each other from two threads cannot deadlock.
        synchronized (other) {
            for (CacheItem item : other.items.values()) added.add(copy(item));
        }
        List<String[]> orphans = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : added) {
                CacheItem own = items.get(item.key);
                if (own == null) {
                    // The copy is stored, so the two maps never share a CacheItem.
                    items.put(item.key, item);
                } else if (!own.fileName.equals(item.fileName)) {
                    orphans.add(new String[] { item.key, getDirectory() + "/" + item.fileName });
                }
            }
        }
        // Files are deleted after the lock is released; an orphan whose file is already absent is
        // skipped and not reported.
        for (String[] orphan : orphans) {
            File file = new File(orphan[1]);
            if (!file.exists()) continue;
            boolean success = file.delete();
            MapListener listener = mapListener;
            if (listener != null) listener.onFileDeleted(orphan[0], orphan[1], success);
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Entries are turned into JSON under the lock, and the bytes are written after it is
            // released.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    JSONObject o = new JSONObject();
                    o.put("key", item.key);
                    o.put("fileName", item.fileName);
                    o.put("path", item.path);
                    o.put("progress", item.progress);
                    o.put("cached", item.cached);
                    o.put("state", item.state.name());
                    array.put(o);
                }
            }
            out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // A JSONException from building the document is rethrown as an IOException, so callers
            // handle one exception type.
            throw new IOException(e);
        }
        out.flush();
    }

    public static AudioCacheMap readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is read into memory up to end of stream before any parsing.
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // key and fileName are required, and getString throws when either is absent; the
                // other fields fall back to defaults.
                CacheItem item = new CacheItem(o.getString("key"), o.getString("fileName"));
                // writeTo's put of a null path leaves the "path" key out, and isNull is true for a
                // missing key, so a null path comes back as null.
                item.path = o.isNull("path") ? null : o.getString("path");
                item.progress = o.optInt("progress");
                item.cached = o.optBoolean("cached");
                // A missing state reads as NONE; an unknown state name makes valueOf throw
                // IllegalArgumentException, which is rethrown as an IOException so the whole file
                // is rejected.
                item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
                // When a key appears twice, the later object replaces the earlier one but keeps
                // the earlier one's place in the order.
                map.items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private static CacheItem copy(CacheItem item) {
        // Each field is copied by hand, so a field added to CacheItem must be added here as well.
        CacheItem copy = new CacheItem(item.key, item.fileName);
        copy.path = item.path;
        copy.progress = item.progress;
        copy.cached = item.cached;
        copy.state = item.state;
        return copy;
    }

    /**
     * The key's last path segment, kept to letters, digits, '.', '-' and '_', after a hash of the
     * whole key that keeps names of different keys apart.
     */
    private static String fileNameOf(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int end = name.indexOf('?');
        if (end >= 0) name = name.substring(0, end);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A negative hashCode prints as eight hex digits of its two's complement, so the prefix
        // has no minus sign.
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }
}
