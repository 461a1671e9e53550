package com.telvatec.common.path;

import java.io.File;

/**
 * Utility method for getting a filesystem directory.
 */
public class Path {
    /**
     * Get the shared application profile directory.
     */
    public static File getSharedAppProfileDir() {
        return new File("C:\\ProgramData\\Telvatec\\KEPServerEX\\V5");
    }
}
