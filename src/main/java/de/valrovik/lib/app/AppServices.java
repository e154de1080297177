package de.valrovik.lib.app;

import android.content.Context;

import common.core.util.net.NetworkState;
import de.valrovik.lib.Database;
import de.valrovik.lib.LocationSource;
import de.valrovik.lib.Settings;
import de.valrovik.lib.TaskRunner;
import de.valrovik.lib.audio.VolumeController;
import de.valrovik.lib.info.PoiInfoController;
import de.valrovik.lib.layer.Layer;
import de.valrovik.lib.location.LocationProvider;
import de.valrovik.lib.map.MapView;
import de.valrovik.lib.nav.Navigator;
import de.valrovik.lib.notify.NotificationChannels;
import de.valrovik.lib.notify.StampReminder;
import de.valrovik.lib.permission.PermissionHelper;
import de.valrovik.lib.search.SearchState;
import de.valrovik.lib.track.TrackManager;
import de.valrovik.lib.track.TrackRecorder;

import java.io.File;
import java.util.List;

/**
 * Collection of services and interfaces to the application core part.
 */
public interface AppServices {

    /**
     * Gets the database.
     *
     * @return the current database.
     */
    Database getDatabase();


    /**
     * Gets the current location source
     *
     * @return the location source the app currently uses
     */
    LocationSource getLocationSource();


    /**
     * Gets the provider of location updates.
     *
     * @return the provider that tells its listeners of each new fix
     */
    LocationProvider getLocationProvider();


    /**
     * Gets the interface for all application settings.
     *
     * @return the settings of the application
     */
    Settings getSettings();


    /**
     * Gets the info controller that updates information regarding a given location, track or POI.
     *
     * @return the info information controller for the details panel
     */
    PoiInfoController getInfoController();


    /**
     * Gets the navigator.
     *
     * @return the navigator handling all routing stuff of the application
     */
    Navigator getNavigator();


    /**
     * Gets information about network connectivity.
     *
     * @return the status of the network connectivity
     */
    NetworkState getNetworkState();


    /**
     * Gets the search engine to give suggestions for search requests.
     *
     * @return the search engine
     */
    SearchState getSearchEngine();


    /**
     * Gets the layer for routing.
     *
     * @return the layer showing route information on the map
     */
    Layer getRouteLayer();


    /**
     * Gets the layer for POIs.
     *
     * @return the layer showing all POIs on the map
     */
    Layer getPoiLayer();


    /**
     * Gets the layer for tracks.
     *
     * @return the layer showing tracks on the map
     */
    Layer getTrackLayer();


    /**
     * Gets the handler for track importing and exporting.
     *
     * @return the track manager handling stored tracks
     */
    TrackManager getTrackManager();


    /**
     * Gets the recorder to record the user's current track.
     *
     * @return the recorder for the user's current track
     */
    TrackRecorder getTrackRecorder();


    /**
     * Gets import and temporary export File objects.
     *
     * @return a list of files that are used for importing or exporting stuff
     */
    List<File> getTempFiles();


    /**
     * Gets the interface to the real location provider.
     *
     * @return the interface to the backend location source
     */
    GpsSource getGpsSource();


    /**
     * Gets the map view that handles all map stuff.
     *
     * @return the map view
     */
    MapView getMapView();


    /**
     * Gets the task runner.
     *
     * @return the task runner
     */
    TaskRunner getTaskRunner();


    /**
     * Starts the underlying services.
     */
    void startServices();


    /**
     * Stops the underlying services.
     */
    void stopServices();


    /**
     * Gets the application context.
     *
     * @return the applications context
     */
    Context getContext();


    /**
     * Gets the notification channels.
     *
     * @return the used notification channels
     */
    NotificationChannels getNotificationChannels();


    /**
     * Gets the app's audio output.
     *
     * @return the controller of the volume, the app's sounds and audio links
     */
    VolumeController getVolumeController();


    /**
     * Gets references to URLs for update purposes
     *
     * @return reference to update URLs
     */
    UpdateUrls getUpdateUrls();


    /**
     * Gets the helper that asks for the app's permissions.
     *
     * @return the permission helper
     */
    PermissionHelper getPermissionService();


    /**
     * Gets the reminder to redeem collected stamps.
     *
     * @return the stamp reminder
     */
    StampReminder getStampReminder();


    /**
     * Adds a listener to receive service notifications.
     *
     * @param callback the listener to receive notifications
     */
    void addListener(final Callback callback);


    /**
     * Removes a listener previously added from receiving notifications.
     *
     * @param callback the listener not receiving notifications anymore
     */
    void removeListener(final Callback callback);


    /**
     * Callback receiving service notifications.
     */
    interface Callback {
        void onUpdate();
    }

}
