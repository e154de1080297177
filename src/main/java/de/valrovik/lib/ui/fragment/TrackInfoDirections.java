/*
 * Builds the navigation action that opens track info for one TrackEntry, packing its arguments in
 * the form TrackInfoArgs reads them.
 */
package de.valrovik.lib.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.R;

/**
 * Directions from the track browser to the track info.
 */
public final class TrackInfoDirections {

    private TrackInfoDirections() {
    }

    @NonNull
    public static NavDirections actionTrackInfo(final TrackEntry entry) {
        final Bundle arguments = new Bundle();
        arguments.putParcelable("entry", entry);
        // This route always sets selectable to true, the same value TrackInfoArgs uses when the
        // key is absent.
        arguments.putBoolean("selectable", true);
        return new NavDirections() {
            @Override
            public int getActionId() {
                return R.id.actionTrackInfo;
            }

            @NonNull
            @Override
            public Bundle getArguments() {
                // The same Bundle object is returned on every call, so changes a caller makes to
                // it persist.
                return arguments;
            }
        };
    }

}
