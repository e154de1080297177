/*
 * Exercises NavActivity's drawer and navigation host on the sample dataset. Helpers start the
 * activity, fire drawer menu items, and read the nav host's primary fragment after idling the main
 * looper. The tests cover which entries injected flags hide, when the toolbar shows the drawer
 * icon, search requests, the help and app info texts, and POI info pages built from nearby search
 * results. They also cover how PoiInfoController cancels loads that follow one another, and which
 * intents or views each kind of LinkSpan produces.
 */
package de.valrovik.lib.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.*;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.*;

import com.google.android.material.navigation.NavigationView;

import de.valrovik.TestSupport;
import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.MainNavDirections;
import de.valrovik.lib.R;
import de.valrovik.lib.app.AppHandler;
import de.valrovik.lib.app.ComponentRegistry;
import de.valrovik.lib.info.*;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.ui.fragment.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.util.*;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NavActivityTest {

    /**
     * Both fields are set by start. A test that never calls start, as the PoiInfoController one,
     * leaves them unset.
     */
    private NavActivity activity;

    private Menu menu;

    @Before
    public void setUp() throws Exception {
        TestSupport.startDevice();
        TestSupport.installSample();
    }

    private void start() {
        activity = Robolectric.buildActivity(NavActivity.class).setup().get();
        // Idling lets the nav host attach its start fragment before the drawer menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    private Fragment open(final int id) {
        // performIdentifierAction runs the item through the NavigationView's listener just as a
        // tap in the drawer does.
        menu.performIdentifierAction(id, 0);
        return shown();
    }

    private NavController nav() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        // The primary navigation fragment of the host's child manager is the fragment of the
        // current destination.
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private TextView text(final int id) {
        // The help screen shows its text in helpText, and every other screen opened this way uses
        // infoText.
        return open(id).getView().findViewById(id == R.id.fragment_help ? R.id.helpText : R.id.infoText);
    }

    private String strings(final int... ids) {
        // Joins the strings with a blank line between them, the layout the help screen is expected
        // to produce.
        return Arrays.stream(ids).mapToObj(activity::getString).collect(Collectors.joining("\n\n"));
    }

    private boolean drawerIcon() {
        // True when the toolbar's navigation button carries navigation-ui's "open drawer"
        // description, which marks a top-level destination. False means some other button, such as
        // up, is shown.
        return activity.getString(androidx.navigation.ui.R.string.nav_app_bar_open_drawer_description).equals(
                ((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationContentDescription());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        start();
        final int[] ids = {R.id.fragment_map, R.id.fragment_trackbrowse, R.id.fragment_touristinfo, R.id.fragment_stamps,
                R.id.fragment_infopoints, R.id.fragment_help, R.id.fragment_info};
        assertTrue(shown() instanceof MapFragment);
        // Every drawer entry must be visible, must open a screen with a view, must become the
        // current destination and must keep the drawer icon.
        for (int i = ids.length - 1; i >= 0; i--) {
            assertTrue(menu.findItem(ids[i]).isVisible());
            assertNotNull(open(ids[i]).getView());
            assertEquals(ids[i], nav().getCurrentDestination().getId());
            assertTrue(drawerIcon());
        }
    }

    @Test
    public void searchKeyReachesASearchableScreen() {
        start();
        // The map start screen refuses a search request.
        assertFalse(activity.onSearchRequested());
        open(R.id.fragment_infopoints);
        // Opening the info points screen shows a toast. Resetting afterwards ensures the next wait
        // only passes on a toast caused by the search request.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        ShadowToast.reset();
        assertTrue(activity.onSearchRequested());
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void flagsSetFalseHideTheirEntries() {
        // The three providers answering false hide info points, stamps and tourist info from the
        // drawer.
        ComponentRegistry.setAppHandler(new AppHandler(null,
                NavActivityMembersInjector.create(() -> false, () -> false, () -> false), null, null, null, null));
        start();
        for (int id : new int[]{R.id.fragment_infopoints, R.id.fragment_stamps, R.id.fragment_touristinfo}) {
            assertFalse(menu.findItem(id).isVisible());
        }
        // A hidden screen can still be reached by direct navigation, but it is not top level then,
        // so the drawer icon is gone.
        nav().navigate(R.id.fragment_stamps);
        shown();
        assertFalse(drawerIcon());
    }

    @Test
    public void helpShowsTheSectionsTheFlagsSelect() {
        start();
        // With the default flags, help has the general, map, stamps and tourist info sections.
        assertEquals(strings(R.string.helpGeneral, R.string.helpMap, R.string.helpStamps, R.string.helpTouristInfo),
                text(R.id.fragment_help).getText().toString());
        // The new injector takes effect on the next help fragment, so the map is opened first to
        // leave help. The flags true, false, false give the general and audio sections.
        ComponentRegistry.setAppHandler(new AppHandler(null, null, null, null, null,
                HelpFragmentMembersInjector.create(() -> true, () -> false, () -> false)));
        open(R.id.fragment_map);
        assertEquals(strings(R.string.helpGeneral, R.string.helpAudio), text(R.id.fragment_help).getText().toString());
    }

    private static Poi poi(final int info) {
        // Searches within 5000 around the point and returns the first result with the requested
        // info code, or null when none matches.
        for (SearchResult r : JNIGlue.getInstance().findNearBy(new Coord(52.25, 10.95), 5000, () -> false)) {
            if (r.getInfo() == info) {
                return new Poi(r);
            }
        }
        return null;
    }

    private Spanned poiInfo(final int info) {
        // The safe-args direction carries the POI and sets the title resource. The content is
        // filled asynchronously, hence the wait for non-empty text.
        nav().navigate(MainNavDirections.infoAction(poi(info)).setTitleRes(R.string.navInfoPoints));
        final TextView text = shown().getView().findViewById(R.id.infoText);
        TestSupport.waitFor(() -> text.getText().length() > 0);
        return (Spanned) text.getText();
    }

    @Test
    public void infoShowsTheAppOrThePoisSpecialHtmlElseTitleAndDistance() {
        start();
        assertEquals("Lappwald Hiking Guide\nVersion 1.0 (r1-0)\nMap data: 2026.12", text(R.id.fragment_info).getText().toString());
        // A home position is set for the POI pages and cleared at the end, so later tests start
        // without it.
        ComponentRegistry.getAppServices().getSettings().setHomePosition(new Coord(52.2591, 10.97));

        final Spanned special = poiInfo(9);
        assertEquals(activity.getString(R.string.navInfoPoints), activity.getTitle().toString());
        assertTrue(special.toString().startsWith("Aussichtsturm Hoher Stein\n\n\uFFFC Entfernung: 100 m (m)"));
        assertTrue(special.getSpans(0, special.length(), ImageSpan.class)[0].getDrawable() instanceof BitmapDrawable);

        // POI 10 has no special HTML and falls back to its title and a distance line.
        assertEquals("Heimatmuseum\n\nDistance from your position 1.6 km", poiInfo(10).toString().trim());
        // An info page reached by navigate is not top level.
        assertFalse(drawerIcon());
        assertEquals("Lappwald Hiking Guide\nVersion 1.0 (r1-0)\nMap data: 2026.12", text(R.id.fragment_info).getText().toString());
        ComponentRegistry.getAppServices().getSettings().setHomePosition(null);
    }

    @Test
    public void aPoiLoadedOverOthersIsTheOnlyOneShown() {
        final PoiInfoController info = ComponentRegistry.getAppServices().getInfoController();
        final List<String> shown = new ArrayList<>();
        // Sets the controller's position from the location source before any load.
        info.setPosition(ComponentRegistry.getAppServices().getLocationSource().getCurrentPosition());
        info.addListener(new PoiInfoController.PoiInfoListener() {
            public void onLoadCancelled() {
                // the first load's cancellation arrives after the second load began: a third one
                if (shown.add("cancelled") && shown.size() == 1) {
                    info.loadPoi(poi(10));
                }
            }

            public void onContentChanged(final CharSequence content) {
                shown.add(content.toString());
            }
        });
        info.loadPoi(poi(9));
        info.loadPoi(poi(1));
        TestSupport.waitFor(() -> shown.size() > 2);
        assertEquals("cancelled", shown.get(1));
        assertTrue(shown.get(2).startsWith("Heimatmuseum"));
    }

    @Test
    public void infoLinksOpenThroughTheLinkListener() {
        start();
        final TextView text = text(R.id.fragment_info);
        // Beside the HTML anchor, the info screen turns the web address, the mail address and the
        // two phone numbers into links. The version string v2026.12 is expected to yield none.
        text.setText(Html.fromHtml("<a href=\"https://host.example/a.mp3\">Hören</a> www.host.example "
                + "mail@host.example Tel. +49 (0) 5331 / 123-45, 08031 / 555-12 v2026.12"));
        // Gives the shadow player a 1000 ms duration and no preparation delay for the audio URL,
        // so it can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://host.example/a.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final int views = content.getChildCount();
        final List<String> opened = new ArrayList<>();
        for (LinkSpan link : ((Spanned) text.getText()).getSpans(0, text.length(), LinkSpan.class)) {
            link.onClick(text);
            final Intent intent = shadowOf(TestSupport.app()).getNextStartedActivity();
            // The audio link starts no activity but adds one view to the content, recorded as
            // "busy 1". Every other link records its intent action and data.
            opened.add(intent == null ? "busy " + (content.getChildCount() - views) : intent.getAction() + " " + intent.getData());
        }
        assertEquals(Arrays.asList("busy 1", Intent.ACTION_SENDTO + " mailto:mail@host.example",
                Intent.ACTION_VIEW + " http://www.host.example", Intent.ACTION_DIAL + " tel:+49533112345",
                Intent.ACTION_DIAL + " tel:0803155512"), opened);
        // Once the main looper has run, the view added for the audio is gone again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(views, content.getChildCount());
    }
}
