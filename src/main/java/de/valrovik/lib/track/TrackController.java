package de.valrovik.lib.track;

import de.valrovik.domain.entity.track.TrackEntry;

/**
 * Gives the info text of a track entry.
 */
public interface TrackController {

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void requestInfo(TrackEntry entry);

    interface Listener {
        void onTrackLoading();

        void showInfo(CharSequence text, boolean hasTrack);
    }

}
