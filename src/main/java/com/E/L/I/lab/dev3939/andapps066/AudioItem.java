/*
 * A mutable track record that can travel in Intents as a Parcelable. The scheme of uri decides how
 * AudioService opens the track, and two items count as the same when their uris match.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry. The uri is an asset name relative to the playlist's folder, or a URL; it is
 * also the cache key.
 */
public class AudioItem implements Parcelable {
    /**
     * Its empty uri makes isSameAs false against every item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    public AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Fields must be read in the order writeToParcel writes them: uri, title, description,
            // type, then artist, album and year.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                                                 TrackType.fromValue(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The file is bundled: opened with getAssets().openFd(folder + "/" + uri). */
    public boolean isAsset() {
        return !uri.contains("://");
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isDownloadable() {
        // Live streams are excluded, so only remote files can be downloaded.
        return isRemote() && !type.isLiveStream();
    }

    public boolean isSameAs(final AudioItem other) {
        // An empty uri never matches, so two placeholders are not the same item.
        return other != null && !uri.isEmpty() && uri.equals(other.uri);
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // A null a gives false, as a null b does through isSameAs.
        return a != null && a.isSameAs(b);
    }

    /** A shared placeholder that is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }
}
