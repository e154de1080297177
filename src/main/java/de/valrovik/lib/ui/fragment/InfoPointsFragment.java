package de.valrovik.lib.ui.fragment;

import android.view.View;
import android.widget.AdapterView;

import de.valrovik.lib.R;

/**
 * Lists the POIs within the chosen radius of the user, nearest first. It searches on start, when a
 * radius is chosen, and on the search button or key.
 */
public class InfoPointsFragment extends RadiusSearchFragment {

    @Override
    public void onStart() {
        super.onStart();
        // The spinner reports the restored radius later, on layout; then onItemSelected searches.
        if (getRadiusMeters() > 0) {
            onQueryUpdated(null);
        }
    }


    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                               final long id) {
        super.onItemSelected(parent, view, position, id);
        if (parent.getId() == R.id.radiusList) {
            onQueryUpdated(null);
        }
    }


    @Override
    protected boolean startSearch() {
        return mainComponent.getSearchEngine().searchNearBy(getSearchCenter(), getRadiusMeters());
    }

}
