package de.valrovik.lib.version;

import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.ComponentRegistry;

/**
 * The Class VersionInfo.
 */
public class VersionInfo {

	/** The version name. */
	String versionName;
	
	/** The helper. */
	private final VersionSource helper = JNIGlue.getInstance();

	/**
	 * Fills versionName through the app handler's injection. Until that runs, versionName is null.
	 */
	public VersionInfo() {
		ComponentRegistry.getAppHandler().inject(this);
	}
	
	/**
	 * Gets the build version.
	 *
	 * @return the build version
	 */
	public BuildVersion getBuildVersion() {
		// Passes the injected version name to the native helper.
		return helper.buildVersion(versionName);
	}

	/**
	 * Gets the version name.
	 *
	 * @return the version name
	 */
	public String getVersionName() {
		return versionName;
	}
}
