package de.valrovik.lib.app;

/**
 * The GPS receiver's side of the location permission.
 */
public interface GpsSource {

    /**
     * Starts location updates when a permission was granted.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

}
