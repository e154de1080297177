package de.valrovik.lib.version;

/**
 * The build's version as the native core derives it from the version name.
 */
public class BuildVersion {

    private final boolean release;

    private final String releaseName;

    private final String devName;


    public BuildVersion(final boolean release, final String releaseName, final String devName) {
        this.release = release;
        this.releaseName = releaseName;
        this.devName = devName;
    }


    public boolean isRelease() {
        return release;
    }


    public String getReleaseName() {
        return releaseName;
    }


    public String getDevName() {
        return devName;
    }

}
