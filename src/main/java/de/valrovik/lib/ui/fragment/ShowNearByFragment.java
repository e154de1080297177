/*
 * Runs a one-off nearby search around a coordinate and radius taken from the navigation arguments,
 * with the radius and search boxes hidden. onViewCreated reads the arguments and queues a search
 * only when there is no saved state. onStart then calls onQueryUpdated, and startSearch starts
 * searchNearBy only while that search is still queued and the engine is idle. onSearchFinished
 * clears the queued flag, and results are sorted by distance from the same argument coordinate.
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
import de.valrovik.lib.search.SearchState;

import java.util.Arrays;

public class ShowNearByFragment extends BaseSearchFragment {

    private DirectedCoord coord;
    private int radius;
    private SearchState searchState;
    private boolean pendingSearch;

    @Override
    protected DirectedCoord getSearchCenter() {
        return coord;
    }

    @Override
    public void onSearchFinished() {
        super.onSearchFinished();
        // Clearing the flag keeps a later onStart, for example after returning from another
        // screen, from starting the same search again.
        pendingSearch = false;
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
        if (pendingSearch) {
            onQueryUpdated(null);
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideViewById(R.id.radiusBox);
        hideViewById(R.id.searchBox);
        SearchArgs args = SearchArgs.fromBundle(getArguments());
        coord = args.getCoord();
        radius = args.getRadius();
        searchState = mainComponent.getSearchEngine();
        // A fresh view queues a search; a view restored from saved state does not.
        pendingSearch = savedInstanceState == null;
    }

    @Override
    protected boolean startSearch() {
        // Both conditions are needed: a search already running in the shared engine is not started
        // twice, and the returned value reports whether a new search was actually started.
        boolean doSearch =
            pendingSearch && !searchState.isRunning();
        if (doSearch)
            searchState.searchNearBy(coord, radius);
        return doSearch;
    }

    @Override
    protected void restoreSettings(SharedPreferences defaultSettings) {
        // No "nearby specific" settings to be read from shared preferences.
    }

    @Override
    protected boolean saveSettings(SharedPreferences.Editor settings) {
        // No "nearby specific" settings to write into shared preferences.
        return false;
    }

    @Override
    protected void sortResults(SearchResult[] results) {
        // Sorts in place by distance from the argument coordinate, not from the user's current
        // position.
        Arrays.sort(results, new SearchResult.DistanceComparator(coord));
    }
}
