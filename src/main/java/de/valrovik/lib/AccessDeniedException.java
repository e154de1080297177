package de.valrovik.lib;

import java.io.IOException;

/**
 * A file that exists but may not be read.
 */
public class AccessDeniedException extends IOException {

    private final String path;


    public AccessDeniedException(final String path) {
        super(path);
        this.path = path;
    }


    public String getPath() {
        return path;
    }

}
