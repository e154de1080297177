package de.valrovik.domain.interactor.track;

import de.valrovik.domain.entity.track.TrackEntry;

/**
 * Looks a track up by its id (a POI's track_tag).
 */
public interface LookupTrack {

    interface Callback {
        void onTrackEntry(String trackId, TrackEntry entry);

        void onErrorNotFound(String trackId);
    }

}
