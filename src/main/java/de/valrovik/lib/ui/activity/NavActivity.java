package de.valrovik.lib.ui.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;

import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.R;
import de.valrovik.lib.app.AppServices;
import de.valrovik.lib.app.ComponentRegistry;
import de.valrovik.lib.poi.GeofenceTracker;
import de.valrovik.lib.poi.PoiViewModel;
import de.valrovik.lib.poi.StampDialogs;
import de.valrovik.lib.ui.BaseActivity;
import de.valrovik.lib.ui.SearchableFragment;

import java.util.HashSet;
import java.util.Set;

/**
 * Main drawer navigation screen. The info point, stamp and tourist info entries depend on injected
 * flags, and NFC is handled only when hasStamps is set.
 */
public class NavActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback {


    private NavController navController;
    private DrawerLayout drawerLayout;


    private NfcAdapter nfcAdapter;
    private PoiViewModel nfcModel;

    private GeofenceTracker geofenceTracker;

    /** Between onResume and onPause, the time the adapter takes dispatch calls. */
    private boolean resumed;

    boolean hasInfoPoints;
    boolean hasStamps;
    boolean hasTouristInfo;

    /**
     * Routes NDEF intents for the tag URLs to this activity, only while it is resumed.
     */
    private void enableNfcDispatch() {

        // The model stores true when the device has no NFC adapter or it is switched off. In that
        // case nothing is registered.
        nfcModel.setNfcUnavailable(nfcAdapter == null || !nfcAdapter.isEnabled());
        if(nfcModel.isNfcUnavailable())
            return;

        Intent intent = new Intent(getApplicationContext(), NavActivity.class);
        // SINGLE_TOP delivers a matched tag to this running instance through onNewIntent instead
        // of a new activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        IntentFilter[] filter = new IntentFilter[1];
        filter[0] = new IntentFilter();
        filter[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filter[0].addDataScheme("https");
        filter[0].addDataAuthority("nfc-host.example", null);
        // Matches every https path on the host above.
        filter[0].addDataPath("/", PatternMatcher.PATTERN_PREFIX);

        // Foreground dispatch may only be enabled while the activity is resumed. Otherwise this
        // returns without registering.
        if( !resumed )
            return;

        nfcAdapter.enableForegroundDispatch(this, pendingIntent, filter, null);
    }

    /**
     * Releases the foreground dispatch set by {@link #enableNfcDispatch()} while resumed.
     */
    private void disableNfcDispatch() {

        // Dispatch can only be released while resumed, the same rule as enabling it.
        if( !resumed )
            return;

        if (nfcAdapter != null && nfcAdapter.isEnabled())
            nfcAdapter.disableForegroundDispatch(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Injection runs before super.onCreate, so the feature flags are set before the menu below
        // reads them.
        ComponentRegistry.getAppHandler().injectNavActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav);

        drawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Hide top bar title right of NavDrawer icon
        getSupportActionBar().setTitle("");


        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The cast assumes nav_host_fragment in activity_nav is a NavHostFragment.
        navController = navHostFragment.getNavController();

        NavigationView navigationView = findViewById(R.id.nav_view);


        Menu menu = navigationView.getMenu();

        NavigationUI.setupWithNavController(navigationView, navController);

        //make feature dependent menu entries concealable
        Set<Integer> fragmentSet = new HashSet<>();
        // A hidden entry is also left out of the top-level set.
        if(hasInfoPoints)
            fragmentSet.add(R.id.fragment_infopoints);
        else
            menu.findItem(R.id.fragment_infopoints).setVisible(false);

        if(hasStamps)
            fragmentSet.add(R.id.fragment_stamps);
        else
            menu.findItem(R.id.fragment_stamps).setVisible(false);

        if(hasTouristInfo)
            fragmentSet.add(R.id.fragment_touristinfo);
        else
            menu.findItem(R.id.fragment_touristinfo).setVisible(false);


        // These destinations are always top level, so the toolbar shows the drawer icon there
        // instead of a back arrow.
        fragmentSet.add(R.id.fragment_trackbrowse);
        fragmentSet.add(R.id.fragment_map);
        fragmentSet.add(R.id.fragment_help);
        fragmentSet.add(R.id.fragment_info);


        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        fragmentSet.add(R.id.drawer_layout);
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(fragmentSet)
                .setOpenableLayout(drawerLayout)
                .build();




        //weist dem Toolbar ein NavController zu und sorgt für Zurück-Pfeil
        //dieser erscheint nur, wenn nicht top-level
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration);

        navigationView.setNavigationItemSelectedListener(this);


        //Start listening NFC
        if(hasStamps) {

            nfcAdapter = NfcAdapter.getDefaultAdapter(this);

            nfcModel = new ViewModelProvider(this).get(PoiViewModel.class);
            // The observer follows this activity's lifecycle. It registers or releases dispatch
            // whenever the model state changes.
            nfcModel.getDialogVisible().observe(this, enabled -> {
                if (enabled) {
                    this.enableNfcDispatch();
                } else {
                    this.disableNfcDispatch();
                }
            });
            // Initial value for the observer above.
            nfcModel.setNfcUnavailable(nfcAdapter == null || !nfcAdapter.isEnabled());


            geofenceTracker = new GeofenceTracker(getAppServices(), nfcModel);

            // While the user is inside a station's geofence, the stamping dialog asks for its tag.
            // Closing it stops reading and drops a tag it did not take (a destroyed activity's
            // dialog leaves both to the new one).
            nfcModel.getGeofenceActive().observe(this, active -> {
                if (active) {
                    nfcModel.setDialogVisible(true);
                    AlertDialog shown = StampDialogs.getInstance().showStampDialog(this, 0, nfcModel.isNfcUnavailable(), this::onStampTag);
                    if (shown != null)
                        shown.setOnDismissListener(d -> {
                            if (!isDestroyed()) {
                                nfcModel.setDialogVisible(false);
                                nfcModel.setLastNfcTag(null);
                            }
                        });
                }
            });
            nfcModel.getLastNfcTag().observe(this, this::onStampTag);
        }
    }

    /**
     * Records a station's tag (read by NFC or typed) when it belongs to a station nearby.
     */
    private void onStampTag(String tag) {
        if (tag == null || !Boolean.TRUE.equals(nfcModel.getGeofenceActive().getValue()))
            return;
        nfcModel.setLastNfcTag(null);
        nfcModel.setDialogVisible(false);
        StampDialogs.getInstance().dismissDialog();
        boolean stored = nfcModel.findPoiByNfcTag(tag) != null;
        if (stored)
            JNIGlue.getInstance().markRecordedTag(tag);
        StampDialogs.getInstance().showNfcStoredDialog(this, stored, () -> {
            if (navController.getCurrentDestination().getId() != R.id.fragment_stamps)
                navController.navigate(R.id.fragment_stamps);
            else // a fresh stamp status in place of the one shown reads the new stamp
                navController.navigate(R.id.fragment_stamps, null,
                        new NavOptions.Builder().setPopUpTo(R.id.fragment_stamps, true).build());
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // geofenceTracker exists only when hasStamps was set, hence the null check.
        if (geofenceTracker != null)
            geofenceTracker.stop();
        StampDialogs.getInstance().dismissDialog();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        //navigation drawer item clicked

        // This check prevents the same fragment from being added twice on top of each other.
        if ((menuItem.getItemId() != navController.getCurrentDestination().getId()) && !navController.popBackStack(menuItem.getItemId(), false)) {
            // Reached only when the item is neither the current destination nor on the back stack.
            // A successful popBackStack has already shown it.
            navController.navigate(menuItem.getItemId());
        }


        drawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String nfcTags = intent.getDataString();

        String nfcTagDelta = null;
        // Keeps the text between the first and second '=', e.g. "...?t=42" gives "42". Without '='
        // the model receives null.
        if(nfcTags.contains("=")){
            nfcTagDelta = nfcTags.split("=", -1)[1];
        }

        nfcModel.setLastNfcTag(nfcTagDelta);
    }

    @Override
    protected void onPause() {
        super.onPause();
        disableNfcDispatch();
        resumed = false;
    }



    // ------------------------------------- Permissions -----------------------------------------

    /**
     * mit {@link #requestPermissions(String[], int)} angestoßen
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        AppServices services = getAppServices();
        // Both services receive every result with the same arguments.
        services.getPermissionService().onRequestPermissionsResult(requestCode, permissions, grantResults);
        services.getGpsSource().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // ------------------------------------- Search ----------------------------------------------

    @Override
    public boolean onSearchRequested() {


        boolean doSearch = false;


        // Find Main-Navigation Fragments
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);


        //Get the currently shown fragment from Main-Nav
        FragmentManager fM = navHostFragment.getChildFragmentManager();
        // The primary navigation fragment of the host's child manager is the destination currently
        // shown.
        Fragment currentFragment = fM.getPrimaryNavigationFragment();

        //If searchable...
        if(currentFragment instanceof SearchableFragment){
            doSearch = true;
            ((SearchableFragment) currentFragment).onSearchRequested();
        }



        // True only when the shown fragment handles search itself.
        return doSearch;
    }


    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Reading that was asked for before this resume is registered now.
        if (nfcModel != null && Boolean.TRUE.equals(nfcModel.getDialogVisible().getValue()))
            enableNfcDispatch();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppServices services = getAppServices();
        // Attached on every start, so permission requests go through the visible instance.
        services.getPermissionService().attach(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
