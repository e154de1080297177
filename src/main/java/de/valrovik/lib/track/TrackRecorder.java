package de.valrovik.lib.track;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.LoadTrack;
import de.valrovik.lib.JNIGlue;

/**
 * Holds the track browser and the track loaded into the native core (the active track).
 */
public class TrackRecorder implements LoadTrack.Callback {

    private final TrackBrowser trackBrowser = new TrackBrowser();

    private TrackEntry activeTrack;

    public TrackBrowser getTrackBrowser() {
        return trackBrowser;
    }

    /**
     * Unloads the active track, if any.
     */
    public void reset() {
        if (activeTrack != null) {
            JNIGlue.getInstance().unloadTrack(activeTrack, entry -> { });
            activeTrack = null;
        }
    }

    public boolean isTrackActive() {
        return activeTrack != null;
    }

    public TrackEntry getActiveTrack() {
        return activeTrack;
    }

    /**
     * Replaces the active track with the given one once the native core has loaded it.
     */
    public void loadTrack(final TrackEntry entry) {
        reset();
        JNIGlue.getInstance().loadTrack(entry, this);
    }

    @Override
    public void onTrackLoaded(final TrackEntry entry) {
        activeTrack = entry;
    }

    @Override
    public void onErrorNotFound(final TrackEntry entry) {
    }

}
