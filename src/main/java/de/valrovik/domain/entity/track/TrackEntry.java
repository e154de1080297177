/*
 * Describes one node of the track tree by id, display name, leaf flag and top flag, and parcels
 * those four fields in a fixed order. Equality and hashing use only the id. Two entries with the
 * same id but different names therefore count as one in sets and maps.
 */
package de.valrovik.domain.entity.track;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entry of the native core's track tree: a folder or a track (leaf). Equal by id.
 */
public class TrackEntry implements Parcelable {

    public static final Creator<TrackEntry> CREATOR = new Creator<TrackEntry>() {
        @Override
        public TrackEntry createFromParcel(final Parcel in) {
            // Booleans are parcelled as single bytes, with nonzero meaning true. The reads follow
            // writeToParcel's order: id, name, leaf, top.
            return new TrackEntry(in.readString(), in.readString(), in.readByte() != 0, in.readByte() != 0);
        }


        @Override
        public TrackEntry[] newArray(final int size) {
            return new TrackEntry[size];
        }
    };

    private final String id;

    private final String name;

    private final boolean leaf;

    private final boolean top;


    public TrackEntry(final String id, final String name, final boolean leaf, final boolean top) {
        this.id = id;
        this.name = name;
        this.leaf = leaf;
        this.top = top;
    }


    public String getId() {
        return id;
    }


    public String getName() {
        return name;
    }


    public boolean isLeaf() {
        return leaf;
    }


    public boolean isTop() {
        return top;
    }


    @Override
    public boolean equals(final Object o) {
        // Only ids are compared, so equals and hashCode need a non-null id; a null id throws
        // NullPointerException in both.
        return (o instanceof TrackEntry) && id.equals(((TrackEntry) o).id);
    }


    @Override
    public int hashCode() {
        return id.hashCode();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeByte((byte) (leaf ? 1 : 0));
        dest.writeByte((byte) (top ? 1 : 0));
    }

}
