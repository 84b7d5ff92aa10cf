package com.garvozo.ignition.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

/** Utility class for writing properties to a file in the system temp dir */
@SuppressWarnings({"unchecked"})
public class TempFileProps extends Properties {

	/** Instance reference */
	private static TempFileProps _instance = null;

	/** Reference to the directory for storing temp files */
	private File tempDir = null;

	/** String form of the temp dir location */
	private String tempDirPath = null;

	/** Cached file separator */
	private String fileSep;

/**
 * Gets the single shared instance, creating it on first use
 */
	public static synchronized TempFileProps getInstance() {
		// Creation happens under the class lock, so only one instance ever exists.
		if (_instance == null) {
			_instance = new TempFileProps();
		}
		return _instance;
	}

	/** Inits the system temp dir and populates properties from the temp file */
	private TempFileProps() {

		// try to get the system tmp dir
		this.initTempDir();
		// if we have a temp dir proceed to init properties from file
		if (this.isTempDirAvailable()) {
			// initialize properties from a temp file if it exists

			File propsFile = new File(this.getSubFilePath("props.xml"));

			// A missing or unreadable file leaves the properties empty. Load errors are printed
			// and then ignored.
			if (propsFile.exists() && propsFile.canRead()) {
				FileInputStream stream = null;
				try {
					stream = new FileInputStream(propsFile);
					this.loadFromXML(stream);
				} catch (InvalidPropertiesFormatException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				finally {
					if (stream != null)
						try {
							stream.close();
						} catch (IOException e) {
						}
				}
			}
		}
	}

	/** Sets the property with the supplied key to the supplied value
	 * Also initiates the doStore method which persists the props as xml
	 * @see #doStore()
	 * @see java.util.Properties#setProperty(String, String)
	 * @param key The property key
	 * @param value The property value
	 */
	public synchronized Object setProperty(String key, String value) {
		// Every single set rewrites the whole file.
		Object previous = super.setProperty(key, value);
		this.doStore();
		return previous;
	}

	/** Sets the properties with the supplied keys to the corresponding supplied values
	 * Assumes keys[n] corresponds exactly to values[n]
	 * Also initiates the doStore method which persists the props as xml
	 * @see #doStore()
	 * @see java.util.Properties#setProperty(String, String)
	 * @param keys arrays of keys representing the properties to set
	 * @param values arrays of values representing the properties to set
	 */
	public synchronized void setMultipleProperties(String[] keys, String[] values) {

		// The values array must be at least as long as keys. Otherwise an exception is thrown, and
		// properties already set stay in memory without being stored.
		for (int i = 0; i < keys.length; i++) {
			super.setProperty(keys[i], values[i]);
		}
		// A batch triggers one store instead of one per key.
		this.doStore();
	}

	/** Stores properties into the temp file */
	private void doStore() {
		// With no temp dir, changes live only in memory.
		if (this.isTempDirAvailable()) {

			// create a file to store the properties in
			FileOutputStream stream = null;
			try {
				// FileOutputStream truncates the file, so a failure partway through can leave it
				// incomplete.
				stream = new FileOutputStream(this.getSubFilePath("props.xml"));
				super.storeToXML(stream, "FactoryPMI Properties");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if (stream != null) try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Returns <code>true</code> if this class has found a usable temp dir, <code>false</code> otherwise
 *
 * @return whether a temp dir is available
	 */
	public boolean isTempDirAvailable() {
		return tempDir != null;
	}

	/** Returns the directory where this class stores the persisted properties file
 *
 * @return the temp dir, or <code>null</code> if none is available
	 */
	public File getTempDir() {
		return tempDir;
	}

	/** Returns a path to a sub file or folder within this class' temp dir. Delegates to
	 * {@link #getSubFilePath(String, boolean)} where <code>appendFolderSep == false</code>
 *
 * @param subFileOrFolder Sub file path
 * @return The full path to the supplied <code>subFileOrFolder</code> within this
 * temp file props file's temp dir
	 */
	public String getSubFilePath(String subFileOrFolder) {
		return getSubFilePath(subFileOrFolder, false);
	}

	/** Returns a path to a sub file or folder within this class' temp dir.
 *
 * @param subFileOrFolder Partial path
 * @param appendFolderSep Whether or not to add a trailing folder separator, for things like
 * <code>/usr/temp/</code>
 * @return The full path to the supplied <code>subFileOrFolder</code> within this temp file
 * props file's temp dir
	 */
	public String getSubFilePath(String subFileOrFolder, boolean appendFolderSep) {
		String path = null;
		if (this.isTempDirAvailable()) {
			// Returns null when no temp dir is available, so callers must check for that.
			path = this.tempDirPath + this.fileSep + subFileOrFolder;
			if (appendFolderSep) {
				path += this.fileSep;
			}
		}
		return path;
	}

	/** Sets the temp dir to the first available of the following
	 *
	 * <ol>
	 * 	<li>deployment.user.cachedir (if available)</li>
	 *	<li>java.io.tmpdir</li>
	 *	<li>user.home</li>
	 * </ol>
	 *
	 * to a folder called FPMI
	 */
	private void initTempDir() {

		// Get system just once
		Properties sysProps = System.getProperties();

		// Cache the file separator
		this.fileSep = sysProps.getProperty("file.separator");

		// The lookup order is deployment.user.cachedir, then java.io.tmpdir, then user.home. A
		// later one is used only when an earlier one is unset, not when its directory is unusable.
		String tmpDir = sysProps.getProperty("deployment.user.cachedir");

		if (tmpDir == null) {
			tmpDir = sysProps.getProperty("java.io.tmpdir");
		}

		if (tmpDir == null) {
			tmpDir = sysProps.getProperty("user.home");
		}

		// if this property is available, add a folder
		if (tmpDir != null) {

			// On some machines the path does not include a trailing separator
			if (!tmpDir.endsWith(this.fileSep)) {
				// This guarantees that appending the "FPMI" folder name yields a path inside the
				// directory.
				tmpDir += this.fileSep;
			}

			File dir = new File(tmpDir);

			// users on some machines may not have a usable temp or user
			// dir; in this case properties won't persist
			if (dir.exists() && dir.isDirectory()) {

				// append folder to temp
				this.tempDirPath = tmpDir + "FPMI";
				File td = new File(this.tempDirPath);
				if (!td.exists()) {
					try {
						// The result of mkdir is not checked here; the exists check below decides
						// instead.
						td.mkdir();
					}
					catch (SecurityException ex) {
					}
				}
				// tempDir stays null unless the folder really exists as a directory, which turns
				// off persistence.
				if (td.exists() && td.isDirectory()) {
					this.tempDir = td;
				}
			}
		}
	}
}
