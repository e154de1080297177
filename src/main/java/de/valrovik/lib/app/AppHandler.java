/*
 * Holds one dagger MembersInjector per screen type and applies it when a screen calls the matching
 * inject method, so the configuration chosen at app start reaches that screen. It also keeps a
 * single source-selector listener. addListener replaces the previous one, and getSourceListener
 * returns the last one set, or null before any call. All injectors are fixed in the constructor;
 * only the listener changes afterwards.
 */
package de.valrovik.lib.app;

import dagger.MembersInjector;

import de.valrovik.lib.ui.SourceSelectorFragment;
import de.valrovik.lib.ui.activity.IntroActivity;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.lib.ui.activity.SplashActivity;
import de.valrovik.lib.ui.fragment.HelpFragment;
import de.valrovik.lib.ui.fragment.SearchResultFragment;
import de.valrovik.lib.version.VersionInfo;

/**
 * Hands the app's configuration to the screens through their members injectors, and passes the
 * source selector's events to the current listener.
 */
public class AppHandler {

    private final MembersInjector<VersionInfo> versionInfoInjector;

    private final MembersInjector<NavActivity> navActivityInjector;

    private final MembersInjector<IntroActivity> introActivityInjector;

    private final MembersInjector<SplashActivity> splashActivityInjector;

    private final MembersInjector<SearchResultFragment> searchResultFragmentInjector;

    private final MembersInjector<HelpFragment> helpFragmentInjector;

    /**
     * Null until addListener is first called; callers of getSourceListener must handle that.
     */
    private SourceSelectorFragment.Listener sourceListener;


    public AppHandler(final MembersInjector<VersionInfo> versionInfoInjector,
                      final MembersInjector<NavActivity> navActivityInjector,
                      final MembersInjector<IntroActivity> introActivityInjector,
                      final MembersInjector<SplashActivity> splashActivityInjector,
                      final MembersInjector<SearchResultFragment> searchResultFragmentInjector,
                      final MembersInjector<HelpFragment> helpFragmentInjector) {
        this.versionInfoInjector = versionInfoInjector;
        this.navActivityInjector = navActivityInjector;
        this.introActivityInjector = introActivityInjector;
        this.splashActivityInjector = splashActivityInjector;
        this.searchResultFragmentInjector = searchResultFragmentInjector;
        this.helpFragmentInjector = helpFragmentInjector;
    }


    /**
     * The overloaded inject methods pick their injector by the static type of the argument, while
     * the activity variants have distinct names instead.
     */
    public void inject(final VersionInfo versionInfo) {
        versionInfoInjector.injectMembers(versionInfo);
    }


    public void injectNavActivity(final NavActivity activity) {
        navActivityInjector.injectMembers(activity);
    }


    public void injectIntroActivity(final IntroActivity activity) {
        introActivityInjector.injectMembers(activity);
    }


    public void injectSplashActivity(final SplashActivity activity) {
        splashActivityInjector.injectMembers(activity);
    }


    public void inject(final SearchResultFragment fragment) {
        searchResultFragmentInjector.injectMembers(fragment);
    }


    public void inject(final HelpFragment fragment) {
        helpFragmentInjector.injectMembers(fragment);
    }


    /**
     * Sets the listener that gets the source selector's events (the current SplashActivity).
     */
    public void addListener(final SourceSelectorFragment.Listener listener) {
        // A single field, not a list: a second call drops the first listener, so only the latest
        // registrant hears the source selector's events.
        this.sourceListener = listener;
    }


    public SourceSelectorFragment.Listener getSourceListener() {
        return sourceListener;
    }

}
