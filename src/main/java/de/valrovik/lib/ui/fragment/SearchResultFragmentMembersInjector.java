/*
 * Copies two Boolean options, showing info directly and allowing the home position to be set, from
 * their providers into a SearchResultFragment. Construction and create only keep the providers;
 * each injectMembers call reads both again.
 */
package de.valrovik.lib.ui.fragment;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets the fields of a SearchResultFragment from the providers given at construction.
 */
public final class SearchResultFragmentMembersInjector
    implements MembersInjector<SearchResultFragment> {
  private final Provider<Boolean> showInfoDirectlyProvider;
  private final Provider<Boolean> canSetHomePosProvider;

  public SearchResultFragmentMembersInjector(
      Provider<Boolean> showInfoDirectlyProvider,
      Provider<Boolean> canSetHomePosProvider) {
    this.showInfoDirectlyProvider = showInfoDirectlyProvider;
    this.canSetHomePosProvider = canSetHomePosProvider;
  }

  public static MembersInjector<SearchResultFragment> create(
      Provider<Boolean> showInfoDirectlyProvider,
      Provider<Boolean> canSetHomePosProvider) {
    return new SearchResultFragmentMembersInjector(showInfoDirectlyProvider, canSetHomePosProvider);
  }

  @Override
  public void injectMembers(SearchResultFragment instance) {
    // A null fragment fails here, before either provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // showInfoDirectly is assigned before canSetHomePos, so a throwing first provider leaves both
    // unassigned.
    instance.showInfoDirectly = showInfoDirectlyProvider.get();
    instance.canSetHomePos = canSetHomePosProvider.get();
  }
}
