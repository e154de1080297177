/*
 * Robolectric tests for the search screens (tourist info, info points and nearby search) and for
 * acting on their results. Each test sets a GPS location on a fresh device with sample data before
 * building NavActivity, then opens screens through the drawer menu or the nav controller. A search
 * counts as finished when a new toast appears or the shared search engine stops running. List rows
 * are rendered straight from the adapter to read names, distances and icons. Tapping a row either
 * navigates directly or opens a dialog whose chosen option navigates; the arguments at the
 * resulting destination are checked. The search radius lives in default shared preferences under
 * "searchRadius".
 */
package de.valrovik.lib.ui.fragment;

import static de.valrovik.TestSupport.app;
import static de.valrovik.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static java.util.stream.Collectors.toList;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import de.valrovik.TestSupport;
import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.MainNavDirections;
import de.valrovik.lib.R;
import de.valrovik.lib.app.ComponentRegistry;
import de.valrovik.lib.info.Poi;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.search.SearchState;
import de.valrovik.lib.ui.activity.NavActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The search screens and acting on their results. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private ActivityController<NavActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.startDevice();
        TestSupport.installSample();
    }

    private void start(final double lat, final double lon) {
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The location is simulated before the activity is built, so the first search on any
        // screen already sees it.
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        controller = Robolectric.buildActivity(NavActivity.class).setup();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private NavActivity act() {
        return controller.get();
    }

    private NavController nav() {
        return Navigation.findNavController(act(), R.id.nav_host_fragment);
    }

    private SearchState engine() {
        return ComponentRegistry.getAppServices().getSearchEngine();
    }

    /** Runs the action and returns the toast of the search it ends with. */
    private String search(final Runnable action) {
        // The toast count is taken before the action, so only a toast raised by this action ends
        // the wait and supplies the returned text.
        final int shown = ShadowToast.shownToastCount();
        action.run();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private void open(final int id) {
        // Calls the activity's menu listener with the drawer's own item, as a tap on that entry
        // would.
        act().onNavigationItemSelected(
                ((NavigationView) act().findViewById(R.id.nav_view)).getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Spinner spinner() {
        return act().findViewById(R.id.radiusList);
    }

    private ListView list() {
        return act().findViewById(R.id.resultList);
    }

    private View row(final int i, final View convert) {
        // Renders row i through the adapter; passing an earlier row as convert checks that a
        // recycled view is fully rebound.
        return list().getAdapter().getView(i, convert, list());
    }

    private static String text(final View row, final int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> names() {
        final List<String> names = new ArrayList<>();
        // The null checks let names() return an empty list while no result screen or adapter
        // exists, so waitFor predicates can poll it at any time.
        for (int i = 0; list() != null && list().getAdapter() != null && i < list().getAdapter().getCount(); i++) {
            names.add(text(row(i, null), R.id.resultName));
        }
        return names;
    }

    /** Taps the named result and, given an option, chooses it; returns the dialog's options. */
    private List<String> tap(final String name, final String option) {
        // Waits for both an idle engine and the name, so the index found next cannot shift because
        // a search is still running.
        waitFor(() -> !engine().isRunning() && names().contains(name));
        final int i = names().indexOf(name);
        list().performItemClick(row(i, null), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        // The row tap is expected to open a dialog; its items, as strings, are returned whether or
        // not one is chosen.
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final List<String> options = Arrays.stream(shadowOf(dialog).getItems()).map(Object::toString).collect(toList());
        if (option != null) {
            shadowOf(dialog).clickOnItem(options.indexOf(option));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return options;
    }

    private Bundle args(final int destination) {
        // Checking the destination first makes a wrong navigation fail here rather than as a
        // missing or mistyped argument.
        assertEquals(destination, nav().getCurrentDestination().getId());
        return nav().getCurrentBackStackEntry().getArguments();
    }

    @Test
    public void touristInfoListsNearestFirstInPhotoRowsAndReusesResults() {
        start(52.25, 10.95);
        open(R.id.fragment_touristinfo);
        waitFor(() -> !names().isEmpty());
        // Names are expected nearest first from the user at 52.25, 10.95, and the row layout
        // includes a photo view.
        assertEquals(Arrays.asList("Tourist-Info am Markt", "Wanderinfo Bahnhof", "Info-Pavillon Waldbad"), names());
        assertNotNull(row(0, null).findViewById(R.id.resultPhoto));
        final SearchResult[] results = engine().getResults();
        open(R.id.fragment_map);
        open(R.id.fragment_touristinfo);
        // Coming back to the screen must reuse the same results array without starting a new
        // search.
        assertSame(results, engine().getResults());
        assertFalse(engine().isRunning());
        assertEquals(3, names().size());
    }

    @Test
    public void infoPointsSearchTheRestoredRadiusAroundTheUser() {
        // The stored radius 4 is not a spinner step; the info points screen shows it as 5, just as
        // 100 is shown as 50 in a later test.
        prefs().edit().putInt("searchRadius", 4).commit();
        JNIGlue.getInstance().markRecordedTag("P-MT03");
        start(52.25, 10.95);
        assertEquals("12 places found", search(() -> open(R.id.fragment_infopoints)));
        assertEquals(5, spinner().getSelectedItem());
        assertEquals(Arrays.asList("Tourist-Info am Markt", "Marktbrunnen", "Heimatmuseum", "Stempelstelle Mühlenteich"),
                names().subList(0, 4));
        // Row 3 is drawn into row 0's view, so the stamp icon must be reset from the coloured to
        // the plain drawable or back.
        final ImageView stamp = row(3, row(0, null)).findViewById(R.id.stampStatus);
        assertEquals(View.VISIBLE, stamp.getVisibility());
        assertEquals(R.drawable.elmi_colored_circled, shadowOf(stamp.getDrawable()).getCreatedFromResId());
        final ImageView plain = row(5, null).findViewById(R.id.stampStatus);
        assertEquals(R.drawable.elmi_plain_circled, shadowOf(plain.getDrawable()).getCreatedFromResId());

        // Choosing spinner position 0 reruns the search with the smaller radius; the search
        // button, the keyboard search action and the activity's search request must each give the
        // same count again.
        assertEquals("8 places found", search(() -> spinner().setSelection(0)));
        assertEquals("8 places found", search(() -> act().findViewById(R.id.search).performClick()));
        assertEquals("8 places found", search(() ->
                ((EditText) act().findViewById(R.id.searchString)).onEditorAction(EditorInfo.IME_ACTION_SEARCH)));
        assertEquals("8 places found", search(act()::onSearchRequested));
        // The radius is written to the preferences on pause; after position 0 was chosen, the
        // stored value is 1.
        controller.pause();
        assertEquals(1, prefs().getInt("searchRadius", -1));
    }

    @Test
    public void nearbySearchListsAroundTheCoordinateOncePerFreshScreen() {
        start(52.25, 10.95);
        // Nearby search lists around the given coordinate rather than the user; row distances are
        // shown with one decimal in km.
        assertEquals("9 places found", search(() -> nav().navigate(MainNavDirections.searchAction(new DirectedCoord(52.26, 10.97, Double.NaN)))));
        assertEquals(Arrays.asList("Aussichtsturm Hoher Stein", "Stempelstelle Eichenhain", "Info-Pavillon Waldbad"), names().subList(0, 3));
        assertEquals("1.8 km", text(row(0, null), R.id.resultDist));
        final SearchResult[] results = engine().getResults();
        // Recreation must keep the same results array and start no search, so each fresh screen
        // searches only once.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(results, engine().getResults());
        assertFalse(engine().isRunning());
        assertEquals(9, names().size());
    }

    @Test
    public void resultsPlayAudioOrOfferOptions() {
        start(52.25, 10.95);
        open(R.id.fragment_touristinfo);
        // Tourist info results offer two options; "Show info" opens a nearby search at the
        // result's position (latitude 52.256), which then finds 11 places with the tapped one
        // first.
        assertEquals(Arrays.asList("Show info", "Load"), tap("Info-Pavillon Waldbad", "Show info"));
        assertEquals(52.256, ((Coord) args(R.id.fragment_search).getParcelable("coord")).getLatitude(), 1e-9);
        waitFor(() -> !engine().isRunning() && names().size() == 11);
        assertEquals("Info-Pavillon Waldbad", names().get(0));
        // A stamp place's row shows its icon, direction arrow and info text.
        final View row = row(names().indexOf("Stempelstelle Eichenhain"), null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.resultIcon).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.resultDir).getVisibility());
        assertEquals("Stempelkasten unter der dicksten Eiche.", text(row, R.id.resultInfo));

        // Registered so a player for this URL could prepare if the map screen starts playback.
        final String audio = "https://host.example/audio/fountain.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final int i = names().indexOf("Marktbrunnen");
        // A result with audio opens no dialog; the tap goes straight to the map in mode 5 with a
        // PLAY_AUDIO intent whose data is the audio URL.
        list().performItemClick(row(i, null), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, args(R.id.fragment_map).getInt("mode"));
        final Intent play = args(R.id.fragment_map).getParcelable("intent");
        assertEquals("de.valrovik.ui.PLAY_AUDIO", play.getAction());
        assertEquals(audio, play.getDataString());

        // Returns from the map to the result list before the next tap.
        nav().popBackStack();
        tap("Heimatmuseum", "Show info");
        // "Show info" on a POI opens POI info with that POI (id 110) and the find-places title.
        assertEquals(110, ((Poi) args(R.id.fragment_poiinfo).getParcelable("poi")).getId());
        assertEquals(R.string.title_findPlaces, args(R.id.fragment_poiinfo).getInt("titleRes"));
    }

    @Test
    public void optionsFollowTheResultType() {
        start(52.25, 10.95);
        open(R.id.fragment_infopoints);
        // POI results offer three options; "Show in map" and "Set as home position" open the map
        // in modes 2 and 3 with the POI.
        assertEquals(Arrays.asList("Show info", "Show in map", "Set as home position"), tap("Heimatmuseum", "Show in map"));
        assertEquals(2, args(R.id.fragment_map).getInt("mode"));
        assertEquals(110, ((Poi) args(R.id.fragment_map).getParcelable("poi")).getId());
        nav().popBackStack();
        tap("Heimatmuseum", "Set as home position");
        assertEquals(3, args(R.id.fragment_map).getInt("mode"));
        nav().popBackStack();
        // "Load" on a tourist info result opens the map in mode 4 with the result's position as
        // the tour-list coordinate.
        assertEquals(Arrays.asList("Show info", "Load"), tap("Tourist-Info am Markt", "Load"));
        assertEquals(4, args(R.id.fragment_map).getInt("mode"));
        assertEquals(52.2502, ((Coord) args(R.id.fragment_map).getParcelable("tourList")).getLatitude(), 1e-9);
        nav().popBackStack();
        tap("Tourist-Info am Markt", "Show info");
        assertEquals(52.2502, ((Coord) args(R.id.fragment_search).getParcelable("coord")).getLatitude(), 1e-9);
        // The search screen is the nav host's primary navigation fragment. When it is opened for a
        // fixed coordinate through "Show info", both the radius box and the search box are hidden.
        final View screen = act().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment().getView();
        assertEquals(View.GONE, screen.findViewById(R.id.radiusBox).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.searchBox).getVisibility());
    }

    @Test
    public void radiusIsRestoredToAStepAndTheCountToasted() {
        // At this location the default radius finds nothing, and the spinner starts at item 1.
        start(52.23, 10.92);
        assertEquals("Nothing found", search(() -> open(R.id.fragment_infopoints)));
        assertEquals(1, spinner().getSelectedItem());
        open(R.id.fragment_map);
        // Written while the map is shown, so reopening info points reads 100, which is shown as
        // step 50.
        prefs().edit().putInt("searchRadius", 100).commit();
        assertEquals("12 places found", search(() -> open(R.id.fragment_infopoints)));
        assertEquals(50, spinner().getSelectedItem());
        // Position 1 finds one place, and a count of one is toasted in words.
        assertEquals("One place found", search(() -> spinner().setSelection(1)));
    }

    @Test
    public void aRadiusWithNoResultEmptiesTheList() {
        prefs().edit().putInt("searchRadius", 2).commit();
        start(52.23, 10.92);
        assertEquals("One place found", search(() -> open(R.id.fragment_infopoints)));
        // A radius with no result must clear the list rather than leave the earlier rows in place.
        assertEquals("Nothing found", search(() -> spinner().setSelection(0)));
        assertEquals(0, names().size());
    }

    @Test
    public void infoPointsOpenedFromTheNearbySearchSearchWithTheirRadius() {
        // Info points opened after a nearby search still use the stored radius (4, shown as 5),
        // not the nearby search's settings.
        prefs().edit().putInt("searchRadius", 4).commit();
        start(52.25, 10.95);
        search(() -> nav().navigate(MainNavDirections.searchAction(new DirectedCoord(52.26, 10.97, Double.NaN))));
        assertEquals("12 places found", search(() -> open(R.id.fragment_infopoints)));
        assertEquals(5, spinner().getSelectedItem());
    }

    @Test
    public void resultsSortByDistanceFromTheCentre() {
        // North is 0.005° of latitude away and east 0.007° of longitude away from the first
        // centre.
        final SearchResult north = new SearchResult(52.255, 10.95, "north", 1, 1, 1, 1, false);
        final SearchResult east = new SearchResult(52.25, 10.957, "east", 2, 1, 2, 1, false);
        final SearchResult[] found = {north, east};
        Arrays.sort(found, new SearchResult.DistanceComparator(new Coord(52.25, 10.95)));
        // East must sort first although its degree offset is larger: at latitude 52.25° one degree
        // of longitude is about cos 52.25° ≈ 0.612 of a degree of latitude, so 0.007 × 0.612 ≈
        // 0.0043 < 0.005.
        assertSame(east, found[0]);
        Arrays.sort(found, new SearchResult.DistanceComparator(new Coord(52.256, 10.951)));
        // From 52.256, 10.951, north is 0.001° off in each axis and east 0.006°, so north comes
        // first.
        assertSame(north, found[0]);
    }
}
