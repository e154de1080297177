/*
 * Hosts the map view and, each time a view is created, runs a one-shot action chosen by the
 * integer "mode" argument. It then sets mode to 0 so the action won't repeat. The arguments bundle
 * is the state shared across views: mode 2 also stores its centre under KEY_JUMP, and each later
 * onViewCreated passes that centre to jumpTo. The MapView is registered with the app services
 * while the view lives. onDestroyView unregisters it only if it is still the registered one.
 */
package de.valrovik.lib.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppServices;
import de.valrovik.lib.app.MainComponent;
import de.valrovik.lib.info.Poi;
import de.valrovik.lib.map.MapView;
import de.valrovik.lib.track.TrackRecorder;
import de.valrovik.lib.ui.BaseActivity;

/**
 * The map screen (home). Acts once on the "mode" of its arguments: 2 centre on the POI, 3 make it
 * the home position, 4 load a track, 5 play the intent's audio.
 */
public class MapFragment extends Fragment {

    /**
     * Where mode 2 centred the map; kept in the arguments so the centre survives a new view.
     */
    private static final String KEY_JUMP = "jump";

    /**
     * Set in onViewCreated; onDestroyView dereferences it, so it expects a view to have been
     * created.
     */
    private AppServices services;

    /**
     * Built in code, not inflated; null from onDestroyView until the next onCreateView.
     */
    private MapView mapView;

    /**
     * Loads the "entry" track, else the track nearest to the "tourList" position.
     */
    private void loadTrack(final Bundle args) {
        final TrackRecorder recorder = services.getTrackRecorder();
        final TrackEntry entry = args.getParcelable("entry");
        final DirectedCoord tourList = args.getParcelable("tourList");
        // An explicit "entry" wins over the "tourList" position. With neither argument, no track
        // is loaded.
        if (entry != null) {
            recorder.loadTrack(entry);
        } else if (tourList != null) {
            // The callback loads only the first track it receives and does nothing when the array
            // is empty.
            JNIGlue.getInstance().findTracksNearBy(1, tourList, 5000, tracks -> {
                if (tracks.length > 0) {
                    recorder.loadTrack(tracks[0]);
                }
            });
        }
    }

    private void act(final Bundle args) {
        final Poi poi = args.getParcelable("poi");
        switch (args.getInt("mode")) {
            case 2:
                // Modes 2 and 3 dereference poi, so they need a "poi" argument; the other modes
                // run without one.
                JNIGlue.getInstance().setPlotJumpPosition(poi.getPos());
                args.putParcelable(KEY_JUMP, poi.getPos());
                break;
            case 3:
                services.getSettings().setHomePosition(poi.getPos());
                services.getSettings().save();
                break;
            case 4:
                loadTrack(args);
                break;
            case 5:
                final Intent intent = args.getParcelable("intent");
                services.getVolumeController().play(intent.getDataString(), null);
                break;
            // Any other mode returns before the reset and leaves the arguments untouched. That
            // includes 0, which is left after an action ran.
            default:
                return;
        }
        // Resetting makes each action run once per bundle. A later onViewCreated with the same
        // bundle skips it but still jumps to the stored KEY_JUMP centre.
        args.putInt("mode", 0);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        mapView = new MapView(requireContext());
        return mapView;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        services = ((BaseActivity) requireActivity()).getAppServices();
        ((MainComponent) services).setMapView(mapView);
        final Bundle args = getArguments();
        if (args != null) {
            act(args);
            // If mode 2 never ran on this bundle, KEY_JUMP is absent and jumpTo receives null.
            mapView.jumpTo((Coord) args.getParcelable(KEY_JUMP));
        }
    }

    @Override
    public void onDestroyView() {
        // the next map screen's view may be set already
        if (services.getMapView() == mapView) {
            ((MainComponent) services).setMapView(null);
        }
        // Cleared so that the fragment, which can outlive its view, holds no reference to it.
        mapView = null;
        super.onDestroyView();
    }

}
