/*
 * Builds update-server URLs for the APK and dataset descriptor files, and the version path segment
 * used with them. The release flag, read once at construction, picks between the release tree and
 * a test tree for both the URLs and the version path.
 */
package de.valrovik.lib.app;

import de.valrovik.lib.version.BuildVersion;
import de.valrovik.lib.version.VersionInfo;

public class UpdateUrls {

    private final String appName;

    private final VersionInfo versionInfo;

    private final boolean releaseBuild;


    public UpdateUrls(final String appName) {
        this.appName = appName;
        this.versionInfo = new VersionInfo();

        releaseBuild = versionInfo.getBuildVersion().isRelease();
    }


    public String getApkUrl(final String path) {
        return buildFileUrl(path, "apk.xml");
    }


    public String getDatasetUrl(final String path) {
        return buildFileUrl(path, "dataset.xml");
    }


    public String getAppName() {
        return appName;
    }


    /**
     * Keeps the last seven decimal digits, e.g. 123456789 becomes 3456789; a negative input stays
     * negative under Java's remainder.
     */
    public int limitToSevenDigits(final int version) {
        return version % 10000000;
    }


    /**
     * The base can be overridden with the system property de.valrovik.update.base; path "p" in a
     * non-release build gives base + "update/test/p".
     */
    public String buildBaseUrl(final String path) {
        final String base = System.getProperty("de.valrovik.update.base", "https://app.example/");
        return releaseBuild
                ? base + "update/" + path
                : base + "update/test/" + path;
    }


    /**
     * E.g. path "p" and file "apk.xml" in a release build end in "update/p/apk.xml".
     */
    public String buildFileUrl(final String path, final String file) {
        return buildBaseUrl(path) + '/' + file;
    }


    public String getVersionPath() {
        final BuildVersion buildVersion = versionInfo.getBuildVersion();
        return releaseBuild
                ? versionInfo.getVersionName() + '/' + buildVersion.getReleaseName()
                : versionInfo.getVersionName() + "/dev-" + buildVersion.getDevName();
    }

}
