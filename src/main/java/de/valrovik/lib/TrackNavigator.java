/*
 * Declares the native core's position-tracking calls: feeding GPS fixes with speed, accuracy and
 * satellite data, jumping to a position, flipping a track's direction, getting a track's length by
 * handle, and processing positions against track matches.
 */
package de.valrovik.lib;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.track.TrackMatch;

/**
 * Position tracking calls of the native core.
 */
public interface TrackNavigator {

    void setGPSPosition(DirectedCoord position, double speed, double speedAccuracy, double bearing,
                        double accuracy, int satelliteCount, long systemTime);

    int jumpTo(DirectedCoord position);

    boolean toggleTrackDirection(long trackHandle, TrackMatch match);

    double getTrackLength(long trackHandle);

    boolean processPositions(TrackMatch[] snapTo);

}
