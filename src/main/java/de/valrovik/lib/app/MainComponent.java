/*
 * Builds every app service once in the constructor and hands out the same instances through the
 * AppServices getters, so all callers share one database, settings, location service and so on.
 * The single LocationService object answers as location source, location provider and GPS source
 * alike. Navigator, the three layers and the task runner come back as null, so callers must check
 * them. startServices and stopServices switch location updates on or off and then tell each
 * registered Callback through onUpdate. The map view is the only member set from outside after
 * construction.
 */
package de.valrovik.lib.app;

import android.content.Context;
import android.preference.PreferenceManager;

import common.core.util.net.NetworkState;
import de.valrovik.lib.Database;
import de.valrovik.lib.LocationSource;
import de.valrovik.lib.R;
import de.valrovik.lib.Settings;
import de.valrovik.lib.TaskRunner;
import de.valrovik.lib.audio.VolumeController;
import de.valrovik.lib.info.PoiInfoController;
import de.valrovik.lib.layer.Layer;
import de.valrovik.lib.location.LocationProvider;
import de.valrovik.lib.location.LocationService;
import de.valrovik.lib.map.MapView;
import de.valrovik.lib.nav.Navigator;
import de.valrovik.lib.notify.NotificationChannels;
import de.valrovik.lib.notify.StampReminder;
import de.valrovik.lib.permission.PermissionHelper;
import de.valrovik.lib.search.SearchState;
import de.valrovik.lib.track.TrackManager;
import de.valrovik.lib.track.TrackRecorder;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app services: creates each service once. Routing, layers and the task runner are not part
 * of this app and are null.
 */
public class MainComponent implements AppServices {

    private final Context context;

    private final Database database;

    private final Settings settings;

    private final LocationService locationService;

    private final SearchState searchState;

    private final TrackRecorder trackRecorder;

    private final TrackManager trackManager;

    private final PoiInfoController infoController;

    private final NetworkReceiver networkReceiver;

    private final NotificationChannels notificationChannels;

    private final VolumeController volumeController;

    private final UpdateUrls updateUrls;

    private final PermissionHelper permissionHelper;

    private final StampReminder stampReminder;

    /**
     * Copy-on-write, so notifyUpdate iterates a snapshot: a callback may add or remove listeners
     * while being notified without a ConcurrentModificationException. A callback added twice is
     * notified twice, and each remove drops one occurrence.
     */
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Not final, and null until setMapView is called; getMapView returns whatever was set last,
     * including null.
     */
    private MapView mapView;


    public MainComponent(final Context context) {
        this.context = context;
        // Order matters below: settings must exist before the location service, and notification
        // channels before the stamp reminder, since each is passed into the later constructor.
        this.database = new Database(context);
        this.settings = new Settings(context);
        this.locationService = new LocationService(context, settings);
        this.searchState = new SearchState();
        this.trackRecorder = new TrackRecorder();
        this.trackManager = new TrackManager(context);
        this.infoController = new PoiInfoController(context);
        this.networkReceiver = new NetworkReceiver(PreferenceManager.getDefaultSharedPreferences(context), context);
        this.notificationChannels = new NotificationChannels();
        this.volumeController = new VolumeController(context);
        this.updateUrls = new UpdateUrls(context.getString(R.string.app_name));
        this.permissionHelper = new PermissionHelper();
        this.stampReminder = new StampReminder(context, notificationChannels);
    }


    /**
     * Runs synchronously on the calling thread, in registration order.
     */
    private void notifyUpdate() {
        for (final Callback callback : callbacks) {
            callback.onUpdate();
        }
    }


    @Override
    public Database getDatabase() {
        return database;
    }


    @Override
    public LocationSource getLocationSource() {
        // This is the same object that getLocationProvider and getGpsSource return; each getter
        // exposes a different interface of the one LocationService.
        return locationService;
    }


    @Override
    public LocationProvider getLocationProvider() {
        return locationService;
    }


    @Override
    public Settings getSettings() {
        return settings;
    }


    @Override
    public PoiInfoController getInfoController() {
        return infoController;
    }


    @Override
    public Navigator getNavigator() {
        return null;
    }


    @Override
    public NetworkState getNetworkState() {
        return networkReceiver;
    }


    @Override
    public SearchState getSearchEngine() {
        return searchState;
    }


    @Override
    public Layer getRouteLayer() {
        return null;
    }


    @Override
    public Layer getPoiLayer() {
        return null;
    }


    @Override
    public Layer getTrackLayer() {
        return null;
    }


    @Override
    public TrackManager getTrackManager() {
        return trackManager;
    }


    @Override
    public TrackRecorder getTrackRecorder() {
        return trackRecorder;
    }


    /**
     * @return the file a dataset is downloaded to
     */
    @Override
    public List<File> getTempFiles() {
        // Builds a new one-element, unmodifiable list on each call; the file lies in the context's
        // cache directory and need not exist yet.
        return Collections.singletonList(new File(context.getCacheDir(), "download.zip"));
    }


    @Override
    public GpsSource getGpsSource() {
        return locationService;
    }


    @Override
    public MapView getMapView() {
        return mapView;
    }


    /**
     * Set by the map screen while its view exists.
     */
    public void setMapView(final MapView mapView) {
        // No listener is told of the change; callers read it through getMapView.
        this.mapView = mapView;
    }


    @Override
    public TaskRunner getTaskRunner() {
        return null;
    }


    @Override
    public void startServices() {
        // Location updates start only when fine location permission is held, but callbacks are
        // notified either way, so onUpdate alone does not show whether updates began.
        locationService.start();
        notifyUpdate();
    }


    @Override
    public void stopServices() {
        locationService.stop();
        // LocationService ignores stop when it never started, yet callbacks are still notified.
        notifyUpdate();
    }


    @Override
    public Context getContext() {
        return context;
    }


    @Override
    public NotificationChannels getNotificationChannels() {
        return notificationChannels;
    }


    @Override
    public VolumeController getVolumeController() {
        return volumeController;
    }


    @Override
    public UpdateUrls getUpdateUrls() {
        return updateUrls;
    }


    @Override
    public PermissionHelper getPermissionService() {
        return permissionHelper;
    }


    @Override
    public StampReminder getStampReminder() {
        return stampReminder;
    }


    @Override
    public void addListener(final Callback callback) {
        callbacks.add(callback);
    }


    @Override
    public void removeListener(final Callback callback) {
        callbacks.remove(callback);
    }

}
