package com.garvozo.ignition.gateway.model;

import java.io.InputStream;

public interface NativeLibraryManager {
    /**
     * The library arrives as a stream rather than a file path, and failures surface as exceptions.
     */
    void loadNative(InputStream stream) throws Exception;

    /**
     * Loads the native library file at the given absolute path.
     */
    void loadNative(String filename) throws Exception;

    /**
     * Loads the native library of the given name (as System.loadLibrary names it), resolved to its file.
     */
    void loadLibrary(String libname) throws Exception;
}
