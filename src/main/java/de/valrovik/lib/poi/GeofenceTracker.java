/*
 * Turns location updates into POI proximity state, but only while a track is being recorded. When
 * the active track has changed, an update first loads that track's geofences into the native
 * layer. It then checks the current position against them, maps each hit to a POI through
 * PoiTrackRegistry, and writes the resulting list and flags into the shared PoiViewModel. The
 * alert sound plays only when the view model goes from no nearby unmarked POI to at least one.
 */
package de.valrovik.lib.poi;

import android.location.Location;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppServices;
import de.valrovik.lib.geofence.Area;
import de.valrovik.lib.geofence.Status;
import de.valrovik.lib.info.Poi;
import de.valrovik.lib.location.LocationProvider;

import java.util.ArrayList;

/**
 * Registers on the location provider in the constructor. stop() must be called to unregister it.
 */
public class GeofenceTracker implements LocationProvider.LocationListener {
    private final PoiViewModel viewModel;
    /**
     * Starts null, so the first update during an active track always loads geofences.
     */
    private TrackEntry lastTrack;
    private Coord position = new Coord(0.0, 0.0);
    private final AppServices app;

    public GeofenceTracker(AppServices app, PoiViewModel viewModel) {
        this.viewModel = viewModel;
        this.app = app;
        app.getLocationProvider().addListener(this);
    }

    public void stop() {
        app.getLocationProvider().removeListener(this);
    }

    @Override
    public void onLocationUpdate(Location location) {
        // With no active track the view model keeps whatever nearby list and flags it had last.
        if (!app.getTrackRecorder().isTrackActive()) {
            return;
        }

        // The single Coord is updated in place on each fix rather than reallocated.
        position.set(location.getLatitude(), location.getLongitude());

        ArrayList<Poi> geofencePois = new ArrayList<>();

        // geofences are reloaded whenever the track changes
        TrackEntry currentTrack = app.getTrackRecorder().getActiveTrack();
        // Compares by reference, so only a different track object triggers a reload of the native
        // geofences.
        if (lastTrack != currentTrack) {
            Area[] geofences = JNIGlue.getInstance().getGeofencesForTrack(currentTrack);
            JNIGlue.getInstance().setGeofences(geofences);
            lastTrack = currentTrack;
        }

        Status[] geoFenceStates = JNIGlue.getInstance().checkGeofences(position);
        for (Status event: geoFenceStates) {
            // Each status's info index is matched against a POI's info. Unknown or already marked
            // POIs are skipped.
            Poi poi = PoiTrackRegistry.getInstance().findPoiByInfo(event.getInfoIndex());
            if (null != poi && !poi.isMarked()) {
                if (event.getLocation() == Status.Location.Entering ||
                        event.getLocation() == Status.Location.Inside) {
                    geofencePois.add(poi);
                }

            }
        }
        viewModel.setNearbyPois(geofencePois);
        boolean active = !geofencePois.isEmpty();
        viewModel.setGeofenceActive(active);
        // Arming works as an edge trigger: the first update with a hit plays the alert and later
        // hits stay silent. An update with no hits disarms, so the next entry alerts again.
        if (active) {
            if (!viewModel.isArmed()) {
                viewModel.setArmed(true);
                app.getVolumeController().playAlert();
            }
        } else {
            viewModel.setArmed(false);
        }
    }
}
