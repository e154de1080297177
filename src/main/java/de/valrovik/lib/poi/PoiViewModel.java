/*
 * Shared state for the POI screen, written by GeofenceTracker on location updates and read by the
 * UI. Only geofenceActive, lastNfcTag and dialogVisible are LiveData that observers can watch. The
 * armed, NFC and GPS flags and the nearby list are plain fields that must be polled.
 */
package de.valrovik.lib.poi;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.valrovik.lib.info.Poi;

import java.util.ArrayList;

public class PoiViewModel extends ViewModel {
    private boolean armed;
    private boolean nfcUnavailable;
    private boolean gpsEnabled;
    private final MutableLiveData<Boolean> dialogVisible = new MutableLiveData<>();
    /**
     * Starts at false, while dialogVisible and lastNfcTag hold no value until first set.
     */
    private final MutableLiveData<Boolean> geofenceActive = new MutableLiveData<>(false);
    private final MutableLiveData<String> lastNfcTag = new MutableLiveData<>();
    private ArrayList<Poi> nearbyPois;

    public LiveData<Boolean> getGeofenceActive() {
        return geofenceActive;
    }

    public LiveData<String> getLastNfcTag() {
        return lastNfcTag;
    }

    public LiveData<Boolean> getDialogVisible() {
        return dialogVisible;
    }

    /**
     * Searches only the POIs from the last setNearbyPois call, so that call must have happened
     * first, and each listed POI needs a non-null NFC tag; returns null when nothing matches.
     */
    public Poi findPoiByNfcTag(String nfcTag) {
        for (Poi poi : nearbyPois) {
            if (poi.getNfcTag().equals(nfcTag)) {
                return poi;
            }
        }
        return null;
    }

    public boolean isArmed() {
        return armed;
    }

    public boolean isNfcUnavailable() {
        return nfcUnavailable;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public void setArmed(boolean armed) {
        this.armed = armed;
    }

    public void setGeofenceActive(boolean active) {
        // LiveData.setValue must run on the main thread.
        geofenceActive.setValue(active);
    }

    public void setLastNfcTag(String value) {
        lastNfcTag.setValue(value);
    }

    public void setDialogVisible(boolean visible) {
        dialogVisible.setValue(visible);
    }

    public void setNfcUnavailable(boolean nfcUnavailable) {
        this.nfcUnavailable = nfcUnavailable;
    }

    public void setNearbyPois(ArrayList<Poi> nearbyPois) {
        // Keeps the list passed in; GeofenceTracker builds a fresh list on each update, so the
        // stored one is not modified afterwards.
        this.nearbyPois = nearbyPois;
    }

    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }
}
