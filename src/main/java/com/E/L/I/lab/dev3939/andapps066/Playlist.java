package com.E.L.I.lab.dev3939.andapps066;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    private Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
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
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /** Puts the tracks in random order; the current track stays current. */
    public void shuffle() {
        final AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /**
     * Moves to the next track. A completed track is repeated with ONE_TRACK; the end of the list
     * wraps to the start with ALL_TRACKS.
     *
     * @return false when there is no next track (the index is left as it was).
     */
    public boolean advance(final AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Moves back one track; wraps to the last with ALL_TRACKS, otherwise stops at 0. */
    public void previous() {
        if (items.isEmpty())
            return;
        if (currentIndex > 0)
            currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = items.size() - 1;
        else
            currentIndex = 0;
    }

    /** The same logical list, the one its owner activity builds. */
    public boolean isSameAs(final Playlist other) {
        return other != null && id.equals(other.id);
    }

    public boolean isEqualTo(final Object other) {
        return this == other;
    }

    /** The same list with the same tracks in the same order. */
    public boolean hasSameOrder(final Playlist other) {
        if (this == other)
            return true;
        if (!isSameAs(other) || other.size() != size())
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
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                         TrackType.fromValue(at(types, i))));
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist(ownerClassName, path);
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(tracks);
            return playlist;
        }
    }

    private static String at(final String[] values, final int i) {
        return values != null && i < values.length ? values[i] : "";
    }
}
