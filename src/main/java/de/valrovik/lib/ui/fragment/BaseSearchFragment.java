/*
 * Base screen for searches that run on the shared search engine from AppServices. onViewCreated
 * links the query field, search button, progress bar and result list child fragment to that
 * engine. Each query edit or search request calls the subclass's startSearch. When it reports a
 * search under way, the progress bar shows until the engine calls onSearchFinished, which toasts
 * the hit count, sorts the results and displays them. Subclasses read their settings from default
 * SharedPreferences in onStart and write them in onPause. The engine listener is registered in
 * onResume and removed in onPause.
 */
package de.valrovik.lib.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.QueryHelper;
import de.valrovik.lib.R;
import de.valrovik.lib.app.AppServices;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.search.SearchState;
import de.valrovik.lib.ui.BaseActivity;
import de.valrovik.lib.ui.SearchableFragment;

public abstract class BaseSearchFragment extends Fragment
    implements QueryHelper.Listener, AdapterView.OnItemSelectedListener,
    AdapterView.OnItemClickListener, SearchState.Listener, SearchableFragment {

  /**
   * Static, so it outlives a single fragment instance. Reopening the same subclass keeps the
   * engine's earlier results, while a different subclass resets them.
   */
  private static String lastFragmentName;
  protected AppServices mainComponent;
  private EditText searchText;
  private ProgressBar progressBar;
  private QueryHelper queryHelper;
  private SearchState searchEngine;
  /**
   * Read once from the location source in onViewCreated and not refreshed afterwards.
   */
  private DirectedCoord origin;
  private SearchResultFragment resultsFragment;

  protected String getQueryText() {
    return queryHelper.getQuery();
  }

  protected DirectedCoord getOrigin() {
    return origin;
  }

  /**
   * Returns the origin unless a subclass overrides it to search around another point.
   */
  protected DirectedCoord getSearchCenter() {
    return getOrigin();
  }

  @Override
  public void onSearchRequested() {
    // A search request takes the same path as a query edit, through updateProgressVisibility and
    // startSearch.
    onQueryUpdated(queryHelper);
  }

  protected abstract boolean startSearch();

  /**
   * @param viewId (R.id.*)
   */
  protected void hideViewById(final int viewId) {
    // A missing id is ignored.
    View view = getView().findViewById(viewId);

    if (view != null) {
      view.setVisibility(View.GONE);
    }
  }

  /**
   * @param viewId (R.id.*)
   */
  protected void removeViewById(final int viewId) {
    // Unlike hideViewById, this detaches the view from its parent. Nothing happens when the id
    // isn't found or the parent is not a ViewGroup.
    View view = getView().findViewById(viewId);
    if (view != null) {
      if (view.getParent() instanceof ViewGroup) {
        ((ViewGroup) view.getParent()).removeView(view);
      }
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_find, container, false);
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                          final long id) {
  }

  @Override
  public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                             final long id) {

  }

  @Override
  public void onNothingSelected(final AdapterView<?> parent) {

  }

  @Override
  public void onResume() {

    super.onResume();
    // Progress is restored here because onPause hides the bar even when a search is still running.
    searchEngine.addListener(this);

    if (searchEngine.isRunning()) {
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  protected abstract void restoreSettings(SharedPreferences preferences);

  protected abstract boolean saveSettings(SharedPreferences.Editor editor);

  protected void setQueryText(final String text) {
    queryHelper.setQuery(text);
  }

  protected void setRowLayout(final int layoutId) {

    if (resultsFragment != null) {
      resultsFragment.setLayoutRes(layoutId);
    }
  }

  protected void setTitleRes(final int titleResourceId) {

    if (resultsFragment != null) {
      resultsFragment.setTitleRes(titleResourceId);
    }
  }

  protected void showResults(final SearchResult[] searchResults) {
    // The child fragment is looked up on every call and only receives the origin; it was given the
    // search engine in onViewCreated.
    SearchResultFragment sr =
        (SearchResultFragment) getChildFragmentManager()
            .findFragmentById(R.id.resultListFragment);
    sr.showResults(getOrigin());
  }

  /**
   * SearchState.Listener: meldet die Anzahl der Treffer und zeigt sie sortiert an.
   */
  @Override
  public void onSearchFinished() {

    progressBar.setVisibility(View.GONE);
    final SearchResult[] searchResults = searchEngine.getResults();

    // With no results, the "none" toast is shown and an empty result replaces the rows shown.
    if (searchResults == null || searchResults.length == 0) {
      final Toast toast = Toast.makeText(getActivity(), R.string.findResultNone, Toast.LENGTH_SHORT);
      toast.show();
      if (searchResults != null) {
        showResults(searchResults);
      }
      return;
    }

    // For example, 1 hit shows the singular text, while 7 hits show the plural text formatted with
    // 7.
    final Toast toast = searchResults.length == 1 ?
        Toast.makeText(getActivity(), R.string.findResultOne, Toast.LENGTH_SHORT)
        :
        Toast.makeText(getActivity(), getString(R.string.findResultMany,
        searchResults.length), Toast.LENGTH_SHORT);
    toast.show();

    // The subclass sorts the engine's array in place before it is displayed.
    sortResults(searchResults);
    showResults(searchResults);
  }

  @Override
  public void onPause() {

    super.onPause();
    // After removal a search that finishes during the pause doesn't touch this fragment; onResume
    // shows progress again if the search is still running.
    searchEngine.removeListener(this);
    progressBar.setVisibility(View.GONE);

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
    SharedPreferences.Editor editor = settings.edit();

    // When saveSettings returns false, nothing is written to preferences.
    if (saveSettings(editor)) {
      editor.apply();
    }
    // The engine is closed only when the activity is finishing. On an ordinary pause it stays
    // open, so onStart can show its results again.
    if (getActivity().isFinishing()) {
      searchEngine.close();
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {

    return super.onOptionsItemSelected(item);

  }

  @Override
  public void onQueryUpdated(final QueryHelper queryHelper) {
    updateProgressVisibility();
  }

  @Override
  public void onStart() {

    super.onStart();
    // Settings are restored before results are shown, and results the engine still holds from an
    // earlier run are displayed without a new search.
    restoreSettings(PreferenceManager.getDefaultSharedPreferences(getActivity()));
    final SearchResult[] searchResults = searchEngine.getResults();
    if (searchResults != null) {
      showResults(searchResults);
    }
  }

  /**
   * Sortiert die Ergebnisse vor der Anzeige.
   */
  protected abstract void sortResults(final SearchResult[] searchResults);

  @Override
  public void onStop() {

    final InputMethodManager keyboard =
        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is closed through the search field's window token before the fragment stops.
    keyboard.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

    super.onStop();
  }

  @Override
  public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The host activity must be a BaseActivity or this cast fails.
    mainComponent = ((BaseActivity) getActivity()).getAppServices();
    searchEngine = mainComponent.getSearchEngine();
    String fragmentName = this.getClass().getName();
    // Wechselt die Fragment-Klasse, wird die Suche zurückgesetzt.
    if (lastFragmentName != fragmentName) {
      searchEngine.reset();
      lastFragmentName = fragmentName;
    }

    origin = mainComponent.getLocationSource().getCurrentPosition();
    progressBar = view.findViewById(R.id.progress);
    progressBar.setVisibility(View.GONE);
    View searchButton = view.findViewById(R.id.search);
    searchText = view.findViewById(R.id.searchString);
    // QueryHelper ties the button and text field together and reports edits to onQueryUpdated.
    queryHelper = new QueryHelper(this, searchButton, searchText);

    resultsFragment =
        (SearchResultFragment) getChildFragmentManager().findFragmentById(R.id.resultListFragment);
    // The result list receives the same engine that this fragment listens to.
    resultsFragment.setSearchState(searchEngine);
  }

  private void updateProgressVisibility() {
    // True means a search is under way and the engine will call onSearchFinished later. False
    // handles the engine's current results at once, for example the "none" toast when there are
    // none.
    if (startSearch()) {
      progressBar.setVisibility(View.VISIBLE);
    } else {
      onSearchFinished();
    }
  }
}
