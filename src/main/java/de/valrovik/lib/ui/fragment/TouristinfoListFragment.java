/*
 * Lists tourist info points around the user's current position, using the photo row layout and the
 * tourist info title, with the radius and search boxes removed. onStart calls onQueryUpdated only
 * when the shared search engine has no results yet. startSearch then searches by the tourist_info
 * property around the current position. onSearchFinished hides the progress view, sorts the
 * results by distance and shows them.
 */
package de.valrovik.lib.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.R;
import de.valrovik.lib.search.SearchResult;

import java.util.Arrays;

public class TouristinfoListFragment extends BaseSearchFragment {

    private View progressView;

    @Override
    protected DirectedCoord getSearchCenter() {
        // Read again on each call, so sortResults can measure from a newer position than the one
        // the search was started with.
        return mainComponent.getLocationSource().getCurrentPosition();
    }

    @Override
    public void onSearchFinished() {
        // Needs progressView from onViewCreated; it is hidden even when the early return below
        // leaves the list empty.
        progressView.setVisibility(View.GONE);
        SearchResult[] searchResult = mainComponent.getSearchEngine().getResults();
        // A null or empty result leaves the list as it was.
        if (searchResult == null || searchResult.length == 0)
            return;
        sortResults(searchResult);
        showResults(searchResult);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only null means no search has run; an empty array from an earlier search does not
        // trigger a new one.
        if (mainComponent.getSearchEngine().getResults() == null)
            onQueryUpdated(null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.progress);
        setRowLayout(R.layout.row_search_result_photo);
        setTitleRes(R.string.navTouristInfo);
        removeViewById(R.id.radiusBox);
        removeViewById(R.id.searchBox);
    }

    @Override
    protected boolean startSearch() {
        return mainComponent.getSearchEngine().searchByProperty(getSearchCenter(), "tourist_info");
    }

    @Override
    protected void restoreSettings(SharedPreferences defaultSettings) {
        // No tourinfo specific settings to read from shared preferences.
    }

    @Override
    protected boolean saveSettings(SharedPreferences.Editor settings) {
        // No tourinfo specific settings to write into shared preferences.
        return true;
    }

    @Override
    protected void sortResults(SearchResult[] results) {
        // Sorts in place by distance from the current position at the time of sorting.
        Arrays.sort(results, new SearchResult.DistanceComparator(getSearchCenter()));
    }
}
