package common.base.core.data.source;

import java.io.File;

/**
 * Stand-in for the maker's base module class, which is not available: a dataset archive the
 * installer can install, with the members the app uses.
 */
public class SourceEntry {

    public enum SourceType {
        Network, File
    }


    private final SourceType type;

    private final String name;

    private final long size;

    private final long time;

    private final File file;

    private final String url;


    /**
     * A local archive.
     */
    public SourceEntry(final File file) {
        this(SourceType.File, file.getName(), file.length(), file.lastModified(), file, null);
    }


    /**
     * An archive on the update server.
     */
    public SourceEntry(final String name, final long size, final long time, final String url) {
        this(SourceType.Network, name, size, time, null, url);
    }


    private SourceEntry(final SourceType type, final String name, final long size, final long time,
                        final File file, final String url) {
        this.type = type;
        this.name = name;
        this.size = size;
        this.time = time;
        this.file = file;
        this.url = url;
    }


    public SourceType getType() {
        return type;
    }


    public String getName() {
        return name;
    }


    /**
     * @return the archive's size in bytes
     */
    public long getSize() {
        return size;
    }


    /**
     * @return the archive's time in ms since the epoch
     */
    public long getTime() {
        return time;
    }


    /**
     * @return the archive of a File source, else null
     */
    public File getFile() {
        return file;
    }


    /**
     * @return the address of a Network source, else null
     */
    public String getUrl() {
        return url;
    }

}
