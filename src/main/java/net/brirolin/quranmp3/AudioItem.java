/*
 * A Parcelable description of one playlist track: its url, which is both where the audio lives and
 * its identity, its display tags, and a TrackType that the is... predicates turn into behaviour
 * (download, bundle, local file, share). Items are compared only by url. The parcel form writes
 * the fields in a fixed order that CREATOR reads back.
 */
package net.brirolin.quranmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is the cache key; for ASSET items it is the path under
 * assets/&lt;playlist.folder&gt;/, for LOCAL items an absolute path on the device.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where the audio of an item comes from. The tokens in the *_track_types arrays are the
     * lower-case names ("asset", "file", "local", "stream"); "podcast" entries are expanded into
     * FILE items by Playlist.PlaylistExpander and never become a TrackType.
     */
    public enum TrackType
    {
        ASSET, FILE, LOCAL, STREAM;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /** Unknown or missing tokens count as ASSET. */
        public static TrackType fromToken(final String token)
        {
            if (token != null)
            {
                for (TrackType type : values())
                {
                    // Trimmed and case-insensitive: " Stream " gives STREAM, while "podcast" or
                    // null gives ASSET.
                    if (type.name().equalsIgnoreCase(token.trim()))
                        return type;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String pubDate;
    public int durationSeconds;
    /**
     * Defaults to ASSET, the same type that fromToken picks for an unknown token.
     */
    public TrackType type = TrackType.ASSET;

    public AudioItem()
    {
    }

    /** Shared placeholder; it has no url, so isSameAs never matches it with a real item. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isDownloadable()
    {
        return type == TrackType.FILE;
    }

    public boolean isBundled()
    {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile()
    {
        return type == TrackType.LOCAL;
    }

    /** The item's data is already on the device. */
    public boolean isCached()
    {
        // FILE items never count here, even once downloaded; their download state is kept in the
        // cache map.
        return type == TrackType.ASSET || type == TrackType.LOCAL;
    }

    public boolean isShareable()
    {
        // Only items whose url is remote can be shared; bundled assets and local paths cannot.
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    public boolean isSameAs(final AudioItem other)
    {
        return other != null && url != null && url.equals(other.url);
    }

    public static boolean isSame(final AudioItem a, final AudioItem b)
    {
        // Null-tolerant on both sides: isSame(null, x) is false without calling anything.
        return a != null && a.isSameAs(b);
    }

    // Parcelable ==================================================================================

    @Override public int describeContents()
    {
        return 0;
    }

    @Override public void writeToParcel(final Parcel out, final int flags)
    {
        // This write order and the read order in createFromParcel must stay the same; a new field
        // has to be added to both at the same place.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeInt(durationSeconds);
        // A null type is written as null and read back as ASSET.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override public AudioItem createFromParcel(final Parcel in)
        {
            final AudioItem item = new AudioItem();
            item.url = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.pubDate = in.readString();
            item.durationSeconds = in.readInt();
            // Going through fromToken means a name the reader does not know decodes as ASSET
            // instead of throwing.
            item.type = TrackType.fromToken(in.readString());
            return item;
        }

        @Override public AudioItem[] newArray(final int size)
        {
            return new AudioItem[size];
        }
    };
}
