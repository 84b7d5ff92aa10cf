/*
 * Contract for one entry: it reports whether it is a directory and exposes its raw bytes.
 */
package com.garvozo.catapult.util;

public interface ZipMapFile {

    public boolean isDirectory();

    public byte[] getBytes();

}
