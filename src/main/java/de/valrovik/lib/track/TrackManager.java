/*
 * Fetches a track entry's description from the native core and passes it to the listeners. It
 * caches the last text and track flag, so a listener added later is updated at once. requestInfo
 * clears the cache and announces loading before the native call. The answer comes back through
 * onTrackDescription or onErrorNotFound, and both end in showInfo.
 */
package de.valrovik.lib.track;

import android.content.Context;
import android.text.Html;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.GetTrackDescription;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gets a track's description from the native core. A listener added later gets the last info.
 */
public class TrackManager implements TrackController, GetTrackDescription.Callback {

    private final Context context;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Null while no description is cached, for example between requestInfo and the answer;
     * addListener then sends nothing.
     */
    private CharSequence text;

    /**
     * The entry's leaf flag from the last answer; false after a not-found error.
     */
    private boolean hasTrack;

    public TrackManager(final Context context) {
        this.context = context;
    }

    private void showInfo(final CharSequence text, final boolean hasTrack) {
        this.text = text;
        this.hasTrack = hasTrack;
        for (final Listener listener : listeners) {
            listener.showInfo(text, hasTrack);
        }
    }

    @Override
    public void addListener(final Listener listener) {
        listeners.add(listener);
        if (text != null) {
            listener.showInfo(text, hasTrack);
        }
    }

    @Override
    public void removeListener(final Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void requestInfo(final TrackEntry entry) {
        // Cleared first, so that a listener added while loading does not get the previous entry's
        // text.
        text = null;
        for (final Listener listener : listeners) {
            listener.onTrackLoading();
        }
        JNIGlue.getInstance().trackDescription(entry, Locale.getDefault().getLanguage(), this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onTrackDescription(final TrackEntry entry, final String description) {
        // The description is HTML; fromHtml turns it into styled text for the listeners.
        showInfo(Html.fromHtml(description), entry.isLeaf());
    }

    @Override
    public void onErrorNotFound(final TrackEntry entry) {
        showInfo(context.getText(R.string.noTrackDescription), false);
    }

}
