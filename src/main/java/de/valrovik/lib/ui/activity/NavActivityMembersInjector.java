package de.valrovik.lib.ui.activity;

import b.a;

/**
 * Sets the fields of a NavActivity from the providers given at construction.
 */
public final class NavActivityMembersInjector
    implements a<NavActivity> {
  private final d.a.a<Boolean> hasInfoPointsProvider;
  private final d.a.a<Boolean> hasStampsProvider;
  private final d.a.a<Boolean> hasTouristInfoProvider;

  public NavActivityMembersInjector(
      d.a.a<Boolean> hasInfoPointsProvider,
      d.a.a<Boolean> hasStampsProvider,
      d.a.a<Boolean> hasTouristInfoProvider) {
    this.hasInfoPointsProvider = hasInfoPointsProvider;
    this.hasStampsProvider = hasStampsProvider;
    this.hasTouristInfoProvider = hasTouristInfoProvider;
  }

  public static a<NavActivity> create(
      d.a.a<Boolean> hasInfoPointsProvider,
      d.a.a<Boolean> hasStampsProvider,
      d.a.a<Boolean> hasTouristInfoProvider) {
    return new NavActivityMembersInjector(hasInfoPointsProvider, hasStampsProvider, hasTouristInfoProvider);
  }

  @Override
  public void a(NavActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.hasInfoPoints = hasInfoPointsProvider.get();
    instance.hasStamps = hasStampsProvider.get();
    instance.hasTouristInfo = hasTouristInfoProvider.get();
  }
}
