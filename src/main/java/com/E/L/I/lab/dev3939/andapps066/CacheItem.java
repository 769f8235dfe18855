package com.E.L.I.lab.dev3939.andapps066;

/**
 * One entry of an AudioCacheMap: the cache state of a remote track, keyed by its URI.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Empty for the placeholder returned by empty().
     */
    public String key;
    // The name of the file inside AudioCacheMap.getDirectory(); never null.
    public String fileName;
    // The ".part" path while downloading; AudioCacheUpdater sets the final path.
    public String path;
    // The saved playback position in milliseconds.
    public int progress;
    /**
     * Set with DOWNLOADED by AudioCacheUpdater.
     */
    public boolean cached;
    public CacheState state = CacheState.NONE;

    public CacheItem(String key, String fileName) {
        this.key = key;
        this.fileName = fileName;
    }

    /**
     * A new instance each call, with key and fileName "", state NONE and not cached.
     */
    public static CacheItem empty() {
        return new CacheItem("", "");
    }
}
