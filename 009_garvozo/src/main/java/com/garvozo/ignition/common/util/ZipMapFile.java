/*
 * Describes an entry that says whether it is a directory and supplies its bytes.
 */
package com.garvozo.ignition.common.util;

public interface ZipMapFile {

	public boolean isDirectory();

	public byte[] getBytes();
}
