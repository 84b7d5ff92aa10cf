package com.garvozo.ignition.common.util;

/**
 * A zip map entry whose contents are held in memory.
 */
public class DefaultZipMapFile implements ZipMapFile {

    private final byte[] bytes;
    private final boolean directory;

    /**
     * The array is kept as given and returned as is, so callers' changes to it show through.
     */
    public DefaultZipMapFile(byte[] bytes, boolean directory) {
        this.bytes = bytes;
        this.directory = directory;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }
}
