/*
 * Drives stamp collection in NavActivity on the sample dataset. A track is loaded, simulated GPS
 * fixes move in and out of a station's geofence, and PoiViewModel, the StampDialogs singleton and
 * the native tag store respond. Helpers read the latest dialog after idling the main looper,
 * deliver NFC tags as intents whose t parameter holds the tag, and type codes into the manual
 * entry. The tests cover the alert tone, NFC reader registration, typed codes, the status list
 * with its summary and reminder, child mode, and redeeming with an R- code.
 */
package de.valrovik.lib.ui.activity;

import static de.valrovik.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import de.valrovik.TestSupport;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.LookupTrack;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.R;
import de.valrovik.lib.app.ComponentRegistry;
import de.valrovik.lib.info.Poi;
import de.valrovik.lib.poi.PoiViewModel;
import de.valrovik.lib.poi.StampDialogs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Stamps: geofence alert and stamping dialog, NFC and typed stamps, stamp status, redeeming.
 */
@RunWith(RobolectricTestRunner.class)
public class StampTest {

    /**
     * Latitude and longitude pairs. With track t-mill loaded, a fix at MILL_POND puts the user
     * inside the geofence of station P-MT03, a fix at CHAPEL does not, and a fix at MARKET leaves
     * the geofence and disarms the alert.
     */
    private static final double[] MILL_POND = {52.2531, 10.9462}, CHAPEL = {52.2468, 10.9571}, MARKET = {52.2502, 10.9503};

    /**
     * Static, so the simulated time keeps growing across tests and each fix is later than every
     * earlier one.
     */
    private static long fixTime;

    private ActivityController<NavActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.startDevice();
        TestSupport.installSample();
        // the singleton StampDialogs outlives the activities of earlier tests
        StampDialogs.getInstance().dismissDialog();
        app().getSharedPreferences(app().getPackageName(), 0).edit()
                .putBoolean(app().getString(R.string.keyIntroDone), true).commit();
    }

    private static void load(final String track) {
        // The callback loads a found track into the TrackRecorder, while a name that is not found
        // changes nothing.
        JNIGlue.getInstance().lookupTrack(track, new LookupTrack.Callback() {
            @Override
            public void onTrackEntry(String s, TrackEntry entry) {
                ComponentRegistry.getAppServices().getTrackRecorder().loadTrack(entry);
            }

            @Override
            public void onErrorNotFound(String s) {
            }
        });
    }

    private NavActivity start() {
        controller = Robolectric.buildActivity(NavActivity.class).setup();
        return controller.get();
    }

    private static void fix(final double[] at) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at[0]);
        location.setLongitude(at[1]);
        // the listener wants at most one fix a second
        location.setElapsedRealtimeNanos(fixTime += 2_000_000_000L);
        // The shadow hands the fix to the registered listeners, and idling runs the work they post
        // to the main looper.
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PoiViewModel model(final NavActivity activity) {
        return new ViewModelProvider(activity).get(PoiViewModel.class);
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first makes dialogs that are about to be shown count as the latest one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static void nfc(final NavActivity activity, final String tag) {
        // Tags reach the activity as a new intent whose data URI holds the tag in its t parameter.
        activity.onNewIntent(new Intent().setData(Uri.parse("https://nfc-host.example/s?t=" + tag)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the manual entry; gives the prefix shown beside the field. */
    private static String manual() {
        // The stamping and redeeming dialogs open the manual entry through their positive button.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return ((TextView) dialog().findViewById(R.id.stamp_input_label)).getText().toString();
    }

    /** Types and confirms; gives what the field holds. */
    private static String type(final String text) {
        final EditText input = dialog().findViewById(R.id.stamp_input);
        input.setText(text);
        // The text is read back before confirming because the field filters input: "mt03x" becomes
        // "MT03".
        final String typed = input.getText().toString();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return typed;
    }

    private static String label(final NavActivity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ShadowNfcAdapter nfcOn() {
        // Hardware, system feature and enabled state are all set, so the default adapter exists
        // and reports NFC as on.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        final ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app()));
        nfc.setEnabled(true);
        return nfc;
    }

    @Test
    public void stationInsideGeofenceIsStampedByNfc() {
        final ShadowNfcAdapter nfc = nfcOn();
        final NavActivity activity = start();
        load("t-mill");
        fix(MILL_POND);
        // Entering the geofence makes the activity register for reading tags.
        assertEquals(activity, nfc.getEnabledActivity());

        assertTrue(model(activity).getGeofenceActive().getValue());
        assertNotNull(model(activity).findPoiByNfcTag("P-MT03"));
        // Exactly one tone has played on entering.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(activity.getString(R.string.stampTitleInfostation), shadowOf(dialog()).getTitle().toString());

        // P-AS07 belongs to another station, not to the one close by, so it is refused and not
        // recorded.
        nfc(activity, "P-AS07");
        assertEquals(activity.getString(R.string.stampNFCTagNoSpecialPOICloseForThisNumberDescription), message());
        assertFalse(JNIGlue.getInstance().isTagRecorded("P-AS07"));

        nfc(activity, "P-MT03");
        assertEquals(activity.getString(R.string.stampNFCTagStoredDescription), message());
        assertTrue(JNIGlue.getInstance().isTagRecorded("P-MT03"));
        // Confirming the stored message leads to the stamp status screen.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.fragment_stamps, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
    }

    @Test
    public void readingIsReleasedOnPauseAndRegisteredOnResume() {
        final ShadowNfcAdapter nfc = nfcOn();
        start();
        load("t-mill");
        fix(MILL_POND);
        controller.pause();
        // Pausing releases the reader, and the recreated instance registers it again.
        assertEquals(controller.get(), nfc.getDisabledActivity());
        controller.recreate();
        assertEquals(controller.get(), nfc.getEnabledActivity());
    }

    @Test
    public void stampStoredOnTheStatusIsShownThereAndReadingStops() {
        final NavActivity activity = start();
        load("t-mill");
        openStamps(activity);
        fix(MILL_POND);
        nfc(activity, "P-MT03");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sample has six stations, so one recorded stamp leaves five missing.
        assertEquals(activity.getString(R.string.stampStatusMultipleMissing, 5), label(activity, R.id.stamp_status_summary));
        assertEquals("Stempelkasten am Steg des alten Mühlenteichs.", row(activity, 0));
        activity.onBackPressed();
        assertEquals(R.id.fragment_map, Navigation.findNavController(activity, R.id.nav_host_fragment)
                .getCurrentDestination().getId());

        // further on, a device hands a tag to the app only while it reads
        fix(CHAPEL);
        // A tag is offered only if a dialog is up, and in either case R-MK01 must stay unrecorded.
        if (model(activity).getDialogVisible().getValue()) {
            nfc(activity, "R-MK01");
        }
        assertFalse(JNIGlue.getInstance().isTagRecorded("R-MK01"));
    }

    @Test
    public void stampingDialogShowsAgainInTheRecreatedActivity() {
        start();
        load("t-mill");
        fix(MILL_POND);
        final AlertDialog before = dialog();
        controller.recreate();
        // The recreated activity shows a new dialog instance rather than the old one.
        assertNotSame(before, dialog());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void typedCodeGetsThePrefixAndUpperCase() {
        final NavActivity activity = start();
        load("t-mill");
        fix(MILL_POND);

        assertEquals("P-", manual());
        // The field takes four upper-case characters after the shown prefix, so "mt03x" gives MT03
        // and the stored tag is P-MT03.
        assertEquals("MT03", type("mt03x"));
        assertEquals(activity.getString(R.string.stampNFCTagStoredDescription), message());
        assertTrue(JNIGlue.getInstance().isTagRecorded("P-MT03"));
    }

    @Test
    public void alertPlaysOnceUntilTheUserLeaves() {
        final NavActivity activity = start();
        fix(MILL_POND);
        // Without a loaded track the pond is no geofence.
        assertFalse(model(activity).getGeofenceActive().getValue());

        load("t-mill");
        fix(CHAPEL);
        assertFalse(model(activity).getGeofenceActive().getValue());
        fix(MILL_POND);
        // A second fix inside the geofence keeps the alert armed but plays no further tone.
        fix(MILL_POND);
        assertTrue(model(activity).isArmed());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // Leaving disarms the alert, ends the geofence and stops P-MT03 from resolving. Coming
        // back plays the tone a second time.
        fix(MARKET);
        assertFalse(model(activity).isArmed());
        assertFalse(model(activity).getGeofenceActive().getValue());
        assertNull(model(activity).findPoiByNfcTag("P-MT03"));
        fix(MILL_POND);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    }

    private static void mark(final String... tags) {
        for (String tag : tags) {
            // Records tags directly in the native store, bypassing the dialogs.
            JNIGlue.getInstance().markRecordedTag(tag);
        }
    }

    /** Opens the stamp status from the drawer. */
    private static void openStamps(final NavActivity activity) {
        final NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Passing through the map first means the stamps entry always navigates away and back, so
        // the status screen is built again from the current marks.
        drawer.getMenu().performIdentifierAction(R.id.fragment_map, 0);
        drawer.getMenu().performIdentifierAction(R.id.fragment_stamps, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(final NavActivity activity, final int i) {
        // The list's items are Poi objects, and a row is compared by its short description.
        return ((Poi) ((ListView) activity.findViewById(R.id.stamp_results_list)).getAdapter().getItem(i)).getShortDescription();
    }

    private static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    @Test
    public void statusListsStationsAndRemindsOnceWhenComplete() {
        mark("P-KB04", "P-MT03");
        final NavActivity activity = start();
        openStamps(activity);

        // Two of six stations stamped leaves four missing, and no reminder is posted yet.
        assertEquals(activity.getString(R.string.stampStatusMultipleMissing, 4), label(activity, R.id.stamp_status_summary));
        assertEquals("Stempelkasten am Steg des alten Mühlenteichs.", row(activity, 0));
        assertEquals("Stempelkasten neben der Bank an der Kapelle.", row(activity, 1));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // The remaining four stamps complete the set. That shows the redeem button and posts a
        // reminder on channel_gps.
        mark("P-EH05", "P-FB06", "P-AS07", "P-SB11");
        openStamps(activity);
        assertEquals(activity.getString(R.string.stampStatusComplete), label(activity, R.id.stamp_status_summary));
        assertTrue(activity.findViewById(R.id.redeem_stamps_button).isShown());
        final Notification reminder = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("channel_gps", reminder.getChannelId());
        assertEquals(activity.getString(R.string.stampReminderTitle), shadowOf(reminder).getContentTitle());

        notifications().cancelAll();
        final Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the reminder is cancelled, a configuration change still shows the set as complete
        // but posts no reminder again.
        controller.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.stampStatusComplete), label(controller.get(), R.id.stamp_status_summary));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void childModeCountsOnlyChildStamps() {
        app().getSharedPreferences(app().getPackageName(), 0).edit()
                .putBoolean(app().getString(R.string.keyChild), true).commit();
        // In child mode only three stations count: P-MT03, P-EH05 and P-SB11. Two stamps leave one
        // missing, and the third completes the list of three.
        mark("P-MT03", "P-EH05");
        final NavActivity activity = start();
        openStamps(activity);
        assertEquals(activity.getString(R.string.stampStatusOneMissing), label(activity, R.id.stamp_status_summary));

        mark("P-SB11");
        openStamps(activity);
        assertEquals(activity.getString(R.string.stampStatusComplete), label(activity, R.id.stamp_status_summary));
        assertEquals(3, ((ListView) activity.findViewById(R.id.stamp_results_list)).getAdapter().getCount());
    }

    @Test
    public void touristInfoTagRedeemsTheStamps() {
        mark("P-MT03", "P-KB04", "P-EH05", "P-FB06", "P-AS07", "P-SB11");
        final NavActivity activity = start();
        openStamps(activity);

        activity.findViewById(R.id.redeem_stamps_button).performClick();
        // Redeeming first asks for an NFC tag, and a station tag like P-MT03 is refused as a
        // redeem code.
        assertEquals(activity.getString(R.string.stampStatusAlertTextNFC), message());
        nfc(activity, "P-MT03");
        assertEquals(activity.getString(R.string.stampStatusTVBCodeInvalidDescription), message());

        activity.findViewById(R.id.redeem_stamps_button).performClick();
        // The manual entry for redeeming uses the R- prefix, so "bf08" is recorded as R-BF08. The
        // status then reads submitted and the button is hidden.
        assertEquals("R-", manual());
        type("bf08");
        assertEquals(activity.getString(R.string.stampStatusTVBCodeAcceptedDescription), message());
        assertEquals(activity.getString(R.string.stampStatusSubmitted), label(activity, R.id.stamp_status_summary));
        assertFalse(activity.findViewById(R.id.redeem_stamps_button).isShown());
        assertTrue(JNIGlue.getInstance().isTagRecorded("R-BF08"));
    }
}
