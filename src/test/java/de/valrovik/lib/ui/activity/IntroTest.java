/*
 * Drives IntroActivity's pager through its single button on a device with the sample dataset
 * installed, reading the action bar title and button text to tell the pages apart. The OK on the
 * last page stores the intro-done and child flags in shared preferences, registers location
 * updates and finishes into NavActivity, and a later SplashActivity goes straight there. The
 * second test checks that paging back, recreation and an injector whose provider yields null still
 * end with the last-page OK finishing the activity.
 */
package de.valrovik.lib.ui.activity;

import static de.valrovik.TestSupport.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;
import android.widget.Switch;

import androidx.viewpager2.widget.ViewPager2;

import de.valrovik.TestSupport;
import de.valrovik.lib.R;
import de.valrovik.lib.app.AppHandler;
import de.valrovik.lib.app.ComponentRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    /**
     * Rebuilt by setUp for each test, and replaced within the second test once a new AppHandler is
     * installed.
     */
    private ActivityController<IntroActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.startDevice();
        TestSupport.installSample();
        controller = Robolectric.buildActivity(IntroActivity.class).setup();
    }

    /** The title and the button's text after a tap on the button (or none). */
    private String tap(final boolean click) {
        if (click) {
            controller.get().findViewById(R.id.button).performClick();
        }
        // Idling the main looper runs posted page changes and title updates before the texts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().getSupportActionBar().getTitle() + " "
                + ((android.widget.Button) controller.get().findViewById(R.id.button)).getText();
    }

    private boolean pref(final int key) {
        // Reads the private preferences file named after the package, so a key that was never
        // written counts as false.
        return app().getSharedPreferences(app().getPackageName(), 0).getBoolean(app().getString(key), false);
    }

    @Test
    public void nextThenOkFinishesIntoNavActivity() {
        assertEquals("Welcome Next", tap(false));
        assertEquals("Children OK", tap(true));
        assertFalse(controller.get().isFinishing());
        ((Switch) controller.get().findViewById(R.id.switch1)).setChecked(true);
        // Services are stopped before the final tap, so the location listener found later must
        // have been registered by finishing the intro.
        ComponentRegistry.getAppServices().stopServices();
        tap(true);

        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(NavActivity.class, shadowOf(shadowOf(controller.get()).getNextStartedActivity()).getIntentClass());
        assertTrue(pref(R.string.keyIntroDone) && pref(R.string.keyChild));
        assertFalse(shadowOf(app().getSystemService(LocationManager.class)).getRequestLocationUpdateListeners().isEmpty());
        // With keyIntroDone now stored, a freshly created splash skips the intro and starts
        // NavActivity.
        final SplashActivity later = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertEquals(NavActivity.class, shadowOf(shadowOf(later).getNextStartedActivity()).getIntentClass());
    }

    @Test
    public void okAndFinishOnlyOnTheLastPage() {
        tap(true);
        ((Switch) controller.get().findViewById(R.id.switch1)).setChecked(true);
        ((ViewPager2) controller.get().findViewById(R.id.pagerIntroSlider)).setCurrentItem(0);
        assertEquals("Welcome Next", tap(false));
        assertTrue(pref(R.string.keyChild));
        tap(true);
        // After recreation the pager stays on the second page and its switch is still there.
        controller.recreate();
        assertEquals("Children OK", tap(false));
        assertNotNull(controller.get().findViewById(R.id.switch1));
        tap(true);
        assertTrue(controller.get().isFinishing());

        // With this handler, the intro's injected provider yields null, and one tap on the newly
        // built activity still finishes it.
        ComponentRegistry.setAppHandler(new AppHandler(null, null, IntroActivityMembersInjector.create(() -> null),
                null, null, null));
        controller = Robolectric.buildActivity(IntroActivity.class).setup();
        tap(true);
        assertTrue(controller.get().isFinishing());
    }
}
