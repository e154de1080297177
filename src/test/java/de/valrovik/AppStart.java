/*
 * Drives the app under Robolectric the way the system would. It prepares the device and optionally
 * copies an archive into Downloads. It then loops for a fixed wall-clock time, launching each
 * activity the previous one started and running the main looper between launches. At the end it
 * prints the visible texts of the last activity's window, and of a dialog if one is showing, and
 * saves each as a PNG under target. Between passes, only the last activity and the intent it
 * started carry over.
 */
package de.valrovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app as Android does (the manifest's Application, then its launcher activity,
 * then each activity the app starts), doing the host's part only. Not part of the test run; see
 * README. -Dapp.archive=FILE puts FILE where a user's download lands; -Dapp.seconds=N runs N seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        // Must run before the launch intent is read, because it grants permissions and runs the
        // Application's onCreate.
        TestSupport.startDevice();
        final String archive = System.getProperty("app.archive");
        // Without -Dapp.archive, no file is copied and the app starts with whatever data it
        // already finds.
        if (archive != null) {
            TestSupport.download(new File(archive), new File(archive).getName());
        }

        Intent intent = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        Activity activity = null;
        // app.seconds defaults to 15, so the loop runs about 15000 ms of real time;
        // -Dapp.seconds=60 gives 60000 ms.
        final long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 15);
        while (System.currentTimeMillis() < end) {
            // A null intent means the current activity started nothing, so the pass only advances
            // the looper for it.
            if (intent != null) {
                final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        shadowOf(intent).getIntentClass().asSubclass(Activity.class), intent).create();
                // Android skips the start of an activity that finishes in onCreate
                if (!controller.get().isFinishing()) {
                    controller.start().resume().visible();
                }
                // Kept even when the activity finished in onCreate, so the next pass still reads
                // what it started before finishing.
                activity = controller.get();
            }
            // Each pass advances the looper's clock by 100 ms and sleeps 50 ms of real time,
            // letting worker threads post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            // Takes the next intent the current activity started; null keeps that activity in
            // front.
            intent = shadowOf(activity).getNextStartedActivity();
        }

        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        save(activity.getWindow().getDecorView(), "target/screenshot.png");
        // Only the most recent dialog is captured, and only while it is still showing.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            save(dialog.getWindow().getDecorView(), "target/screenshot-dialog.png");
        }
    }


    /** Prints the view's texts and saves a picture of it. */
    private static void save(final View root, final String file) throws Exception {
        printTexts(root);
        // Width is exactly 480 px and height at most 800 px, so the picture is 480 wide and no
        // taller than 800.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        // Layout must follow measure so the views have positions before drawing.
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        final Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (picture: " + file + ")");
    }


    private static void printTexts(final View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are left out; each text is printed with a two-space indent.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

}
