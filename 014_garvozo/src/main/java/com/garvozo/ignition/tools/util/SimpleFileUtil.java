package com.garvozo.ignition.tools.util;

import java.io.File;

/**
 * File checks for the stand-alone tools, which run without the gateway's utilities.
 */
public final class SimpleFileUtil {

    private SimpleFileUtil() {
    }

    /**
     * True when the path names an existing regular file (not a folder).
     */
    public static boolean fileExists(String path) {
        // A null path returns false instead of throwing. A folder or a missing file also returns
        // false.
        return path != null && new File(path).isFile();
    }
}
