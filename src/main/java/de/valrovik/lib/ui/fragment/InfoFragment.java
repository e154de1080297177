/*
 * Shows either an about text or a POI's content in one ActiveTextView, whose links go to a
 * LinkListener. Without a "poi" argument it formats the app name, version name, build name and
 * native dataset version once. With a POI it hands it to the app's PoiInfoController and shows
 * each content the controller reports through onContentChanged. onDestroyView unregisters the
 * fragment, ending those updates.
 */
package de.valrovik.lib.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.R;
import de.valrovik.lib.app.AppServices;
import de.valrovik.lib.info.Poi;
import de.valrovik.lib.info.PoiInfoController;
import de.valrovik.lib.ui.ActiveTextView;
import de.valrovik.lib.ui.BaseActivity;
import de.valrovik.lib.ui.BusyIndicator;
import de.valrovik.lib.ui.LinkListener;
import de.valrovik.lib.version.BuildVersion;
import de.valrovik.lib.version.VersionInfo;

/**
 * Shows a POI's info (argument "poi", title "titleRes"), or without a POI the app's name, version
 * and dataset version.
 */
public class InfoFragment extends Fragment implements PoiInfoController.PoiInfoListener {

    /**
     * Created once per fragment, so each view the fragment builds reuses it; onViewCreated gives
     * it a fresh busy indicator every time.
     */
    private final LinkListener linkListener = new LinkListener();

    private ActiveTextView infoText;

    /**
     * Stays null on the about path, which is why onDestroyView checks it before removing the
     * listener.
     */
    private PoiInfoController infoController;


    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }


    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        linkListener.setIndicator(new BusyIndicator(getActivity()));
        infoText = view.findViewById(R.id.infoText);
        infoText.setOnLinkListener(linkListener);

        final Bundle args = getArguments();
        // Missing arguments count as a missing POI, so an InfoFragment without arguments shows the
        // about text.
        final Poi poi = (args == null) ? null : args.getParcelable("poi");
        if (poi == null) {
            final VersionInfo version = new VersionInfo();
            final BuildVersion build = version.getBuildVersion();
            // Release builds show the release name and other builds the dev name, as BuildVersion
            // reports.
            infoText.setText(getString(R.string.infoAbout, getString(R.string.app_name),
                    version.getVersionName(), build.isRelease() ? build.getReleaseName() : build.getDevName(),
                    JNIGlue.getInstance().datasetVersion()));
            return;
        }
        // args cannot be null here, because null args give a null poi and return above. A titleRes
        // of 0, also what an absent key reads as, leaves the activity title unchanged.
        if (args.getInt("titleRes") != 0) {
            getActivity().setTitle(args.getInt("titleRes"));
        }
        final AppServices services = ((BaseActivity) getActivity()).getAppServices();
        infoController = services.getInfoController();
        infoController.setPosition(services.getLocationSource().getCurrentPosition());
        // Loaded before listening, so that the previous POI's content is not shown.
        infoController.loadPoi(poi);
        infoController.addListener(this);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The controller comes from the shared app services. Without removal it would keep this
        // fragment registered and deliver content for a view that no longer exists.
        if (infoController != null) {
            infoController.removeListener(this);
        }
    }


    /**
     * A cancelled load changes nothing; the text keeps what it last showed.
     */
    @Override
    public void onLoadCancelled() {
    }


    @Override
    public void onContentChanged(final CharSequence content) {
        infoText.setText(content);
    }

}
