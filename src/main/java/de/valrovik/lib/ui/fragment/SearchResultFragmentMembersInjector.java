package de.valrovik.lib.ui.fragment;

import b.a;

/**
 * Sets the fields of a SearchResultFragment from the providers given at construction.
 */
public final class SearchResultFragmentMembersInjector
    implements a<SearchResultFragment> {
  private final d.a.a<Boolean> showInfoDirectlyProvider;
  private final d.a.a<Boolean> canSetHomePosProvider;

  public SearchResultFragmentMembersInjector(
      d.a.a<Boolean> showInfoDirectlyProvider,
      d.a.a<Boolean> canSetHomePosProvider) {
    this.showInfoDirectlyProvider = showInfoDirectlyProvider;
    this.canSetHomePosProvider = canSetHomePosProvider;
  }

  public static a<SearchResultFragment> create(
      d.a.a<Boolean> showInfoDirectlyProvider,
      d.a.a<Boolean> canSetHomePosProvider) {
    return new SearchResultFragmentMembersInjector(showInfoDirectlyProvider, canSetHomePosProvider);
  }

  @Override
  public void a(SearchResultFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.showInfoDirectly = showInfoDirectlyProvider.get();
    instance.canSetHomePos = canSetHomePosProvider.get();
  }
}
