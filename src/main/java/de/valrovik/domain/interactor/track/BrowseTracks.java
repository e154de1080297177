package de.valrovik.domain.interactor.track;

import de.valrovik.domain.entity.track.TrackEntry;

/**
 * Browses the folder tree of tracks.
 */
public interface BrowseTracks {

    /** Reports the root folder through {@link Callback#onEntry}. */
    void browserRoot(Callback callback);

    /** Reports a folder's entries through {@link Callback#onEntries}. */
    void contents(TrackEntry entry, Callback callback);

    /** Reports the folder holding the entry through {@link Callback#onEntry}. */
    void parentEntry(TrackEntry entry, Callback callback);


    interface Callback {
        void onEntry(TrackEntry entry);

        void onEntries(TrackEntry folder, TrackEntry[] entries);

        void onErrorNotFound(TrackEntry entry);
    }

}
