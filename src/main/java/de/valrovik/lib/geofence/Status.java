package de.valrovik.lib.geofence;

public class Status {

    public enum Location {
        Entering, Inside, Leaving
    }


    private final Location location;

    private final int radius;


    public Status(final Location location, final String name, final int radius) {
        this.location = location;
        this.radius = radius;
    }


    public Location getLocation() {
        return location;
    }


    public int getRadius() {
        return radius;
    }

}
