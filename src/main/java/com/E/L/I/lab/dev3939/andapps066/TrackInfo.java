/*
 * Holds four trimmed text tags of an audio file; read pulls them from a MediaMetadataRetriever
 * whose data source the caller has already set.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; each is "" when absent. */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's data source, or null when it has none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // All four tags are empty exactly when their concatenation is empty; a title of only
        // spaces counts as empty after trimming.
        if ((title + artist + album + year).length() == 0) {
            return null;
        }
        return new TrackInfo(title, artist, album, year);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Absent tags become "" so the concatenation above never contains the text "null".
        return value != null ? value.trim() : "";
    }
}
