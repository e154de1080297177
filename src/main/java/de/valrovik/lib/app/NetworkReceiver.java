/*
 * Decides whether the app may use the network right now and answers the NetworkState queries from
 * that. The constructor checks once whether the INTERNET permission is granted, reads the roaming
 * and network-type preferences, and registers for both preference changes and connectivity
 * broadcasts. Each of those events recomputes a cached connected flag from the active network.
 * isOnline combines that flag with the permission result, while isWifiConnected queries the active
 * network directly and ignores the roaming and Wi-Fi-only settings.
 */
package de.valrovik.lib.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import common.core.util.net.NetworkState;
import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.R;

public class NetworkReceiver extends BroadcastReceiver implements NetworkState, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Coarse class of a network; the checks in this class only compare against WIFI.
     */
    private enum ConnectionType {
        UNKNOWN, MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE_5G, WIFI
    }


    private final SharedPreferences prefs;

    private final ConnectivityManager connectivityManager;

    private final String wlanTypeName;


    /**
     * Fixed at construction; when false, isOnline and isWifiConnected both return false whatever
     * the network state is.
     */
    private final boolean internetPermitted;

    private boolean roamingAllowed;

    private boolean wifiOnly;

    /**
     * Cached result of updateConnected, refreshed on each connectivity broadcast and on each
     * change of the roaming or network-type preference.
     */
    private boolean connected;


    public NetworkReceiver(final SharedPreferences prefs, final Context context) {
        this.prefs = prefs;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wlanTypeName = context.getString(R.string.prefNetworkTypeWLAN);

        internetPermitted = checkInternetPermission(context);

        prefs.registerOnSharedPreferenceChangeListener(this);

        loadRoaming();
        loadWifiOnly();

        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }


    /**
     * A roaming network passes only when the roaming preference allows it; a network that is not
     * roaming always passes.
     */
    private boolean allowsRoaming(final NetworkInfo info) {
        return roamingAllowed || !info.isRoaming();
    }


    /**
     * Wi-Fi, Bluetooth and Ethernet all count as WIFI, so the Wi-Fi-only setting also permits
     * tethered and wired links. WiMAX counts as 4G, and mobile subtypes are grouped by generation,
     * with IWLAN placed in 4G. Any other type or subtype gives UNKNOWN, which the Wi-Fi-only check
     * treats as not Wi-Fi.
     */
    private ConnectionType getConnectionType(final NetworkInfo info) {
        if ((info.getType() == ConnectivityManager.TYPE_WIFI)
                || (info.getType() == ConnectivityManager.TYPE_BLUETOOTH)
                || (info.getType() == ConnectivityManager.TYPE_ETHERNET)) {
            return ConnectionType.WIFI;
        }

        if (info.getType() == ConnectivityManager.TYPE_WIMAX) {
            return ConnectionType.MOBILE_4G;
        }

        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GSM:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return ConnectionType.MOBILE_2G;

                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return ConnectionType.MOBILE_4G;

                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return ConnectionType.MOBILE_3G;

                case TelephonyManager.NETWORK_TYPE_NR:
                    return ConnectionType.MOBILE_5G;
                default:
                    return ConnectionType.UNKNOWN;
            }
        }

        return ConnectionType.UNKNOWN;
    }


    /**
     * Reads the granted bit for the permission at index permNum, which must index both
     * requestedPermissions and requestedPermissionsFlags. Before Jelly Bean the flags array does
     * not exist, so a requested permission is taken as granted there.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean hasInternetFlag(final PackageInfo packageInfo, final int permNum) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return true;
        }

        return (packageInfo.requestedPermissionsFlags[permNum]
                & PackageInfo.REQUESTED_PERMISSION_GRANTED)
                != 0;
    }


    /**
     * Returns true as soon as one requested entry is both INTERNET and granted; a null permission
     * list or any exception ends in false.
     */
    private boolean checkInternetPermission(final Context context) {
        try {
            final String pkgName = context.getPackageName();
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            final String[] reqPerm = packageInfo.requestedPermissions;
            if (reqPerm != null) {
                for (int i = 0; i < reqPerm.length; i++) {
                    if (Manifest.permission.INTERNET.equals(reqPerm[i]) && hasInternetFlag(packageInfo, i)) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignore) {
        }

        // So the default is: don't allow Internet
        return false;
    }


    /**
     * With the Wi-Fi-only preference off every network passes; with it on only WIFI-class networks
     * do, so an LTE link (MOBILE_4G) leaves connected false.
     */
    private boolean isAllowedByWifiSetting(final NetworkInfo info) {
        return !wifiOnly || (getConnectionType(info) == ConnectionType.WIFI);
    }


    /**
     * No active network gives false, as does one that is not connected or fails the roaming or
     * Wi-Fi-only rule.
     */
    private void updateConnected() {
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        connected = (info != null) && info.isConnected() && allowsRoaming(info) && isAllowedByWifiSetting(info);
    }


    /**
     * Wi-Fi-only mode is on when the stored network-type string equals the WLAN label from
     * resources; any other value allows mobile data.
     */
    private void loadWifiOnly() {
        wifiOnly = prefs.getString(PrefKeys.networkTypeKey(), PrefKeys.networkTypeDefault()).equals(wlanTypeName);
        updateConnected();
    }


    private void loadRoaming() {
        roamingAllowed = prefs.getBoolean(PrefKeys.roamingKey(), PrefKeys.roamingDefault());
        updateConnected();
    }


    /**
     * Asks the connectivity manager on each call instead of using the cached flag.
     */
    @Override
    public boolean isWifiConnected() {
        if (!internetPermitted) {
            return false;
        }

        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null) && info.isConnected() && (getConnectionType(info) == ConnectionType.WIFI);
    }


    @Override
    public boolean isRoamingAllowed() {
        return roamingAllowed;
    }


    @Override
    public boolean isSupported() {
        return true;
    }


    @Override
    public boolean isOnline() {
        return internetPermitted && connected;
    }


    @Override
    public boolean isMobileAllowed() {
        return !wifiOnly;
    }


    /**
     * The intent's extras are ignored; the state is re-read from the active network.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        updateConnected();
    }


    /**
     * Changes to keys other than roaming and network type are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        if (PrefKeys.roamingKey().equals(key)) {
            loadRoaming();
        } else if (PrefKeys.networkTypeKey().equals(key)) {
            loadWifiOnly();
        }
    }

}
