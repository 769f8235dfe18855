package com.E.L.I.lab.dev3939.andapps066;

/**
 * The seven fields of a Shoutcast v1 status page (/7.html). {@link #empty()} is the shared
 * "no metadata" instance that callers compare by reference.
 */
public class ShoutcastMetadata {
    /**
     * Callers test identity with this instance, so a newly built all-zero object does not count as
     * empty.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                             int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Returns the same instance on every call.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }
}
