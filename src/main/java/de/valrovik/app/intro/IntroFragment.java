/*
 * Shows one of two intro pages, chosen by the page index given at construction, by inflating the
 * matching layout. If that layout has a switch with id switch1, the fragment keeps it from
 * onViewCreated and saves its checked state to the app's private shared preferences under the
 * keyChild string each time it pauses.
 */
package de.valrovik.app.intro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import de.valrovik.guide.lappwald.hikewn.R;

public class IntroFragment extends Fragment
{
    /**
     * Layouts indexed by pageIndex, so only indexes 0 and 1 have a page.
     */
    final int[] layoutIds = {
        R.layout.fragment_intro_1,
        R.layout.fragment_intro_2,
    };

    private int pageIndex;
    private Switch childSwitch;

    /**
     * Leaves pageIndex at its default 0, so this fragment shows the first page.
     */
    public IntroFragment() {
    }

    public IntroFragment(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        // Matches the two entries of layoutIds; for example pageIndex 2 skips inflation and
        // returns a null view, so the fragment shows nothing.
        if (pageIndex >= 0 && pageIndex <= 1) {
            // Passes false for attachToRoot because the fragment manager adds the returned view to
            // the container itself.
            v = inflater.inflate(layoutIds[pageIndex], container, false);
        }
        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Null when the page has no switch1, so nothing is written for that page.
        if (childSwitch != null) {
            Context context = getActivity();
            context.getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE)
                   .edit()
                   .putBoolean(getString(R.string.keyChild), childSwitch.isChecked())
                   .apply();
        }
    }

    /**
     * @see Fragment#onViewCreated
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Cached here so that onPause can read the switch state after the user changes it.
        childSwitch = view.findViewById(R.id.switch1);
        super.onViewCreated(view, savedInstanceState);
    }
}
