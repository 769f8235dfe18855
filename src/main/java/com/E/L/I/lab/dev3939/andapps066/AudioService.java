package com.E.L.I.lab.dev3939.andapps066;

/**
 * Placeholder until the playback issue lands the real AudioService: only the two hooks the
 * playlist managers call, and the player state that Playlist.playerState holds.
 */
public class AudioService {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** A manager loaded p; the playback issue fills this in. */
    public static void onPlaylistLoaded(final Playlist p) {
    }

    /** The list with p.id was rebuilt by expanding; the playback issue fills this in. */
    public static void onPlaylistExpanded(final Playlist p) {
    }
}
