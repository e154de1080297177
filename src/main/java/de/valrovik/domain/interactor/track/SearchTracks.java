package de.valrovik.domain.interactor.track;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.track.TrackEntry;

/**
 * Finds tracks.
 */
public interface SearchTracks {

    /** The tracks passing within maxDist meters of the position, nearest first. */
    void findTracksNearBy(int limit, Coord position, int maxDist, Callback callback);

    void findTracksByCourse(int limit, String filter, Callback callback);


    interface Callback {
        void onTracksFound(TrackEntry[] tracks);
    }

}
