/*
 * Fills the pages field of an IntroActivity from a Provider that was stored at construction. This
 * lets the dependency graph inject an activity it did not create itself. Each injectMembers call
 * asks the provider again.
 */
package de.valrovik.lib.ui.activity;

import dagger.MembersInjector;
import javax.inject.Provider;

import de.valrovik.lib.ui.PageProvider;

/**
 * Sets the fields of an IntroActivity from the providers given at construction.
 */
public final class IntroActivityMembersInjector
    implements MembersInjector<IntroActivity> {
  private final Provider<PageProvider> pagesProvider;

  public IntroActivityMembersInjector(
      Provider<PageProvider> pagesProvider) {
    this.pagesProvider = pagesProvider;
  }

  public static MembersInjector<IntroActivity> create(
      Provider<PageProvider> pagesProvider) {
    return new IntroActivityMembersInjector(pagesProvider);
  }

  @Override
  public void injectMembers(IntroActivity instance) {
    // A null instance fails here with a clear message instead of failing later at the field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.pages = pagesProvider.get();
  }
}
