/*
 * Holds a process-wide map from each POI found by the native property search to its track, built
 * once when the class is first used. A POI becomes a key only if it has a track tag and its lookup
 * reports a track, so getPois and findPoiByInfo never see the others.
 */
package de.valrovik.lib.poi;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.LookupTrack;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.info.Poi;
import de.valrovik.lib.search.SearchResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PoiTrackRegistry {
    private static final PoiTrackRegistry instance = new PoiTrackRegistry();
    private Map<Poi, TrackEntry> trackByPoi;

    private PoiTrackRegistry() {
        loadTracks();
    }

    public static PoiTrackRegistry getInstance() {
        return instance;
    }

    private void loadTracks() {
        trackByPoi = new HashMap<>();
        for (SearchResult searchResult : JNIGlue.getInstance().findByProperty(new Coord(0.0, 0.0), "elmi_poi")) {
            Poi poi = new Poi(searchResult);
            if (null != poi.getTrackTag()) {
                JNIGlue.getInstance().lookupTrack(poi.getTrackTag(), new LookupTrack.Callback() {
                    @Override
                    public void onTrackEntry(String s, TrackEntry trackEntry) {
                        // The map only grows from this callback; the not-found callback leaves it
                        // unchanged.
                        trackByPoi.put(poi, trackEntry);
                    }

                    @Override
                    public void onErrorNotFound(String s) {

                    }
                });
            }
        }
    }

    public Set<Poi> getPois() {
        // Returns the map's live key view, not a copy.
        return trackByPoi.keySet();
    }

    /**
     * Linear scan that returns the first POI with this info value, or null when none matches;
     * GeofenceTracker relies on that null to skip unknown statuses.
     */
    public Poi findPoiByInfo(int info) {
        for (Poi poi : trackByPoi.keySet()) {
            if (poi.getInfo() == info) {
                return poi;
            }
        }
        return null;
    }
}
