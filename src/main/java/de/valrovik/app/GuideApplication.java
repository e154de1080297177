/*
 * Sets up the app's shared services when the process starts. onCreate reads the version name and
 * builds an AppHandler whose members injectors carry this app's fixed screen settings. It
 * registers that handler with ComponentRegistry, then registers a MainComponent and a
 * ModeController wired to an Installer. After that it sets the info point name, creates the
 * default notification channels and starts the services, which happens last, after all three
 * registry entries are set.
 */
package de.valrovik.app;

import android.app.Application;
import android.content.pm.PackageManager;

import de.valrovik.app.intro.IntroPagerAdapter;
import de.valrovik.lib.app.AppHandler;
import de.valrovik.lib.app.ComponentRegistry;
import de.valrovik.lib.app.Installer;
import de.valrovik.lib.app.MainComponent;
import de.valrovik.lib.app.ModeController;
import de.valrovik.lib.info.Poi;
import de.valrovik.lib.ui.activity.IntroActivityMembersInjector;
import de.valrovik.lib.ui.activity.NavActivityMembersInjector;
import de.valrovik.lib.ui.activity.SplashActivityMembersInjector;
import de.valrovik.lib.ui.fragment.HelpFragmentMembersInjector;
import de.valrovik.lib.ui.fragment.SearchResultFragmentMembersInjector;
import de.valrovik.lib.version.VersionInfoMembersInjector;

/**
 * The app's start: creates the services with this app's configuration and registers them.
 */
public class GuideApplication extends Application {

    /**
     * Reads versionName for this app's own package. NameNotFoundException is wrapped in an
     * unchecked IllegalStateException, so onCreate fails at once instead of going on without a
     * version.
     */
    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Read once into a local, so the supplier below returns the same string each time without
        // asking the package manager again.
        final String versionName = getVersionName();
        // Every supplier passed here returns a constant, so these screen settings are fixed for
        // this app rather than read from preferences. IntroPagerAdapter::new gives the intro and
        // splash screens a new adapter each time the supplier is asked.
        ComponentRegistry.setAppHandler(new AppHandler(
                VersionInfoMembersInjector.create(() -> versionName),
                // info points, stamps, tourist info
                NavActivityMembersInjector.create(() -> true, () -> true, () -> true),
                IntroActivityMembersInjector.create(IntroPagerAdapter::new),
                SplashActivityMembersInjector.create(IntroPagerAdapter::new),
                // show info directly, can set home position
                SearchResultFragmentMembersInjector.create(() -> false, () -> true),
                // audio only, tour guide, tourist info
                HelpFragmentMembersInjector.create(() -> false, () -> true, () -> true)));

        // The same MainComponent instance is registered and then used below, so the channels and
        // services started here are the ones other code gets from
        // ComponentRegistry.getAppServices().
        final MainComponent services = new MainComponent(this);
        ComponentRegistry.setAppServices(services);
        ComponentRegistry.setModeController(new ModeController(this, new Installer(this)));

        Poi.setInfoPointName("elmi_poi");
        services.getNotificationChannels().createDefaultChannels();
        services.startServices();
    }

}
