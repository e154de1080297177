package de.valrovik.lib.ui.activity;

import b.a;

import de.valrovik.lib.ui.PageProvider;

/**
 * Sets the fields of a SplashActivity from the providers given at construction.
 */
public final class SplashActivityMembersInjector
    implements a<SplashActivity> {
  private final d.a.a<PageProvider> introPagesProvider;

  public SplashActivityMembersInjector(
      d.a.a<PageProvider> introPagesProvider) {
    this.introPagesProvider = introPagesProvider;
  }

  public static a<SplashActivity> create(
      d.a.a<PageProvider> introPagesProvider) {
    return new SplashActivityMembersInjector(introPagesProvider);
  }

  @Override
  public void a(SplashActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.introPages = introPagesProvider.get();
  }
}
