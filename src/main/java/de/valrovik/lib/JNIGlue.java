/*
 * Exposes the native library through one shared Java object: a static block loads the library when
 * the class initializes, and getInstance creates the object, runs the native init on it and only
 * then publishes it. That object serves many interfaces at once, covering dataset access, map
 * plotting and control, POI lookup, search, GPS tracking, track matching and navigation,
 * geofences, version data, and track browsing, loading and unloading. Apart from getInstance and
 * the constructor every method is native, so the work and any state beyond the instance field live
 * in native code. Tracks are passed as long handles or TrackEntry objects, and many track calls
 * report through callback objects instead of return values.
 */
package de.valrovik.lib;

import android.util.SparseArray;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.BrowseTracks;
import de.valrovik.domain.interactor.track.GetTrackDescription;
import de.valrovik.domain.interactor.track.GetTrackImage;
import de.valrovik.domain.interactor.track.GetTrackMetaData;
import de.valrovik.domain.interactor.track.LoadTrack;
import de.valrovik.domain.interactor.track.LookupTrack;
import de.valrovik.domain.interactor.track.SearchTracks;
import de.valrovik.domain.interactor.track.UnloadTrack;
import de.valrovik.lib.geofence.Area;
import de.valrovik.lib.geofence.Status;
import de.valrovik.lib.info.Image;
import de.valrovik.lib.map.PlotResult;
import de.valrovik.lib.map.Plotter;
import de.valrovik.lib.search.ICancelTester;
import de.valrovik.lib.search.INameSearch;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.search.SearchSource;
import de.valrovik.lib.track.TrackMatch;
import de.valrovik.lib.track.TrackMatcher;
import de.valrovik.lib.version.BuildVersion;
import de.valrovik.lib.version.LicenceInfo;
import de.valrovik.lib.version.VersionSource;

import java.util.Map;

/**
 * Call JNI glue.  This class implements all the statically defined basic native calls.
 */
public class JNIGlue
    implements DatasetService,
               Plotter, PoiSource, MapControl, SearchSource,
               TrackNavigator, TrackMatcher,
               VersionSource, BrowseTracks, GetTrackDescription,
               LoadTrack, UnloadTrack, SearchTracks
{
    static {
        // Runs once, when the class first initializes, so the library is loaded before getInstance
        // can call init; if loading fails, System.loadLibrary throws UnsatisfiedLinkError and the
        // class cannot be used.
        System.loadLibrary("valrovik");
    }

    /** Singleton instance.
     */
    private static volatile JNIGlue instance = null;

    /** Private CTOR.
     */
    private JNIGlue() {
    }

    /**
     * Singleton accessor.
     * @return
     *    The instance; never {@code null}.
     */
    public static JNIGlue getInstance() {

        // The first, unlocked check makes calls after creation cheap; because the field is
        // volatile, any thread that reads it non-null also sees the object that init prepared.
        if (instance == null) {
            // Locking on the class object lets only one thread at a time create the instance.
            synchronized (JNIGlue.class) {
                // Checked again under the lock because another thread may have finished creating
                // the instance while this one waited; without it, init would run a second time and
                // replace the published object.
                if (instance == null) {
                    JNIGlue glue = new JNIGlue();
                    // Init runs on a local variable before the field is set, so no thread can get
                    // an object whose native setup is still running; if init throws, instance
                    // stays null and the next call tries again.
                    glue.init();
                    instance = glue;
                }
            }
        }

        // Reaching this line means the field was set, either here or by another thread, so the
        // result is not null.
        return instance;
    }

    /** Initialization.
     */
    private native void init();

    // --- map plotting ---

    /**
     * @see MapControl#enableTrackMatching
     */
    @Override
    public native void enableTrackMatching(long trackHandle);

    /**
     * @see MapControl#setPlotDisplayOptions
     */
    @Override
    public native void setPlotDisplayOptions(boolean showTracks, boolean showPois, boolean[] selectedItems);

    /**
     * @see MapControl#initPlotter
     */
    @Override
    public native boolean initPlotter(String dataPath, String mapName);

    /**
     * @see Plotter#setKeys
     */
    @Override
    public native void setKeys(int... keys);

    /**
     * @see Plotter#getPlotCanvasSize
     */
    @Override
    public native int getPlotCanvasSize();

    /**
     * @see Plotter#setMetrics
     */
    @Override
    public native void setMetrics(int width, int height, int dpi);

    /**
     * @see Plotter#setPlotZoom
     */
    @Override
    public native int setPlotZoom(int zoom);

    /**
     * @see Plotter#setScale
     */
    @Override
    public native void setScale(int preferredScale, int dynamicScale, int manualScaleDPI);

    /**
     * @see Plotter#setPlotPosition
     */
    @Override
    public native void setPlotPosition(DirectedCoord position);

    /**
     * @see Plotter#setPlotGPSPosition
     */
    @Override
    public native void setPlotGPSPosition(Coord gpsPosition);

    /**
     * Like the GPS position setter, takes a plain Coord with no direction and passes it directly
     * to native code.
     */
    @Override
    public native void setPlotHomePosition(Coord homePosition);

    /**
     * Takes a plain Coord, while jumpTo further down takes a DirectedCoord and returns an int.
     */
    @Override
    public native void setPlotJumpPosition(Coord jumpPosition);

    /**
     * @see Plotter#plotMap
     */
    @Override
    public native boolean plotMap(PlotResult result);

    /**
     * @see MapControl#resizePlotCanvas
     */
    @Override
    public native int resizePlotCanvas(int width, int height);

    // --- map data service ---
    /**
     * @see DatasetService#supportsSearch
     */
    @Override
    public native boolean supportsSearch();

    /**
     * @see DatasetService#datasetPath
     */
    @Override
    public native String datasetPath();

    /**
     * @see DatasetService#datasetVersion
     */
    @Override
    public native String datasetVersion();

    /**
     * @see DatasetService#datasetTimes
     */
    @Override
    public native Times datasetTimes();

    /**
     * @see DatasetService#datasetTimesOf
     */
    @Override
    public native Times datasetTimesOf(String path);

    /**
     * @see DatasetService#licenceInfos
     */
    @Override
    public native LicenceInfo[] licenceInfos();

    /**
     * @see DatasetService#buildVersion
     */
    @Override
    public native BuildVersion buildVersion(String versionName);

    /**
     * @see DatasetService#hasDataset
     */
    @Override
    public native boolean hasDataset();

    /**
     * @see DatasetService#checkDataset
     */
    @Override
    public native boolean checkDataset(String datasetPath);

    /**
     * @see DatasetService#setDataset
     */
    @Override
    public native boolean setDataset(String datasetPath);

    /**
     * @see DatasetService#setAppDataPath
     */
    @Override
    public native void setAppDataPath(String path);

    /**
     * @see DatasetService#clearDataset
     */
    @Override
    public native void clearDataset();

    /**
     * @see DatasetService#releaseDataset
     */
    @Override
    public native void releaseDataset();

    // --- POIs ---

    /**
     * @see PoiSource#poiCategoryKeys
     */
    @Override
    public native SparseArray<String> poiCategoryKeys();

    /**
     * @see PoiSource#poiCategories
     */
    @Override
    public native SparseArray<String> poiCategories(String lang);

    /**
     * @see PoiSource#poiTypeKeys
     */
    @Override
    public native SparseArray<String> poiTypeKeys();

    /**
     * @see PoiSource#poiTypes
     */
    @Override
    public native SparseArray<String> poiTypes(String lang);

    /**
     * @see PoiSource#poiBitmapFiles
     */
    @Override
    public native SparseArray<String> poiBitmapFiles();

    /**
     * @see PoiSource#poiCategoryMembers
     */
    @Override
    public native SparseArray<int[]> poiCategoryMembers();

    public native boolean isAudioOnlyPOI(int contentRef);

    /**
     * Takes the same contentRef as isAudioOnlyPOI and returns the POI's short description as a
     * String from native code.
     */
    public native String poiShortDescription(int contentRef);

    /**
     * Returns the POI's properties as a map from String to String, built by native code.
     */
    public native Map<String, String> poiProperties(int contentRef);

    /**
     * @see PoiSource#specialPOIInfo
     */
    @Override
    public native String specialPOIInfo(int contentRef, String key);

    /**
     * Returns a String array of audio links for one POI, keyed by the same contentRef as the other
     * POI calls.
     */
    public native String[] poiAudioLinks(int contentRef);

    /**
     * @see DatasetService#findCategory
     */
    @Override
    public native SearchResult[] findCategory(
        Coord position,
        int categoryId,
        int maxHits,
        ICancelTester cancelTester);

    /**
     * @see DatasetService#findByProperty
     */
    @Override
    public native SearchResult[] findByProperty(Coord position, String searchString);

    /**
     * @see DatasetService#findNearBy
     */
    @Override
    public native SearchResult[] findNearBy(Coord position, int maxDistance, ICancelTester cancelTester);

    /**
     * @see DatasetService#findName
     */
    @Override
    public native SearchResult[] findName(
        Coord position,
        INameSearch nameSearch,
        int maxDistance,
        ICancelTester cancelTester);

    /**
     * @see DatasetService#findCity
     */
    @Override
    public native SearchResult[] findCity(Coord position, INameSearch nameSearch, ICancelTester cancelTester);

    // --- tracking ---

    /**
     * @see TrackNavigator#setGPSPosition
     */
    @Override
    public native void setGPSPosition(
        DirectedCoord position,
        double speed,
        double speedAccuracy,
        double bearing,
        double accuracy,
        int satelliteCount,
        long systemTime);

    /**
     * @see TrackNavigator#jumpTo
     */
    @Override
    public native int jumpTo(DirectedCoord position);

    // --- geofencing ---

    public native Status[] checkGeofences(Coord position);

    // --- geofencing edit ---

    public native Area[] getAllGeofences();

    /**
     * Narrows the areas to one TrackEntry, where getAllGeofences takes no argument.
     */
    public native Area[] getGeofencesForTrack(TrackEntry entry);

    /**
     * Takes the same Area type that the two getters return, so areas read from them can be passed
     * back after editing.
     */
    public native void setGeofences(Area[] areas);


    // --- track matching ---

    /**
     * @see TrackMatcher#findMatchingTracksNearBy
     */
    @Override
    public native void findMatchingTracksNearBy(int maxResults, String lang, Coord position, int searchRadius, SearchTracks.Callback callback);

    /**
     * @see TrackMatcher#getTrackBounds
     */
    @Override
    public native boolean getTrackBounds(long trackHandle, Coord ne, Coord sw);

    /**
     * @see TrackMatcher#getTrackAnchor
     */
    @Override
    public native boolean getTrackAnchor(long trackHandle, Coord anchor);

    /**
     * @see TrackMatcher#setTrackVisible
     */
    @Override
    public native void setTrackVisible(long trackHandle, boolean visible);


    // --- track navigator ---

    /**
     * @see TrackNavigator#toggleTrackDirection
     */
    @Override
    public native boolean toggleTrackDirection(long trackHandle, TrackMatch match);

    /**
     * @see TrackNavigator#getTrackLength
     */
    @Override
    public native double getTrackLength(long trackHandle);

    /**
     * @see TrackNavigator#processPositions
     */
    @Override
    public native boolean processPositions(TrackMatch[] snapTo);

    // --- utilities ---

    public native String activeABI();


    // --- track api ---

    /**
     * @see BrowseTracks#browserRoot
     */
    @Override
    public native void browserRoot(BrowseTracks.Callback callback);

    /**
     * @see BrowseTracks#contents
     */
    @Override
    public native void contents(TrackEntry entry, BrowseTracks.Callback callback);

    /**
     * @see BrowseTracks#parentEntry
     */
    @Override
    public native void parentEntry(TrackEntry entry, BrowseTracks.Callback callback);

    /**
     * @see SearchTracks#findTracksNearBy
     */
    @Override
    public native void findTracksNearBy(int limit, Coord position, int maxDist, SearchTracks.Callback callback);

    /**
       @see SearchTracks#findTracksByCourse
     */
    @Override
    public native void findTracksByCourse(int limit, String filter, SearchTracks.Callback callback);

    /**
     * @see GetTrackDescription#trackDescription
     */
    @Override
    public native void trackDescription(TrackEntry entry, String lang, GetTrackDescription.Callback callback);

    /**
     * Looks a track up by a String id, not by TrackEntry or handle, and like the other track calls
     * here delivers its result through the callback instead of a return value.
     */
    public native void lookupTrack(String trackId, LookupTrack.Callback callback);

    /**
     * Reports the entry's metadata through a GetTrackMetaData callback, not a return value.
     */
    public native void trackMetaData(TrackEntry entry, GetTrackMetaData.Callback callback);

    /**
     * Reports the track's primary image through a callback, unlike poiPrimaryImage below, which
     * returns one.
     */
    public native void primaryTrackImage(TrackEntry entry, GetTrackImage.Callback callback);

    /**
     * Returns the Image as its result, so the caller gets the POI's image when the call returns
     * and needs no callback.
     */
    public native Image poiPrimaryImage(int contentRef);
    
    /**
     * @see LoadTrack#loadTrack
     */
    @Override
    public native void loadTrack(TrackEntry entry, LoadTrack.Callback callback);

    /**
     * @see UnloadTrack#unloadTrack
     */
    @Override
    public native void unloadTrack(TrackEntry entry, UnloadTrack.Callback callback);

    // --- commenting ---

    public native boolean isTagRecorded(String tag);

    /**
     * Takes the same tag string as isTagRecorded; its boolean result comes from native code.
     */
    public native boolean markRecordedTag(String tag);


    // --- tracing ---

    public native int beginTrace(String label);
       
    /**
     * Takes the int id that beginTrace returned and reports the result as a boolean.
     */
    public native boolean commitTrace(int traceId);
       
    /**
     * Uses the same id from beginTrace as commitTrace and also reports the result as a boolean.
     */
    public native boolean rollbackTrace(int traceId);

}
