package com.E.L.I.lab.dev3939.andapps066;

/** Receives the result of {@link AssetMetadataTask} or {@link CacheDownloadTask} on the UI thread. */
public interface TrackInfoCallback {
    /** {@code info} is null when no tags could be read. */
    void onTrackInfo(TrackInfo info);
}
