/*
 * Copies three Boolean feature flags (info points, stamps, tourist info) from their providers into
 * a NavActivity when injectMembers runs. The constructor and create only store the providers and
 * read nothing. Every injection therefore calls get() on each provider anew.
 */
package de.valrovik.lib.ui.activity;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets the fields of a NavActivity from the providers given at construction.
 */
public final class NavActivityMembersInjector
    implements MembersInjector<NavActivity> {
  private final Provider<Boolean> hasInfoPointsProvider;
  private final Provider<Boolean> hasStampsProvider;
  private final Provider<Boolean> hasTouristInfoProvider;

  public NavActivityMembersInjector(
      Provider<Boolean> hasInfoPointsProvider,
      Provider<Boolean> hasStampsProvider,
      Provider<Boolean> hasTouristInfoProvider) {
    this.hasInfoPointsProvider = hasInfoPointsProvider;
    this.hasStampsProvider = hasStampsProvider;
    this.hasTouristInfoProvider = hasTouristInfoProvider;
  }

  public static MembersInjector<NavActivity> create(
      Provider<Boolean> hasInfoPointsProvider,
      Provider<Boolean> hasStampsProvider,
      Provider<Boolean> hasTouristInfoProvider) {
    return new NavActivityMembersInjector(hasInfoPointsProvider, hasStampsProvider, hasTouristInfoProvider);
  }

  @Override
  public void injectMembers(NavActivity instance) {
    // A null instance is rejected before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The fields are set in this fixed order, so a provider that throws leaves the fields after it
    // unassigned.
    instance.hasInfoPoints = hasInfoPointsProvider.get();
    instance.hasStamps = hasStampsProvider.get();
    instance.hasTouristInfo = hasTouristInfoProvider.get();
  }
}
