package com.E.L.I.lab.dev3939.andapps066;

/**
 * Tells whether a track is in the cache and where its file is.
 */
public interface TrackInfoLoader {
    boolean isCached(String key);

    String getFilePath(String key);
}
