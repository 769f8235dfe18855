package com.E.L.I.lab.dev3939.andapps066;

/**
 * Type of a playlist entry, named in each screen's track types array: an audio file (asset or
 * URL), a live stream, or a podcast feed that expanding replaces by its episodes.
 */
public enum TrackType {
    FILE, STREAM, PODCAST;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    public boolean isExpandable() {
        return this == PODCAST;
    }

    /**
     * The type named by value, ignoring case; FILE for null or an unknown name.
     */
    public static TrackType fromValue(final String value) {
        // Surrounding whitespace is ignored, so " stream " gives STREAM.
        if (value != null) {
            for (final TrackType type : values()) {
                if (type.name().equalsIgnoreCase(value.trim()))
                    return type;
            }
        }
        // Null, blank and unknown names all fall back to FILE, so a mistyped name in the array
        // plays as a file.
        return FILE;
    }
}
