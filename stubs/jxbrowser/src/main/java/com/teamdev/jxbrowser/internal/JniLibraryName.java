// Stand-in for the names of the engine's native libraries.
package com.teamdev.jxbrowser.internal;

/**
 * The engine's native libraries.
 */
public enum JniLibraryName {
    TOOLKIT("browsercore_toolkit");

    private final String libraryName;

    JniLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public String libraryName() {
        return libraryName;
    }
}
