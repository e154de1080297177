/*
 * Unloads the given track and reports completion through the callback; no error case is declared.
 */
package de.valrovik.domain.interactor.track;

import de.valrovik.domain.entity.track.TrackEntry;

/**
 * Unloads a loaded track.
 */
public interface UnloadTrack {

    void unloadTrack(TrackEntry entry, Callback callback);


    interface Callback {
        void onTrackUnloaded(TrackEntry entry);
    }

}
