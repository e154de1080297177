/*
 * Immutable value holding one POI's geofence: the POI's info index, its centre coordinate and a
 * radius in meters, all fixed at construction.
 */
package de.valrovik.lib.geofence;

import de.valrovik.domain.entity.pos.Coord;

/**
 * A POI's geofence: its info index, centre and radius in meters.
 */
public class Area {

    private final int info;

    private final Coord centre;

    private final int radius;


    public Area(final int info, final Coord centre, final int radius) {
        this.info = info;
        this.centre = centre;
        this.radius = radius;
    }


    public int getInfo() {
        return info;
    }


    public Coord getCentre() {
        return centre;
    }


    public int getRadius() {
        return radius;
    }

}
