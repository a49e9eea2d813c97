/*
 * Describes one playable track: its identity (uri, title, description, source) is fixed, while
 * artist, album and year can be filled in later. It is Parcelable so items can travel in intents
 * and bundles. Two items count as the same track when source and uri match; title and metadata are
 * ignored.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset path (relative to the playlist folder), a file path or
 * a remote URL, as source tells.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, FILE, REMOTE, STREAM, PLAYLIST;

        /**
         * Only STREAM counts as live.
         */
        public boolean isLive() {
            return this == STREAM;
        }

        /** The track type strings of the R.array.*_track_types resources. */
        static Source fromType(String type) {
            // A null or empty type means ASSET. Any other type is upper-cased in the US locale, so
            // "remote" gives REMOTE regardless of the device language; an unknown name makes
            // valueOf throw IllegalArgumentException.
            return type == null || type.length() == 0 ? ASSET : valueOf(type.toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * Shared instance with empty strings, returned by empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final Source source;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls match through ==, while null against an item does not.
        return a == b || a != null && a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && source == other.source && uri.equals(other.uri);
    }

    public boolean isLocal() {
        // Only ASSET counts as local; FILE items do not.
        return source == Source.ASSET;
    }

    public boolean isRemote() {
        // STREAM counts as remote, but isDownloadable leaves it out, so only REMOTE passes both
        // checks.
        return source == Source.REMOTE || source == Source.STREAM;
    }

    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel's read order. source is written by name so
        // valueOf can restore it.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads come back in the order
            // they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
