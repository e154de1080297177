/*
 * Groups the native core's dataset calls: path, version, times, licences and build version, plus
 * checking, loading, clearing and releasing a dataset. It adds these to the search calls it
 * inherits. Times is a plain value pair of creation and installation moments in milliseconds since
 * the epoch.
 */
package de.valrovik.lib;

import de.valrovik.lib.search.SearchSource;
import de.valrovik.lib.version.BuildVersion;
import de.valrovik.lib.version.LicenceInfo;

/**
 * The native core's dataset calls.
 */
public interface DatasetService extends SearchSource {

    boolean supportsSearch();

    String datasetPath();

    String datasetVersion();

    Times datasetTimes();

    Times datasetTimesOf(String path);

    LicenceInfo[] licenceInfos();

    BuildVersion buildVersion(String versionName);

    boolean hasDataset();

    boolean checkDataset(String datasetPath);

    boolean setDataset(String datasetPath);

    void setAppDataPath(String path);

    void clearDataset();

    void releaseDataset();


    /**
     * Creation and installation time of a dataset, in ms since the epoch.
     */
    class Times {

        private final long created;

        private final long installed;


        public Times(final long created, final long installed) {
            this.created = created;
            this.installed = installed;
        }


        public long getCreated() {
            return created;
        }


        public long getInstalled() {
            return installed;
        }
    }

}
