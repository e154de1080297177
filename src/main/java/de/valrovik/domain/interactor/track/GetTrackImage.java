/*
 * Declares only the callback for a track's image: the image, a not-found error or a wrong-kind
 * error for the entry.
 */
package de.valrovik.domain.interactor.track;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.info.Image;

/**
 * Gets a track's primary image.
 */
public interface GetTrackImage {

    interface Callback {
        void onTrackImage(TrackEntry entry, Image image);

        void onErrorNotFound(TrackEntry entry);

        void onErrorWrongKind(TrackEntry entry);
    }

}
