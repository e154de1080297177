package de.valrovik.lib.version;

/**
 * Builds the build version from the app's version name.
 */
public interface VersionSource {

    BuildVersion buildVersion(String versionName);

}
