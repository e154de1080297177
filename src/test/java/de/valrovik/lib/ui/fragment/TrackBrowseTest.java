/*
 * Robolectric tests for the track browser screen of the navigation activity. Each test prepares a
 * test device with sample data, opens the browser from the navigation drawer, and then reads list
 * rows, clicks entries and presses the load button. The main looper is flushed after every action
 * so that posted work has run before the assertions. Results are checked through the adapter's
 * rows, the nav controller's current destination, and the track recorder held by the app services
 * registry.
 */
package de.valrovik.lib.ui.fragment;

import static de.valrovik.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import de.valrovik.TestSupport;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.BrowseTracks;
import de.valrovik.lib.R;
import de.valrovik.lib.app.ComponentRegistry;
import de.valrovik.lib.info.LinkSpan;
import de.valrovik.lib.track.TrackBrowser;
import de.valrovik.lib.track.TrackRecorder;
import de.valrovik.lib.ui.activity.NavActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackBrowseTest {

    /**
     * The two folder names expected at the browser root, in display order; tests compare against
     * this list again after navigating back up.
     */
    private static final List<String> ROOT = Arrays.asList("Rund um den Ort", "Waldtouren");

    private NavActivity activity;

    @Before
    public void setUp() throws Exception {
        // The device and the sample tracks are prepared before the activity is built, so the
        // screen opened next lists the sample.
        TestSupport.startDevice();
        TestSupport.installSample();
        activity = Robolectric.buildActivity(NavActivity.class).setup().get();
        // Opens the browse destination through the drawer menu item, as a user would; idle() then
        // lets the queued navigation and list work finish.
        activity.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(R.id.fragment_trackbrowse, 0);
        idle();
    }

    /**
     * Robolectric leaves main-looper tasks pending until this runs, so every action helper calls
     * it before anything is asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NavController nav() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    private static TrackRecorder recorder() {
        return ComponentRegistry.getAppServices().getTrackRecorder();
    }

    /**
     * Builds the row at a position from the adapter with no recycled view, or returns null past
     * the last position; rows() relies on that null to stop.
     */
    private View row(final int position) {
        final ListView list = activity.findViewById(R.id.tracks_list);
        return position < list.getCount() ? list.getAdapter().getView(position, null, list) : null;
    }

    /**
     * Collects each row's shown name, using the size of the list so far as the next position to
     * read. A row displays either pathName or, when that is hidden, pathNameCentered, so the text
     * is taken from whichever one is visible.
     */
    private List<String> rows() {
        final List<String> names = new ArrayList<>();
        for (View row; (row = row(names.size())) != null; ) {
            final TextView name = row.<TextView>findViewById(R.id.pathName);
            names.add((name.getVisibility() == View.VISIBLE ? name : row.<TextView>findViewById(R.id.pathNameCentered)).getText().toString());
        }
        return names;
    }

    private void click(final int position) {
        // No row view is passed; the position doubles as the item id.
        activity.<ListView>findViewById(R.id.tracks_list).performItemClick(null, position, position);
        idle();
    }

    private void load() {
        activity.findViewById(R.id.load).performClick();
        idle();
    }

    @Test
    public void browsesFoldersAndTracks() {
        assertEquals(ROOT, rows());
        click(0);
        assertEquals(Arrays.asList("Up", "Kapellenrunde", "Mühlenweg"), rows());
        final View chapel = row(1), mill = row(2);
        assertEquals("Length: 2.5 km", chapel.<TextView>findViewById(R.id.length).getText().toString());
        assertEquals("Height gain: 85 m", chapel.<TextView>findViewById(R.id.altGain).getText().toString());
        assertEquals(View.GONE, chapel.findViewById(R.id.photo).getVisibility());
        assertEquals(R.drawable.ic_file, shadowOf(((ImageView) chapel.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, mill.findViewById(R.id.photo).getVisibility());
        assertTrue(((ImageView) mill.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
        final ListView list = activity.findViewById(R.id.tracks_list);
        // Binding position 1 into the view built for the Up row must still leave the icon visible,
        // so a recycled row gets its icon visibility set again.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, row(0), list).findViewById(R.id.icon).getVisibility());

        // Inside a folder, row 0 is "Up" and returns to the root.
        click(0);
        assertEquals(ROOT, rows());
        click(1);
        assertEquals(Arrays.asList("Up", "Eichenhain-Pfad", "Fuchsbau-Tour"), rows());
        // The toolbar home item also goes up one level.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(ROOT, rows());
    }

    @Test
    public void trackInfoShowsTheDescriptionAndLoadsTheTrack() {
        click(0);
        // Opens the info for the third row, the track that has a photo.
        click(2);
        final TextView info = activity.findViewById(R.id.trackInfo);
        assertEquals(View.GONE, activity.findViewById(R.id.busy).getVisibility());
        assertTrue(info.getText().toString().startsWith("From the market to the mill pond"));
        ((Spanned) info.getText()).getSpans(0, info.length(), LinkSpan.class)[0].onClick(info);
        // Clicking the first link span in the description starts an activity whose data is the
        // link.
        assertEquals("https://host.example/tracks/mill?lang=en", shadowOf(app()).getNextStartedActivity().getDataString());

        // No track is active yet, so loading asks nothing and goes straight to the map with t-mill
        // active.
        load();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(R.id.fragment_map, nav().getCurrentDestination().getId());
        assertEquals("t-mill", recorder().getActiveTrack().getId());
    }

    @Test
    public void loadingAsksBeforeReplacingAnActiveTrack() {
        // Makes another track active first, so loading must ask before replacing it.
        final TrackEntry chapel = new TrackEntry("t-chapel", "Kapellenrunde", true, false);
        recorder().loadTrack(chapel);
        click(0);
        click(2);
        load();
        final AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.askReplaceTrack), shadowOf(question).getMessage().toString());
        // Declining the question leaves the earlier track active; the second load accepts the
        // question and replaces it.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(chapel, recorder().getActiveTrack());

        load();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(R.id.fragment_map, nav().getCurrentDestination().getId());
        assertEquals("t-mill", recorder().getActiveTrack().getId());
    }

    /**
     * The third argument is the leaf flag; the fourth, false here, is the top flag that isTop()
     * reads back.
     */
    private static TrackEntry entry(final String name, final boolean leaf) {
        return new TrackEntry(name, name, leaf, false);
    }

    @Test
    public void rowsSortFoldersFirstByNameAndShiftBelowTheTop() {
        final TrackEntry top = new TrackEntry("top", "top", false, true);
        final TrackBrowser browser = new TrackBrowser();
        browser.setSource(new BrowseTracks() {
            public void browserRoot(final Callback callback) {
                callback.onEntry(top);
            }

            public void contents(final TrackEntry entry, final Callback callback) {
                // Only the top entry has the mixed list; any other entry yields two leaves, listed
                // out of name order.
                callback.onEntries(entry, entry.isTop()
                        ? new TrackEntry[]{entry("B", true), entry("C", false), entry("a", true), entry("b", false)}
                        : new TrackEntry[]{entry("y", true), entry("x", true)});
            }

            // Left empty because this test never goes up.
            public void parentEntry(final TrackEntry entry, final Callback callback) {
            }
        });
        ((TrackBrowseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment()).setBrowser(browser);
        // Folders (leaf false) come first, then leaves, each group ordered ignoring case: b, C
        // before a, B, although in ASCII "C" sorts before "b".
        assertEquals(Arrays.asList("b", "C", "a", "B"), rows());

        // At the root there is no Up row, so position 1 is folder C. Below the top, Up takes row 0
        // and shifts x and y down by one.
        click(1);
        assertEquals(Arrays.asList("Up", "x", "y"), rows());
        // A leaf without length data keeps its length field's space (INVISIBLE) instead of
        // collapsing it.
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.length).getVisibility());
        click(1);
        // Clicking leaf x navigates with it as the "entry" argument; the check expects TrackEntry
        // to compare equal by value.
        assertEquals(entry("x", true), nav().getCurrentBackStackEntry().getArguments().getParcelable("entry"));
    }

}
