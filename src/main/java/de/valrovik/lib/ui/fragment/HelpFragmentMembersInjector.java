/*
 * Dagger members injector for HelpFragment: it copies three Boolean values, each taken from its
 * own Provider, into the fragment's fields. The providers are asked only when injectMembers runs,
 * so each injection can see different values.
 */
package de.valrovik.lib.ui.fragment;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class HelpFragmentMembersInjector
    implements MembersInjector<HelpFragment> {
  private final Provider<Boolean> audioOnlyProvider;
  private final Provider<Boolean> tourGuideProvider;
  private final Provider<Boolean> touristInfoProvider;

  public HelpFragmentMembersInjector(
      Provider<Boolean> audioOnlyProvider,
      Provider<Boolean> tourGuideProvider,
      Provider<Boolean> touristInfoProvider) {
    this.audioOnlyProvider = audioOnlyProvider;
    this.tourGuideProvider = tourGuideProvider;
    this.touristInfoProvider = touristInfoProvider;
  }

  public static MembersInjector<HelpFragment> create(
      Provider<Boolean> audioOnlyProvider,
      Provider<Boolean> tourGuideProvider,
      Provider<Boolean> touristInfoProvider) {
    return new HelpFragmentMembersInjector(
        audioOnlyProvider, tourGuideProvider, touristInfoProvider);
  }

  @Override
  public void injectMembers(HelpFragment instance) {
    // A null fragment is rejected before any provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.audioOnly = audioOnlyProvider.get();
    instance.tourGuide = tourGuideProvider.get();
    instance.touristInfo = touristInfoProvider.get();
  }
}
