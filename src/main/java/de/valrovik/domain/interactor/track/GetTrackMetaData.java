/*
 * Declares only the callback for a track's metadata: the MetaData found, or a wrong-kind error for
 * the entry.
 */
package de.valrovik.domain.interactor.track;

import de.valrovik.domain.entity.track.MetaData;
import de.valrovik.domain.entity.track.TrackEntry;

/**
 * Gets a track's metadata.
 */
public interface GetTrackMetaData {

    interface Callback {
        void onTrackMetaData(TrackEntry entry, MetaData metaData);

        void onErrorWrongKind(TrackEntry entry);
    }

}
