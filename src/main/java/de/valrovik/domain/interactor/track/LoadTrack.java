package de.valrovik.domain.interactor.track;

import de.valrovik.domain.entity.track.TrackEntry;

/**
 * Loads a track as the active one.
 */
public interface LoadTrack {

    void loadTrack(TrackEntry entry, Callback callback);


    interface Callback {
        void onTrackLoaded(TrackEntry entry);

        void onErrorNotFound(TrackEntry entry);
    }

}
