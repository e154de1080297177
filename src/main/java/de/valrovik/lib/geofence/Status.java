/*
 * Immutable geofence status pairing where the user is relative to an area with a POI info index.
 */
package de.valrovik.lib.geofence;

public class Status {

    public enum Location {
        Entering, Inside, Leaving
    }


    private final Location location;

    private final int infoIndex;


    public Status(final Location location, final String name, final int infoIndex) {
        this.location = location;
        this.infoIndex = infoIndex;
    }


    public Location getLocation() {
        return location;
    }


    public int getInfoIndex() {
        return infoIndex;
    }

}
