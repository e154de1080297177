package de.valrovik.lib.ui.fragment;

import b.a;

/**
 * Sets the three Boolean fields of a HelpFragment from the providers given at construction.
 */
public final class HelpFragmentMembersInjector
    implements a<HelpFragment> {
  private final d.a.a<Boolean> audioOnlyProvider;
  private final d.a.a<Boolean> tourGuideProvider;
  private final d.a.a<Boolean> touristInfoProvider;

  public HelpFragmentMembersInjector(
      d.a.a<Boolean> audioOnlyProvider,
      d.a.a<Boolean> tourGuideProvider,
      d.a.a<Boolean> touristInfoProvider) {
    this.audioOnlyProvider = audioOnlyProvider;
    this.tourGuideProvider = tourGuideProvider;
    this.touristInfoProvider = touristInfoProvider;
  }

  public static a<HelpFragment> create(
      d.a.a<Boolean> audioOnlyProvider,
      d.a.a<Boolean> tourGuideProvider,
      d.a.a<Boolean> touristInfoProvider) {
    return new HelpFragmentMembersInjector(
        audioOnlyProvider, tourGuideProvider, touristInfoProvider);
  }

  @Override
  public void a(HelpFragment instance) {
    // A null instance fails before any provider is read.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The providers are read on every call, in this order.
    instance.audioOnly = audioOnlyProvider.get();
    instance.tourGuide = tourGuideProvider.get();
    instance.touristInfo = touristInfoProvider.get();
  }
}
