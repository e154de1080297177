package de.valrovik.lib.track;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.BrowseTracks;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Walks the native core's folder tree of tracks. The source answers synchronously; the listener
 * hears of every loaded folder.
 */
public class TrackBrowser implements BrowseTracks.Callback {

    private BrowseTracks source;

    private Listener listener;

    private TrackEntry currentFolder;

    private List<TrackEntry> entries = Collections.emptyList();

    /**
     * Sets the source and loads the root folder when no folder is current yet.
     */
    public void setSource(final BrowseTracks source) {
        this.source = source;
        if (currentFolder == null) {
            navigateHome();
        }
    }

    /**
     * Sets the listener and tells it at once when a folder is loaded already.
     */
    public void setListener(final Listener listener) {
        this.listener = listener;
        if (listener != null && currentFolder != null) {
            listener.onBrowseLoaded();
        }
    }

    public List<TrackEntry> getEntries() {
        return entries;
    }

    public TrackEntry getCurrentFolder() {
        return currentFolder;
    }

    public void enter(final TrackEntry folder) {
        source.contents(folder, this);
    }

    public void goUp() {
        source.parentEntry(currentFolder, this);
    }

    public void navigateHome() {
        source.browserRoot(this);
    }

    /**
     * The root or parent folder was found: loads its contents.
     */
    @Override
    public void onEntry(final TrackEntry entry) {
        source.contents(entry, this);
    }

    @Override
    public void onEntries(final TrackEntry folder, final TrackEntry[] entries) {
        currentFolder = folder;
        this.entries = Arrays.asList(entries);
        if (listener != null) {
            listener.onBrowseLoaded();
        }
    }

    @Override
    public void onErrorNotFound(final TrackEntry entry) {
        if (listener != null) {
            listener.onBrowseError();
        }
    }

    public interface Listener {
        void onBrowseLoaded();

        void onBrowseError();
    }

}
