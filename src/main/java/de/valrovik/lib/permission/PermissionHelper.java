/*
 * Treats fine location and external storage reading as one group: it checks them, requests them
 * and reports a single yes or no to the registered callbacks. The request goes out through
 * ActivityCompat with this helper's request code. The activity must forward its
 * onRequestPermissionsResult calls here, or no callback ever hears the answer.
 */
package de.valrovik.lib.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the location and storage permissions the app needs and reports the user's answer.
 */
public class PermissionHelper {

    /**
     * Only results that carry this code are handled; results of the activity's other permission
     * requests are passed over.
     */
    private static final int REQUEST_CODE = 0x5e7;

    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private final List<Callback> callbacks = new ArrayList<>();


    /**
     * True only when every permission in the list is granted; the first one missing ends the check
     * with false.
     */
    public boolean isGranted(final Activity activity) {
        for (final String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    public void request(final Activity activity) {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
    }


    /**
     * Makes the given (visible) activity ask for the permissions that are not granted yet.
     */
    public void attach(final Activity activity) {
        // Requests nothing when all permissions are held already, so no callback is told in that
        // case.
        if (!isGranted(activity)) {
            request(activity);
        }
    }


    public void addCallback(final Callback callback) {
        callbacks.add(callback);
    }


    /**
     * Removing a callback that was never added changes nothing.
     */
    public void unregister(final Callback callback) {
        callbacks.remove(callback);
    }


    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }

        // Starts as false for an empty result array, which comes when the request was interrupted.
        // Otherwise a single refused permission makes the result false.
        boolean granted = grantResults.length > 0;
        for (final int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }

        // callbacks may unregister themselves while being told
        for (final Callback callback : new ArrayList<>(callbacks)) {
            callback.onPermissionResult(this, granted);
        }
    }


    public interface Callback {
        void onPermissionResult(PermissionHelper helper, boolean granted);
    }

}
