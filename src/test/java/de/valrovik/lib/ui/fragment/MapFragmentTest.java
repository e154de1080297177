/*
 * Robolectric tests for the map screen. Each test starts a fresh simulated device with sample
 * data, launches the navigation activity through the splash activity, then drives the navigation
 * graph and checks the results. Some assertions check the colour the map plotter produces at its
 * centre; others check settings, the track recorder and the media player. Helpers always drain the
 * main looper after navigating, so fragments and their mode handling have run before anything is
 * asserted. Services come from the component registry, so after a second startDevice they are the
 * new instances.
 */
package de.valrovik.lib.ui.fragment;

import static de.valrovik.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import androidx.navigation.NavDirections;
import androidx.navigation.Navigation;

import generated.app.main.TrackSelectDirections;

import de.valrovik.TestSupport;
import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.MainNavDirections;
import de.valrovik.lib.R;
import de.valrovik.lib.app.AppServices;
import de.valrovik.lib.app.ComponentRegistry;
import de.valrovik.lib.info.Poi;
import de.valrovik.lib.map.PlotResult;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.lib.ui.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    /**
     * Expected ARGB values at the plot centre in three cases: centred on the home position, on a
     * GPS location, and after jumping to a POI (mode 2).
     */
    private static final int HOME = 0xFF1E9E3C, GPS = 0xFFC800C8, JUMP = 0xFFF08C00;

    private ActivityController<NavActivity> nav;

    @Before
    public void setUp() throws Exception {
        TestSupport.startDevice();
        TestSupport.installSample();
    }

    private void launch() {
        // The splash activity is only created; its next started intent is then used to build and
        // fully set up NavActivity, so the map opens the way a normal launch would.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        nav = Robolectric.buildActivity(NavActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        idle();
    }

    /**
     * Runs every queued main-looper task, so navigation, location callbacks and replotting take
     * effect before the following assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AppServices services() {
        return ComponentRegistry.getAppServices();
    }

    private void go(final NavDirections directions) {
        Navigation.findNavController(nav.get(), R.id.nav_host_fragment).navigate(directions);
        idle();
    }

    /**
     * Shows a track entry with id "t-oak" on the track info screen, then opens track select in
     * mode 4 with that entry; callers expect it to become the recorder's active track.
     */
    private void loadOak() {
        final TrackEntry oak = new TrackEntry("t-oak", "Eichenhain-Pfad", true, false);
        Navigation.findNavController(nav.get(), R.id.nav_host_fragment).navigate(R.id.fragment_trackinfo,
                TrackInfoDirections.actionTrackInfo(oak).getArguments());
        go(TrackSelectDirections.actionTrackSelect().setMode(4).setEntry(oak));
    }

    /** The colour plotted at the map's centre. */
    private static int centre() {
        final PlotResult plot = services().getMapView().plot();
        // Row-major index of the middle pixel, using integer division: for a 100 by 80 plot it is
        // 40 * 100 + 50 = 4050.
        return plot.getPixels()[plot.getHeight() / 2 * plot.getWidth() + plot.getWidth() / 2];
    }

    @Test
    public void mapShowsThePlotAroundTheUserOrHome() {
        services().getSettings().setHomePosition(new Coord(52.2502, 10.9503));
        // Saved before launch so the map started afterwards reads the home position.
        services().getSettings().save();
        launch();
        assertEquals(HOME, centre());

        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.26);
        fix.setLongitude(10.97);
        // The simulated location arrives while the map is shown; after idling, the centre colour
        // changes from home to GPS, so a location outranks the home position.
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
        assertEquals(GPS, centre());
    }

    @Test
    public void mapWithoutFixOrHomeShowsTheDatasetArea() {
        launch();
        // With neither a location nor a home position, the test only requires that this colour
        // appears somewhere in the plot, not at the centre.
        assertTrue(Arrays.stream(services().getMapView().plot().getPixels()).anyMatch(pixel -> pixel == 0xFF1E5AC8));
    }

    @Test
    public void modesCentreSetHomeLoadAndPlay() {
        launch();
        // Takes the first object the property lookup returns near the coordinate, so the sample
        // data must contain one there.
        final Poi poi = new Poi(JNIGlue.getInstance().findByProperty(new Coord(52.26, 10.97), "elmi_poi")[0]);
        go(MainNavDirections.homeAction().setMode(2).setPoi(poi));
        assertEquals(JUMP, centre());

        go(MainNavDirections.homeAction().setMode(3).setPoi(poi));
        // a new process: the plotter and the services start afresh
        JNIGlue.getInstance().setPlotHomePosition(null);
        TestSupport.startDevice();
        launch();
        // Compared with a delta of 0, so mode 3 must store the POI's longitude exactly as given.
        assertEquals(poi.getPos().getLongitude(), services().getSettings().getHomePosition().getLongitude(), 0);
        assertEquals(HOME, centre());

        loadOak();
        assertEquals("t-oak", services().getTrackRecorder().getActiveTrack().getId());
        // A mode 4 tour-list coordinate replaces the loaded "t-oak" with "t-fox" as the active
        // track.
        go(MainNavDirections.homeAction().setMode(4).setTourList(new DirectedCoord(52.241, 10.938, Double.NaN)));
        assertEquals("t-fox", services().getTrackRecorder().getActiveTrack().getId());

        final String url = "https://host.example/audio/tower.mp3";
        final AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        // The create listener captures the shadow of whatever player the app creates, and the
        // registered media info (1000 ms long, no preparation delay) lets that player prepare the
        // URL.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        go(MainNavDirections.homeAction().setMode(5).setIntent(new Intent("de.valrovik.ui.PLAY_AUDIO", Uri.parse(url))));
        assertEquals(DataSource.toDataSource(url), player.get().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
    }

    @Test
    public void modeActsOncePerNavigation() {
        launch();
        loadOak();
        // Clearing the active track means any later re-run of the stored mode 4 arguments would
        // show up as an active track again.
        services().getTrackRecorder().reset();

        // Recreation restores the back stack with its mode 4 arguments; the following assertions
        // require that the mode is not acted on a second time, neither after recreation nor after
        // returning with back.
        nav.recreate();
        idle();
        assertFalse(services().getTrackRecorder().isTrackActive());
        go(MainNavDirections.homeAction());
        nav.get().onBackPressed();
        idle();
        assertFalse(services().getTrackRecorder().isTrackActive());
    }

}
