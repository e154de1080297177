/*
 * Reads the track info screen's "entry" and "selectable" values out of a navigation arguments
 * Bundle into an immutable holder.
 */
package de.valrovik.lib.ui.fragment;

import android.os.Bundle;

import de.valrovik.domain.entity.track.TrackEntry;

/**
 * The track info destination's arguments: "entry" and "selectable" (default true).
 */
public class TrackInfoArgs {

    private final TrackEntry entry;

    private final boolean selectable;

    private TrackInfoArgs(final TrackEntry entry, final boolean selectable) {
        this.entry = entry;
        this.selectable = selectable;
    }

    public static TrackInfoArgs fromBundle(final Bundle bundle) {
        bundle.setClassLoader(TrackInfoArgs.class.getClassLoader());
        // An absent "selectable" gives true: a bundle holding only "entry" yields selectable true,
        // while an explicit false is kept. The class loader is set so the TrackEntry can be
        // unmarshalled.
        return new TrackInfoArgs(bundle.getParcelable("entry"), bundle.getBoolean("selectable", true));
    }

    public TrackEntry getEntry() {
        return entry;
    }

    public boolean isSelectable() {
        return selectable;
    }

}
