package de.valrovik.lib.app;

import b.a;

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

    private final a<VersionInfo> versionInfoInjector;

    private final a<NavActivity> navActivityInjector;

    private final a<IntroActivity> introActivityInjector;

    private final a<SplashActivity> splashActivityInjector;

    private final a<SearchResultFragment> searchResultFragmentInjector;

    private final a<HelpFragment> helpFragmentInjector;

    private SourceSelectorFragment.Listener sourceListener;


    public AppHandler(final a<VersionInfo> versionInfoInjector,
                      final a<NavActivity> navActivityInjector,
                      final a<IntroActivity> introActivityInjector,
                      final a<SplashActivity> splashActivityInjector,
                      final a<SearchResultFragment> searchResultFragmentInjector,
                      final a<HelpFragment> helpFragmentInjector) {
        this.versionInfoInjector = versionInfoInjector;
        this.navActivityInjector = navActivityInjector;
        this.introActivityInjector = introActivityInjector;
        this.splashActivityInjector = splashActivityInjector;
        this.searchResultFragmentInjector = searchResultFragmentInjector;
        this.helpFragmentInjector = helpFragmentInjector;
    }


    public void inject(final VersionInfo versionInfo) {
        versionInfoInjector.a(versionInfo);
    }


    public void injectNavActivity(final NavActivity activity) {
        navActivityInjector.a(activity);
    }


    public void injectIntroActivity(final IntroActivity activity) {
        introActivityInjector.a(activity);
    }


    public void injectSplashActivity(final SplashActivity activity) {
        splashActivityInjector.a(activity);
    }


    public void inject(final SearchResultFragment fragment) {
        searchResultFragmentInjector.a(fragment);
    }


    public void inject(final HelpFragment fragment) {
        helpFragmentInjector.a(fragment);
    }


    /**
     * Sets the listener that gets the source selector's events (the current SplashActivity).
     */
    public void addListener(final SourceSelectorFragment.Listener listener) {
        this.sourceListener = listener;
    }


    public SourceSelectorFragment.Listener getSourceListener() {
        return sourceListener;
    }

}
