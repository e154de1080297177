package de.valrovik.lib.ui.activity;

import b.a;

import de.valrovik.lib.ui.PageProvider;

/**
 * Sets the fields of an IntroActivity from the providers given at construction.
 */
public final class IntroActivityMembersInjector
    implements a<IntroActivity> {
  private final d.a.a<PageProvider> pagesProvider;

  public IntroActivityMembersInjector(
      d.a.a<PageProvider> pagesProvider) {
    this.pagesProvider = pagesProvider;
  }

  public static a<IntroActivity> create(
      d.a.a<PageProvider> pagesProvider) {
    return new IntroActivityMembersInjector(pagesProvider);
  }

  @Override
  public void a(IntroActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.pages = pagesProvider.get();
  }
}
