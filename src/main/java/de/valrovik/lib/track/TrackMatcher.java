/*
 * Declares the native core's calls for finding tracks near a position and for reading a track's
 * bounds and anchor or switching its visibility. A track is addressed by a long handle.
 */
package de.valrovik.lib.track;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.interactor.track.SearchTracks;

/**
 * Track matching calls of the native core.
 */
public interface TrackMatcher {

    void findMatchingTracksNearBy(int maxResults, String lang, Coord position, int searchRadius, SearchTracks.Callback callback);

    boolean getTrackBounds(long trackHandle, Coord ne, Coord sw);

    boolean getTrackAnchor(long trackHandle, Coord anchor);

    void setTrackVisible(long trackHandle, boolean visible);

}
