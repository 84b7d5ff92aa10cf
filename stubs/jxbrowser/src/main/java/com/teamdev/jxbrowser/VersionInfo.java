// Stand-in for the engine's version info: the version of this stand-in in place of the engine's.
package com.teamdev.jxbrowser;

/**
 * Version of the browser engine. Launchers keep the engine's unpacked binaries in a folder named
 * after it.
 */
public final class VersionInfo {

    private static final String VERSION = "stand-in";

    private VersionInfo() {
    }

    public static String version() {
        return VERSION;
    }
}
