package com.garvozo.ignition.gateway.model;

import java.io.InputStream;

public interface NativeLibraryManager {
    /**
     * The library arrives as a stream rather than a file path, and failures surface as exceptions.
     */
    void loadNative(InputStream stream) throws Exception;
}
