/*
 * Runs SplashActivity's first-run setup. A source is chosen from the SourceSelector dialog, the
 * Installer unpacks it, and the splash finishes into IntroActivity, or into NavActivity once the
 * intro is done. A failure ends in an AlertDialog titled titleSetupFailed whose message gives the
 * reason. Tests check that install progress and a failure carry over into a recreated splash, that
 * a splash restored in a new process asks for a source again, that a network source needs the
 * network, and that cancelling the selector lists new downloads.
 */
package de.valrovik.lib.ui.activity;

import static de.valrovik.TestSupport.app;
import static de.valrovik.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.valrovik.TestSupport;
import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.R;
import de.valrovik.lib.app.ComponentRegistry;
import de.valrovik.lib.app.Installer;
import de.valrovik.lib.ui.SourceSelectorFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

/**
 * The start: SplashActivity's setup with the source selector, install and failures.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Before
    public void setUp() {
        TestSupport.startDevice();
        // Clears the native dataset so each test begins as a first run.
        TestSupport.resetNativeCore();
    }


    private SplashActivity start() {
        final ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        // Android skips the start of an activity that finishes in onCreate
        if (!controller.get().isFinishing()) {
            controller.start().resume();
        }
        return controller.get();
    }


    private SourceSelectorFragment selector(final SplashActivity activity) {
        final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("SourceSelector");
        // A fragment that is still found by its tag but no longer added counts as no selector.
        return fragment != null && fragment.isAdded() ? (SourceSelectorFragment) fragment : null;
    }


    /** Waits for the source selector and chooses the row that names the source. */
    private void choose(final SplashActivity activity, final String name) {
        waitFor(() -> selector(activity) != null);
        final ListView list = ((AlertDialog) selector(activity).getDialog()).getListView();
        // Rows may arrive after the dialog is shown, so the wait is for the named row itself.
        waitFor(() -> rowOf(list, name) >= 0);
        final int row = rowOf(list, name);
        // A null view is enough for the list's click listener, with the row used as both position
        // and id.
        list.performItemClick(null, row, row);
    }


    private static int rowOf(final ListView list, final String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by prefix, since a row's label may carry more after the source name.
            if (list.getAdapter().getItem(i).toString().startsWith(name)) {
                return i;
            }
        }
        return -1;
    }


    private String failureMessage(final SplashActivity activity) {
        // Besides waiting for a showing AlertDialog, it requires the selector to be gone, so the
        // selector's own dialog is not taken for the failure.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && selector(activity) == null);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.titleSetupFailed), shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }


    private static void downloadDamaged() throws Exception {
        final File damaged = new File(app().getCacheDir(), "damaged.zip");
        // The bytes begin with the ZIP local header signature and stop after three more bytes, so
        // the file looks like an archive but cannot be unpacked.
        Files.write(damaged.toPath(), new byte[]{'P', 'K', 3, 4, 1, 2, 3});
        TestSupport.download(damaged, "damaged.zip");
    }


    private static Class<?> nextScreen(final SplashActivity activity) {
        // Returns the class of the activity started on finishing, or null if none was started.
        waitFor(activity::isFinishing);
        final Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : shadowOf(next).getIntentClass();
    }


    @Test
    public void firstRunInstallsTheDownloadAndOpensTheIntro() throws Exception {
        TestSupport.download(TestSupport.SAMPLE, "lappwald.zip");
        final SplashActivity activity = start();

        choose(activity, "lappwald.zip");

        assertEquals(IntroActivity.class, nextScreen(activity));
        assertTrue(JNIGlue.getInstance().hasDataset());
        // Finding tourist_info entries near the sample area shows the installed data can be
        // queried.
        assertTrue(JNIGlue.getInstance().findByProperty(new Coord(52.25, 10.95), "tourist_info").length > 0);
        assertTrue(ComponentRegistry.getModeController().isSetupDone());
    }


    @Test
    public void setupGoesOnInTheRecreatedSplash() throws Exception {
        TestSupport.download(TestSupport.SAMPLE, "lappwald.zip");
        final ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        choose(controller.get(), "lappwald.zip");
        // Recreation happens only after the source manager reports the install done, and the new
        // splash must still move on to the intro.
        waitFor(ComponentRegistry.getModeController().getSourceManager()::isInstalled);
        Thread.sleep(200);
        controller.recreate();
        assertEquals(IntroActivity.class, nextScreen(controller.get()));
    }


    @Test
    public void laterStartGoesStraightOn() throws Exception {
        // The first start, with the intro not yet done, goes to the intro, and the second start,
        // after keyIntroDone is written, goes to NavActivity.
        TestSupport.installSample();
        assertEquals(IntroActivity.class, nextScreen(start()));

        app().getSharedPreferences(app().getPackageName(), 0).edit()
                .putBoolean(app().getString(R.string.keyIntroDone), true).commit();
        assertEquals(NavActivity.class, nextScreen(start()));
    }


    @Test
    public void damagedArchiveFailsAsNotADataset() throws Exception {
        downloadDamaged();
        final SplashActivity activity = start();

        choose(activity, "damaged.zip");

        // The damaged archive fails with failureHierarchy, and setup stays not done.
        assertEquals(activity.getString(R.string.failureHierarchy), failureMessage(activity));
        assertFalse(ComponentRegistry.getModeController().isSetupDone());
    }


    @Test
    public void failureKeepsItsReasonInTheRecreatedSplash() throws Exception {
        downloadDamaged();
        final AtomicBoolean failed = new AtomicBoolean();
        ComponentRegistry.getModeController().getSourceManager().addStateListener(
                (state, error) -> failed.set(failed.get() || state == Installer.InstallState.FAILED));
        final ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        choose(controller.get(), "damaged.zip");
        // Recreation waits until the failure is seen and the selector is gone, so the new splash
        // has to show the stored reason itself.
        waitFor(() -> failed.get() && selector(controller.get()) == null);
        controller.recreate();
        assertEquals(app().getString(R.string.failureHierarchy), failureMessage(controller.get()));
    }


    @Test
    public void splashRestoredInANewProcessStartsSetupAnew() {
        final ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> selector(controller.get()) != null);
        final Bundle saved = new Bundle();
        // The state is saved after pause and stop, as when the system stops the activity before
        // ending its process.
        controller.pause().stop().saveInstanceState(saved);
        // A different pid plus a new device start stand for a new process. Restoring the old
        // bundle there must lead to USERINTERVENTION, with setup asking for a source anew.
        ShadowProcess.setPid(android.os.Process.myPid() + 1);
        TestSupport.startDevice();
        final AtomicBoolean asked = new AtomicBoolean();
        ComponentRegistry.getModeController().getSourceManager().addStateListener(
                (state, error) -> asked.set(asked.get() || state == Installer.InstallState.USERINTERVENTION));
        Robolectric.buildActivity(SplashActivity.class).setup(saved);
        waitFor(asked::get);
    }


    @Test
    public void networkSourceInstallsFromTheUpdateServerAndNeedsTheNetwork() throws Exception {
        // Starts the Python stub update server on target/update. Its first output line carries the
        // port as its second word.
        final Process server = new ProcessBuilder("python3", "stubs/update-server/serve.py", "target/update").start();
        try {
            final String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().split(" ")[1];
            // Points the update base at the local server. The finally block clears the property
            // again.
            System.setProperty("de.valrovik.update.base", "http://127.0.0.1:" + port + "/");
            final SplashActivity first = start();
            choose(first, "Valdersum Wanderland");
            assertEquals(IntroActivity.class, nextScreen(first));
            assertTrue(JNIGlue.getInstance().hasDataset());

            // a new first run, in a new process: the source was listed while online; the
            // connection is gone when it is chosen
            TestSupport.resetNativeCore();
            // Reverse order visits children before their directories, so each directory is empty
            // by the time it is deleted.
            try (Stream<Path> files = Files.walk(Installer.getDatasetDir(app()).toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
            TestSupport.startDevice();
            final SplashActivity activity = start();
            waitFor(() -> selector(activity) != null);
            // Dropping the active network and sending the connectivity broadcast, then idling,
            // lets receivers see the lost connection before the source is chosen.
            shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            choose(activity, "Valdersum Wanderland");
            // The source was listed while online, and choosing it offline fails with
            // failureNoNetwork.
            assertEquals(activity.getString(R.string.failureNoNetwork), failureMessage(activity));
        } finally {
            server.destroy();
            System.clearProperty("de.valrovik.update.base");
        }
    }


    @Test
    public void cancellingTheSelectorRefreshesTheList() throws Exception {
        final SplashActivity activity = start();
        waitFor(() -> selector(activity) != null);
        assertEquals(-1, rowOf(((AlertDialog) selector(activity).getDialog()).getListView(), "later.zip"));
        TestSupport.download(TestSupport.SAMPLE, "later.zip");

        // Cancelling the selector rebuilds its list, and choose then waits for the row of the file
        // downloaded meanwhile.
        selector(activity).getDialog().cancel();

        choose(activity, "later.zip");
        assertEquals(IntroActivity.class, nextScreen(activity));
    }

}
