/*
 * Builds the navigation action from track info to the map, with optional "mode" and "entry"
 * arguments. MapFragment reads these to load the chosen track. The Builder is itself the
 * NavDirections, so setters and getArguments share one Bundle.
 */
package generated.app.main;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.R;

/**
 * Directions from the track info to the map ("mode", "entry").
 */
public final class TrackSelectDirections {

    private TrackSelectDirections() {
    }

    @NonNull
    public static Builder actionTrackSelect() {
        return new Builder();
    }

    public static final class Builder implements NavDirections {

        private final Bundle arguments = new Bundle();

        /**
         * Setters write into the bundle and return the builder for chaining. A key never set stays
         * absent, so a reader gets mode 0 and entry null.
         */
        public Builder setMode(final int mode) {
            arguments.putInt("mode", mode);
            return this;
        }

        public Builder setEntry(final TrackEntry entry) {
            arguments.putParcelable("entry", entry);
            return this;
        }

        @Override
        public int getActionId() {
            return R.id.actionTrackSelect;
        }

        @NonNull
        @Override
        public Bundle getArguments() {
            // The live bundle is returned, so setters called after this still change what the
            // caller holds.
            return arguments;
        }
    }

}
