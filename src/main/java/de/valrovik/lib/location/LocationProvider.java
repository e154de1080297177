package de.valrovik.lib.location;

import android.location.Location;

/**
 * Tells its listeners of each new location fix.
 */
public interface LocationProvider {

    void addListener(LocationListener listener);

    void removeListener(LocationListener listener);

    interface LocationListener {
        void onLocationUpdate(Location location);
    }

}
