/*
 * Loads native libraries for modules through a dedicated class loader. The constructor makes two
 * subdirectories under the given temp directory, one handed to the parent NonLockingUrlClassLoader
 * and one for native files, then defines the nested LoadDelegate class inside this loader from its
 * own class-file bytes and caches reflective handles to its two static methods. Load requests go
 * through those handles, so the JVM ties each library to this loader; when a handle is missing,
 * the method logs a warning and calls System.load directly instead. Streams given to loadNative
 * are first copied to a temp file with the platform's library suffix.
 */
package com.garvozo.ignition.gateway.modules;

import com.garvozo.ignition.common.util.NativeLibraryPathResolver;
import com.garvozo.ignition.common.util.Platform;
import com.garvozo.ignition.gateway.bootstrap.NonLockingUrlClassLoader;
import com.garvozo.ignition.gateway.model.NativeLibraryManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class NativeLibraryManagerImpl extends NonLockingUrlClassLoader implements NativeLibraryManager {

	private final Logger log;

	private final File nativeExportsTmpDir;


	private Class<?> loadDelegateClazz;
	private Method load;
	private Method loadLibrary;



	/**
	 * Reuses the directory if it already exists, so repeated construction with the same temp
	 * directory shares it.
	 */
	static File createTmpDir(File contextTmpDir, String name) {
		File dir = new File(contextTmpDir, name);
		dir.mkdirs();
		return dir;
	}


	public NativeLibraryManagerImpl(ClassLoader parent, File contextTmpDir) {

		super(parent, createTmpDir(contextTmpDir, "module_exports"), "NativeLibraryManager");

		log = Logger.getLogger(getClass().getSimpleName());

		nativeExportsTmpDir = createTmpDir(contextTmpDir, "module_exports_native");

		createLoadDelegate();
	}



	private void createLoadDelegate() throws ClassFormatError {
		try {

			// Read the LoadDelegate class bytes directly so the class gets defined in this class loader.
			InputStream is = NativeLibraryManagerImpl.class.getResourceAsStream(getClass().getSimpleName() + "$LoadDelegate.class");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int b;
			while ((b = is.read()) != -1) {
				baos.write(b);
			}
			is.close();
			byte[] classBytes = baos.toByteArray();

			// Defining the class from raw bytes makes this loader its defining loader, which is
			// the loader the JVM associates with libraries that LoadDelegate loads.
			loadDelegateClazz = defineClass(getClass().getName() + "$LoadDelegate", classBytes, 0, classBytes.length);
			resolveClass(loadDelegateClazz);
			if (loadDelegateClazz.getClassLoader() != this) {
				log.warn("LoadDelegate loaded with incorrect ClassLoader");
			}

			load = loadDelegateClazz.getDeclaredMethod("load", String.class);
			load.setAccessible(true);

			loadLibrary = loadDelegateClazz.getDeclaredMethod("loadLibrary", String.class);
			loadLibrary.setAccessible(true);


		} catch (Exception e) {
			// A failure before a handle is assigned leaves that handle null, which sends the
			// matching load method down its direct System.load path.
			log.error("Error creating LoadDelegate.", e);
		}
	}



	@Override
	public void loadNative(InputStream is) throws Exception {

		// createTempFile adds random digits between the native prefix and the suffix, for example
		// a name like native123.so on Linux; deleteOnExit removes it only when the JVM exits
		// normally.
		File nativeLibFile = File.createTempFile("native", getPlatformNativeSuffix(), nativeExportsTmpDir);
		nativeLibFile.deleteOnExit();

		FileOutputStream fos = new FileOutputStream(nativeLibFile);
		IOUtils.copy(is, fos);
		IOUtils.closeQuietly(is);
		IOUtils.closeQuietly(fos);

		loadNative(nativeLibFile.getAbsolutePath());
	}

	/**
	 * An unlisted operating system gets an empty suffix, so the temp file name then ends with the
	 * digits createTempFile adds.
	 */
	static String getPlatformNativeSuffix() {
		switch (Platform.getCurrent().getOperatingSystem()) {
			case Windows:
				return ".dll";
			case Linux:
			case HPUX:
				return ".so";
			case OSX:
				return ".dylib";
			default:
				return "";
		}
	}


	@Override
	public void loadNative(String filename) throws Exception {

		if (load != null) {
			// invoke receives the Class as its target, which is ignored for a static method; an
			// error from System.load arrives wrapped in an InvocationTargetException.
			load.invoke(loadDelegateClazz, filename);
		} else {

			log.warn(String.format("Attempting to load \"%s\" in the callee ClassLoader.", filename));
			System.load(filename);
		}
	}


	@Override
	public void loadLibrary(String libname) throws Exception {
		if (loadLibrary != null) {
			loadLibrary.invoke(loadDelegateClazz, libname);
		} else {
			log.warn(String.format("Attempting to load \"%s\" in the callee ClassLoader.", libname));
			// The fallback resolves the name to an absolute path first, as LoadDelegate does, but
			// loads it from this class rather than the delegate.
			System.load(NativeLibraryPathResolver.resolveLibFileAbsolutePath(libname));
		}
	}


	// These exist in their own class so they don't bind to the parent NativeLibraryManagerImpl ClassLoader.
	static class LoadDelegate {

		static void load(String filename) {
			java.lang.System.load(filename);
		}

		static void loadLibrary(String libname) {
			// A library name is turned into an absolute file path and loaded with System.load, so
			// the search uses the resolver rather than java.library.path.
			java.lang.System.load(NativeLibraryPathResolver.resolveLibFileAbsolutePath(libname));
		}
	}

}
