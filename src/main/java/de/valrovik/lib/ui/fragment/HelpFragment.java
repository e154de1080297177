/*
 * Builds the help screen's text from string resources, picked by three flags that onCreate hands
 * to the app handler's inject call, and shows it in one TextView. onCreate runs before
 * onViewCreated, so the flags are settled by the time the text is assembled.
 */
package de.valrovik.lib.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.valrovik.lib.R;
import de.valrovik.lib.app.ComponentRegistry;

/**
 * Shows the help sections that the app's configuration selects.
 */
public class HelpFragment extends Fragment {

    /** The app plays audio only: it has no map or tracks. */
    boolean audioOnly;

    /** The app collects stamps. */
    boolean tourGuide;

    /** The app lists tourist information. */
    boolean touristInfo;


    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flags that this call leaves unset stay false, which yields the map help with no stamps
        // or tourist-info section.
        ComponentRegistry.getAppHandler().inject(this);
    }


    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }


    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final StringBuilder text = new StringBuilder(getString(R.string.helpGeneral));
        // Either the audio or the map section always follows the general text. For example, with
        // audioOnly false, tourGuide true and touristInfo false the text is general, map, stamps,
        // each separated by a blank line.
        text.append("\n\n").append(getString(audioOnly ? R.string.helpAudio : R.string.helpMap));
        if (tourGuide) {
            text.append("\n\n").append(getString(R.string.helpStamps));
        }
        if (touristInfo) {
            text.append("\n\n").append(getString(R.string.helpTouristInfo));
        }
        ((TextView) view.findViewById(R.id.helpText)).setText(text);
    }

}
