/*
 * Checks app services under Robolectric, with each test starting from a freshly set-up device. It
 * covers how network state follows connectivity broadcasts, the network-type and roaming
 * preferences, and the INTERNET permission. It also covers the notification channels, a notifier
 * posting on one, and the update URLs for release and development version names. Services are
 * reached through ComponentRegistry, so the tests rely on startDevice having run the Application's
 * onCreate. tearDown clears the update base, a system property, so it does not carry into other
 * tests.
 */
package de.valrovik.lib.app;

import static de.valrovik.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import common.core.util.net.NetworkState;
import de.valrovik.TestSupport;
import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.version.VersionInfoMembersInjector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Before
    public void setUp() {
        TestSupport.startDevice();
    }


    @After
    public void tearDown() {
        System.clearProperty("de.valrovik.update.base");
    }


    /**
     * Makes a connected network of the given type and roaming flag active and broadcasts the
     * connectivity change. Draining the main looper lets the receiver run before the app's
     * NetworkState is returned.
     */
    private static NetworkState connect(final int type, final boolean roaming) {
        final NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        info.setRoaming(roaming);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return ComponentRegistry.getAppServices().getNetworkState();
    }


    /**
     * Only Boolean and String values work; any other type fails the String cast. commit writes
     * synchronously, so the next assertion sees the new value.
     */
    private static void setPref(final String key, final Object value) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        (value instanceof Boolean ? editor.putBoolean(key, (Boolean) value) : editor.putString(key, (String) value)).commit();
    }


    @Test
    public void onlineOnWifiWithInternetPermission() {
        // Right after startDevice, the Wi-Fi network it set counts as online; by default mobile is
        // allowed and roaming is not.
        final NetworkState state = ComponentRegistry.getAppServices().getNetworkState();
        assertTrue(state.isOnline());
        assertTrue(state.isWifiConnected());
        assertTrue(state.isMobileAllowed());
        assertFalse(state.isRoamingAllowed());
    }


    @Test
    public void networkTypeRoamingAndPermissionDecideOnline() {
        // The test relies on this state object staying live. Assertions made on it later reflect
        // the network and preference changes that follow.
        NetworkState state = connect(ConnectivityManager.TYPE_MOBILE, false);
        assertTrue(state.isOnline());
        assertFalse(state.isWifiConnected());
        // With the type preference set to "wlan", a mobile network no longer counts as online.
        setPref(PrefKeys.networkTypeKey(), "wlan");
        assertFalse(state.isOnline());
        assertFalse(state.isMobileAllowed());
        assertTrue(connect(ConnectivityManager.TYPE_WIFI, false).isOnline());
        assertTrue(state.isWifiConnected());

        setPref(PrefKeys.networkTypeKey(), "any");
        // With "any", a roaming mobile network is offline until the roaming preference allows
        // roaming.
        assertFalse(connect(ConnectivityManager.TYPE_MOBILE, true).isOnline());
        setPref(PrefKeys.roamingKey(), true);
        assertTrue(state.isRoamingAllowed());
        assertTrue(state.isOnline());
        // The type preference still outranks roaming: under "wlan", a roaming mobile network is
        // offline even with roaming allowed.
        setPref(PrefKeys.networkTypeKey(), "wlan");
        assertFalse(state.isOnline());

        // With no active network at all, the state reports offline.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(state.isOnline());

        connect(ConnectivityManager.TYPE_WIFI, false);
        // Clears the INTERNET grant flag that startDevice set, then reruns onCreate so the
        // services are rebuilt. A new NetworkState must then be fetched.
        final PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        final int internet = Arrays.asList(info.requestedPermissions).indexOf(Manifest.permission.INTERNET);
        info.requestedPermissionsFlags[internet] &= ~PackageInfo.REQUESTED_PERMISSION_GRANTED;
        app().onCreate();
        state = ComponentRegistry.getAppServices().getNetworkState();
        // Without the permission the app reports offline and not on Wi-Fi, even though a Wi-Fi
        // network is connected.
        assertFalse(state.isOnline());
        assertFalse(state.isWifiConnected());
    }


    @Test
    public void defaultChannelsAndNotifierPostOnItsChannel() {
        final NotificationManager manager = app().getSystemService(NotificationManager.class);
        // The test creates no channels itself, so these must come from the app's start in
        // startDevice.
        final NotificationChannel update = manager.getNotificationChannel("channel_update");
        assertEquals("Updates", update.getName().toString());
        assertEquals("Map data downloads", update.getDescription());
        final NotificationChannel gps = manager.getNotificationChannel("channel_gps");
        assertEquals("Position", gps.getName().toString());
        assertEquals("Location updates and stamp reminders", gps.getDescription());

        // Posts with id 7, the id the shadow manager looks up below.
        ComponentRegistry.getAppServices().getNotificationChannels().createNotifier(app(), "channel_update").post(7, "T", "X");
        final Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("channel_update", posted.getChannelId());
        assertEquals("T", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("X", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }


    @Test
    public void releaseAndDevUpdateUrls() {
        // Set before the URLs are built so every getter uses the test host.
        System.setProperty("de.valrovik.update.base", "http://host.example/");
        final UpdateUrls urls = ComponentRegistry.getAppServices().getUpdateUrls();
        // The release path pairs the version name with a tag; for version 1.0 it reads "1.0/r1-0".
        assertEquals("1.0/r1-0", urls.getVersionPath());
        assertEquals("http://host.example/update/1.0/r1-0/dataset.xml", urls.getDatasetUrl(urls.getVersionPath()));
        assertEquals("http://host.example/update/p/apk.xml", urls.getApkUrl("p"));
        // Only the last seven digits are kept: 123456789 becomes 3456789.
        assertEquals(3456789, urls.limitToSevenDigits(123456789));

        // Swaps in an app handler whose VersionInfo injector yields "1.2-beta3", so a new
        // UpdateUrls sees a development name; the handler's other parts are left null.
        ComponentRegistry.setAppHandler(new AppHandler(VersionInfoMembersInjector.create(() -> "1.2-beta3"),
                null, null, null, null, null));
        final UpdateUrls dev = new UpdateUrls("x");
        // A development name puts URLs under "test/", and its path tag becomes dev-beta3.
        assertEquals("1.2-beta3/dev-beta3", dev.getVersionPath());
        assertEquals("http://host.example/update/test/1.2-beta3/dev-beta3/apk.xml", dev.getApkUrl(dev.getVersionPath()));
        assertEquals("http://host.example/update/test/p/dataset.xml", dev.getDatasetUrl("p"));
    }

}
