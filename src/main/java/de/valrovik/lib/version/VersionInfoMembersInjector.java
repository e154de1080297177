package de.valrovik.lib.version;

import b.a;

/**
 * Sets the fields of a VersionInfo from the providers given at construction.
 */
public final class VersionInfoMembersInjector
    implements a<VersionInfo> {
  private final d.a.a<String> versionNameProvider;

  public VersionInfoMembersInjector(
      d.a.a<String> versionNameProvider) {
    this.versionNameProvider = versionNameProvider;
  }

  public static a<VersionInfo> create(
      d.a.a<String> versionNameProvider) {
    return new VersionInfoMembersInjector(versionNameProvider);
  }

  @Override
  public void a(VersionInfo instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.versionName = versionNameProvider.get();
  }
}
