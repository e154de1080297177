/*
 * Fills a VersionInfo's versionName from a String provider kept since construction. Each
 * injectMembers call asks the provider again, so a provider can supply any version name.
 */
package de.valrovik.lib.version;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets the fields of a VersionInfo from the providers given at construction.
 */
public final class VersionInfoMembersInjector
    implements MembersInjector<VersionInfo> {
  private final Provider<String> versionNameProvider;

  public VersionInfoMembersInjector(
      Provider<String> versionNameProvider) {
    this.versionNameProvider = versionNameProvider;
  }

  public static MembersInjector<VersionInfo> create(
      Provider<String> versionNameProvider) {
    return new VersionInfoMembersInjector(versionNameProvider);
  }

  @Override
  public void injectMembers(VersionInfo instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // A null from the provider is stored unchanged.
    instance.versionName = versionNameProvider.get();
  }
}
