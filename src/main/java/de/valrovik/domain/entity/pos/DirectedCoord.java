/*
 * Adds an immutable movement bearing to a Coord, with NaN meaning no known direction; it parcels
 * as the two Coord doubles followed by the bearing.
 */
package de.valrovik.domain.entity.pos;

import android.os.Parcel;

/**
 * A position with the direction of movement (degrees, 0 = north); NaN when unknown.
 */
public class DirectedCoord extends Coord {

    public static final Creator<DirectedCoord> CREATOR = new Creator<DirectedCoord>() {
        @Override
        public DirectedCoord createFromParcel(final Parcel in) {
            // Reads latitude, longitude, then bearing, matching writeToParcel, which writes
            // super's two fields first.
            return new DirectedCoord(in.readDouble(), in.readDouble(), in.readDouble());
        }


        @Override
        public DirectedCoord[] newArray(final int size) {
            return new DirectedCoord[size];
        }
    };

    private final double bearing;


    public DirectedCoord(final double latitude, final double longitude, final double bearing) {
        super(latitude, longitude);
        this.bearing = bearing;
    }


    public boolean hasBearing() {
        // NaN is the only "unknown" value. NaN never equals itself, so isNaN is needed rather than
        // a comparison.
        return !Double.isNaN(bearing);
    }


    public double getBearing() {
        return bearing;
    }


    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(bearing);
    }

}
