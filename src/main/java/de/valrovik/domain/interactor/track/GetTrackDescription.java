/*
 * Asks for a track's HTML description in a given language. The Callback gets either the text or a
 * not-found error for the entry.
 */
package de.valrovik.domain.interactor.track;

import de.valrovik.domain.entity.track.TrackEntry;

/**
 * Gets the HTML description of a track.
 */
public interface GetTrackDescription {

    void trackDescription(TrackEntry entry, String lang, Callback callback);


    interface Callback {
        void onTrackDescription(TrackEntry entry, String description);

        void onErrorNotFound(TrackEntry entry);
    }

}
