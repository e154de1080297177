package de.valrovik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.ComponentRegistry;
import de.valrovik.lib.app.Installer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * What the tests share: the sample archive the build makes, the user's part (permissions, a
 * download), and waiting for the app's worker threads.
 */
public final class TestSupport {

    public static final File SAMPLE = new File("target/sample-dataset.zip");

    private TestSupport() {
    }


    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }


    /** Starts from a clean native core: the JVM keeps the stand-in's state between tests. */
    public static void resetNativeCore() {
        JNIGlue.getInstance().releaseDataset();
        JNIGlue.getInstance().setAppDataPath(app().getFilesDir().getPath());
    }


    /**
     * The device a user starts the app on: the permissions of the manifest granted (the install's and
     * the system dialog's), Wi-Fi connected; then the app starts as in a new process.
     */
    public static void startDevice() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        final PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        for (int i = 0; i < info.requestedPermissionsFlags.length; i++) {
            info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        }
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().onCreate();
    }


    /** Puts an archive where a user's download lands. */
    public static File download(final File archive, final String name) throws IOException {
        final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        final File target = new File(dir, name);
        Files.copy(archive.toPath(), target.toPath());
        return target;
    }


    /** Installs the sample as the app's dataset and marks setup done, as a finished first run leaves it. */
    public static void installSample() throws IOException {
        resetNativeCore();
        final File dir = Installer.getDatasetDir(app());
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(SAMPLE.toPath()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                final File target = new File(dir, entry.getName());
                if (!entry.isDirectory()) {
                    target.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(target)) {
                        zip.transferTo(out);
                    }
                }
            }
        }
        ComponentRegistry.getAppServices().getDatabase().open();
        ComponentRegistry.getModeController().markReady();
    }


    /** Runs the main looper until the condition holds; worker threads post their results to it. */
    public static void waitFor(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

}
