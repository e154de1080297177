/*
 * Fills a SplashActivity's introPages field from a Provider stored at construction. Nothing is
 * read until injectMembers runs, and each call asks the provider again.
 */
package de.valrovik.lib.ui.activity;

import dagger.MembersInjector;
import javax.inject.Provider;

import de.valrovik.lib.ui.PageProvider;

/**
 * Sets the fields of a SplashActivity from the providers given at construction.
 */
public final class SplashActivityMembersInjector
    implements MembersInjector<SplashActivity> {
  private final Provider<PageProvider> introPagesProvider;

  public SplashActivityMembersInjector(
      Provider<PageProvider> introPagesProvider) {
    this.introPagesProvider = introPagesProvider;
  }

  public static MembersInjector<SplashActivity> create(
      Provider<PageProvider> introPagesProvider) {
    return new SplashActivityMembersInjector(introPagesProvider);
  }

  @Override
  public void injectMembers(SplashActivity instance) {
    // A null instance fails here, before the provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.introPages = introPagesProvider.get();
  }
}
