/*
 * Keeps the active or idle mode as an in-memory flag that is lost with the object. Only whether
 * setup is done is persisted, in the app's private preference file named after the package. Setup
 * counts as done only while the installer also reports its data installed.
 */
package de.valrovik.lib.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app mode; knows whether setup is done.
 */
public class ModeController implements AppMode {

    private static final String KEY_SETUP_DONE = "setupDone";

    private final SharedPreferences prefs;

    private final Installer installer;

    private boolean active;


    public ModeController(final Context context, final Installer installer) {
        this.prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        this.installer = installer;
    }


    @Override
    public ModeState getState() {
        return active ? ModeState.ACTIVE : ModeState.IDLE;
    }


    @Override
    public void reset() {
        active = false;
    }


    @Override
    public void start() {
        active = true;
    }


    @Override
    public boolean isActive() {
        return active;
    }


    @Override
    public void stop() {
        active = false;
    }


    @Override
    public Installer getSourceManager() {
        return installer;
    }


    @Override
    public boolean isSetupDone() {
        // Both must hold: if the installed data disappears after markReady, this returns false
        // again although the stored flag stays true.
        return prefs.getBoolean(KEY_SETUP_DONE, false) && installer.isInstalled();
    }


    @Override
    public void markReady() {
        if (installer.isInstalled()) {
            prefs.edit().putBoolean(KEY_SETUP_DONE, true).apply();
        }
    }

}
