/*
 * Holds a latitude/longitude pair in degrees and computes great-circle distance and initial
 * bearing on a sphere of radius 6371 km. Instances stay mutable through set. They travel between
 * components as Parcelables, written and read as latitude then longitude.
 */
package de.valrovik.domain.entity.pos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A geographic position in degrees (WGS84).
 */
public class Coord implements Parcelable {

    /**
     * Java evaluates constructor arguments left to right, so the first readDouble is latitude and
     * the second longitude, the order writeToParcel uses.
     */
    public static final Creator<Coord> CREATOR = new Creator<Coord>() {
        @Override
        public Coord createFromParcel(final Parcel in) {
            return new Coord(in.readDouble(), in.readDouble());
        }


        @Override
        public Coord[] newArray(final int size) {
            return new Coord[size];
        }
    };

    /**
     * Mean earth radius in meters; distances from distanceTo scale linearly with it.
     */
    private static final double EARTH_RADIUS_M = 6371000.0;

    private double latitude;

    private double longitude;


    public Coord(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }


    public void set(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }


    public double getLatitude() {
        return latitude;
    }


    public double getLongitude() {
        return longitude;
    }


    /**
     * Great circle distance in meters.
     */
    public double distanceTo(final Coord other) {
        // Haversine formula: a is the squared half-chord, and the result is 2R·asin(√a). Example:
        // two points on the equator 1° of longitude apart give a = sin²(0.5°) ≈ 7.6e-5 and √a ≈
        // 0.0087265, so the distance is about 2·6371000·0.0087266 ≈ 111195 m.
        final double lat1 = Math.toRadians(latitude);
        final double lat2 = Math.toRadians(other.latitude);
        final double dLat = lat2 - lat1;
        final double dLon = Math.toRadians(other.longitude - longitude);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Math.min clamps √a to 1, since rounding can push it just above 1 for nearly opposite
        // points, where asin would return NaN.
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }


    /**
     * Initial bearing towards the other position in degrees, 0 = north, clockwise.
     */
    public double bearingTo(final Coord other) {
        final double lat1 = Math.toRadians(latitude);
        final double lat2 = Math.toRadians(other.latitude);
        final double dLon = Math.toRadians(other.longitude - longitude);
        final double y = Math.sin(dLon) * Math.cos(lat2);
        final double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        // atan2 gives −180..180. Adding 360 and taking the remainder maps that to [0, 360).
        // Example: a point due west on the equator gives y < 0 and x = 0, so atan2 is −90° and the
        // result is 270. Identical points give 0.
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // DirectedCoord's CREATOR reads its bearing after these two doubles, so this order must
        // not change.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

}
