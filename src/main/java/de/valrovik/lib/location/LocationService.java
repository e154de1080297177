/*
 * Turns GPS fixes from LocationManager into positions for the rest of the app. start subscribes
 * once permission allows, and each onLocationChanged stores the fix, hands it to the native
 * plotter and then to the listeners. Position queries fall back from the last received fix to the
 * system's last known GPS fix, then to the home position from settings. The started flag keeps
 * start and stop idempotent, and a permission grant retries start.
 */
package de.valrovik.lib.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.LocationSource;
import de.valrovik.lib.Settings;
import de.valrovik.lib.app.GpsSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's position from Android's GPS provider. Fixes arrive on the main thread; each goes to
 * the plotter and to the listeners.
 */
@SuppressLint("MissingPermission")
public class LocationService implements LocationSource, LocationProvider, GpsSource, LocationListener {

    private final Context context;

    private final Settings settings;

    /**
     * Copy-on-write, so a listener may unregister itself during onLocationChanged.
     */
    private final List<LocationProvider.LocationListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Kept after stop, so queries keep returning the last fix.
     */
    private Location lastFix;

    private boolean started;

    public LocationService(final Context context, final Settings settings) {
        this.context = context;
        this.settings = settings;
    }

    private LocationManager getManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean isPermitted() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts location updates when ACCESS_FINE_LOCATION is granted.
     */
    public void start() {
        if (!started && isPermitted()) {
            // Asks for fixes at most every 1000 ms with no minimum distance, delivered on the main
            // looper. started is set only after the request, so a missing permission leaves start
            // retryable.
            getManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            started = true;
        }
    }

    public void stop() {
        if (started) {
            getManager().removeUpdates(this);
            started = false;
        }
    }

    @Override
    public DirectedCoord getCurrentPosition() {
        final DirectedCoord known = getKnownPosition();
        // Never null: with no fix and no home position it returns latitude 0, longitude 0 with a
        // NaN bearing.
        return known == null ? new DirectedCoord(0, 0, Double.NaN) : known;
    }

    @Override
    public DirectedCoord getKnownPosition() {
        // Read once into a local, so the checks below see one fix.
        Location fix = lastFix;
        if (fix == null && isPermitted()) {
            // The system's cached fix is read only with permission and is not stored in lastFix.
            fix = getManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (fix != null) {
            return new DirectedCoord(fix.getLatitude(), fix.getLongitude(),
                    fix.hasBearing() ? fix.getBearing() : Double.NaN);
        }
        final Coord home = settings.getHomePosition();
        return home == null ? null
                : new DirectedCoord(home.getLatitude(), home.getLongitude(), Double.NaN);
    }

    @Override
    public void addListener(final LocationProvider.LocationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(final LocationProvider.LocationListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        for (final int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                // Any single granted result is enough; start checks the fine location permission
                // again itself.
                start();
                return;
            }
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        lastFix = location;
        // The native plotter gets the position before the listeners run, so a map redraw triggered
        // by a listener already sees it.
        JNIGlue.getInstance().setPlotGPSPosition(new Coord(location.getLatitude(), location.getLongitude()));
        for (final LocationProvider.LocationListener listener : listeners) {
            listener.onLocationUpdate(location);
        }
    }

    /**
     * Abstract before API 29.
     */
    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }

    @Override
    public void onProviderEnabled(final String provider) {
    }

    @Override
    public void onProviderDisabled(final String provider) {
    }

}
