package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its kind is its track type: {@code item.type.isLiveStream()} tells a
 * live stream, and isAsset, isDownloadable and isShareable tell the others apart.
 */
public class AudioItem implements Parcelable
{
    /** The asset path within the playlist's folder, or the URL of a remote track. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Playlist.TrackType type;

    AudioItem(String uri, String title, String description, Playlist.TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** @return An item that is no track, so no track of a list is the same as it */
    public static AudioItem empty()
    {
        return new AudioItem(null, null, null, null);
    }

    /** True when {@code a} exists and {@code b} is that very item. */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a != null && a == b;
    }

    /** True when {@code other} is a track with the same uri. */
    public boolean isSameAs(AudioItem other)
    {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** A remote audio file can be downloaded to the cache; assets and live streams cannot. */
    public boolean isDownloadable()
    {
        return type == Playlist.TrackType.REMOTE;
    }

    public boolean isAsset()
    {
        return type == Playlist.TrackType.ASSET;
    }

    /** A track on the web has a uri worth sharing; an asset's path is not. */
    public boolean isShareable()
    {
        return type == Playlist.TrackType.REMOTE || type == Playlist.TrackType.LIVE_STREAM;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : Playlist.TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
