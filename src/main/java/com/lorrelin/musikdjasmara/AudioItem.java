package com.lorrelin.musikdjasmara;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. kind comes from the playlist's track type array: "asset" for a file in
 * the playlist's asset folder, "stream" for a live stream, anything else for a remote file.
 */
public class AudioItem implements Parcelable {

    enum Kind {
        ASSET, URL, STREAM;

        boolean isLiveStream() {
            return this == STREAM;
        }

        static Kind fromType( String type ) {
            if ( "asset".equalsIgnoreCase( type ))
                return ASSET;
            if ( "stream".equalsIgnoreCase( type ))
                return STREAM;
            return URL;
        }
    }

    String title;
    String description;
    String url;
    String artist;
    String album;
    String year;
    Kind kind;

    AudioItem( String title, String description, String url, Kind kind ) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.kind = kind;
    }

    /**
     * Only remote files can be downloaded into the cache; assets are local and streams never end.
     */
    boolean isCacheable() {
        return kind == Kind.URL;
    }

    boolean isAsset() {
        return kind == Kind.ASSET;
    }

    /**
     * Remote files and streams have a URL worth sharing; an asset's file name is not.
     */
    boolean showsUrl() {
        return kind != Kind.ASSET;
    }

    /**
     * Trims white space and trailing slashes, so "http://a/b/" and
     * "http://a/b" compare equal. null gives "".
     */
    static String normalizeUrl( String url ) {
        if ( url == null )
            return "";
        String normalized = url.trim();
        while ( normalized.endsWith( "/" ))
            normalized = normalized.substring( 0, normalized.length() - 1 );
        return normalized;
    }

    /**
     * Two items are the same track when their normalized URLs match, ignoring case.
     */
    static boolean isSameTrack( AudioItem a, AudioItem b ) {
        return a != null && b != null && a.url != null && b.url != null &&
                normalizeUrl( a.url ).equalsIgnoreCase( normalizeUrl( b.url ));
    }

    /**
     * An empty item that matches no track.
     */
    static AudioItem placeholder() {
        return new AudioItem( "", "", "", Kind.URL );
    }

    @Override
    public boolean equals( Object o ) {
        if ( !( o instanceof AudioItem ))
            return false;
        AudioItem other = (AudioItem)o;
        return ObjectUtils.equal( url, other.url ) && ObjectUtils.equal( title, other.title ) &&
                ObjectUtils.equal( description, other.description ) && kind == other.kind;
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel out, int flags ) {
        out.writeString( title );
        out.writeString( description );
        out.writeString( url );
        out.writeString( artist );
        out.writeString( album );
        out.writeString( year );
        out.writeString( kind.name() );
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel( Parcel in ) {
            AudioItem item = new AudioItem( in.readString(), in.readString(), in.readString(), null );
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.kind = Kind.valueOf( in.readString() );
            return item;
        }

        @Override
        public AudioItem[] newArray( int size ) {
            return new AudioItem[size];
        }
    };
}
