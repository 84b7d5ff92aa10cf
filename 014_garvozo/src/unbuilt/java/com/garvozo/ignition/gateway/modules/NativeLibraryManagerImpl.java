/*
 * Loads native libraries so that they bind to this class loader rather than to the caller's
 * loader. The constructor defines the nested LoadDelegate class inside this loader and caches
 * reflective handles to its two static methods. The JVM ties a native library to the loader of the
 * class that calls System.load or System.loadLibrary, so the public methods call through those
 * handles. If the delegate could not be set up, they call System directly and log a warning.
 */
package com.garvozo.ignition.gateway.modules;

import com.garvozo.ignition.common.util.Platform;
import com.garvozo.ignition.gateway.bootstrap.NonLockingURLClassLoader;
import com.garvozo.ignition.gateway.model.NativeLibraryManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class NativeLibraryManagerImpl extends NonLockingURLClassLoader implements NativeLibraryManager {

    private final Logger log = Logger.getLogger(getClass().getSimpleName());
    private final File nativeExportsTmpDir;

    private Class<?> loadDelegateClazz;

    private Method load;
    private Method loadLibrary;

    /**
     * Creates the directory and any missing parents. The result of mkdirs is ignored, so an
     * existing directory is simply reused.
     */
    static File createTmpDir(File contextTmpDir, String name) {
        File dir = new File(contextTmpDir, name);
        dir.mkdirs();
        return dir;
    }

    public NativeLibraryManagerImpl(ClassLoader parent, File contextTmpDir) {
        // The exports directory goes to the superclass, and native copies go to a separate sibling
        // directory.
        super(parent, createTmpDir(contextTmpDir, "module_exports"), "NativeLibraryManager");
        nativeExportsTmpDir = createTmpDir(contextTmpDir, "module_exports_native");
        createLoadDelegate();
    }

    private void createLoadDelegate() throws ClassFormatError {
        try {
            // Load the delegate .class file from this jar's contents
            InputStream is = NativeLibraryManagerImpl.class.getResourceAsStream(
                    getClass().getSimpleName() + "$LoadDelegate.class");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int byteRead;
            while ((byteRead = is.read()) != -1) baos.write(byteRead);
            is.close();

            byte[] classBytes = baos.toByteArray();

            // Load the delegate into THIS classloader
            loadDelegateClazz = defineClass(getClass().getName() + "$LoadDelegate", classBytes, 0, classBytes.length);

            resolveClass(loadDelegateClazz);

            if (loadDelegateClazz.getClassLoader() != this) {
                log.warn("LoadDelegate loaded with incorrect ClassLoader");
            }

            // Get a reference to the load & loadLibrary methods of the delegate
            load = loadDelegateClazz.getDeclaredMethod("load", String.class);
            load.setAccessible(true);

            loadLibrary = loadDelegateClazz.getDeclaredMethod("loadLibrary", String.class);
            loadLibrary.setAccessible(true);
        } catch(Exception e) {
            log.error("Error creating LoadDelegate.", e);
        }
    }

    public void loadNative(InputStream is) throws Exception
    {
        // The suffix follows the OS, for example ".dll" on Windows, and an unlisted OS gets no
        // suffix. deleteOnExit removes the copy when the JVM shuts down.
        File nativeLibFile = File.createTempFile("native", getPlatformNativeSuffix(), nativeExportsTmpDir);
        nativeLibFile.deleteOnExit();

        FileOutputStream fos = new FileOutputStream(nativeLibFile);
        IOUtils.copy(is, fos);
        IOUtils.closeQuietly(is);
        IOUtils.closeQuietly(fos);

        loadNative(nativeLibFile.getAbsolutePath());
    }

    private String getPlatformNativeSuffix() {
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

    public void loadNative(String filename) throws Exception {
        if(load != null) {
            // The delegate method is static, so invoke ignores the target argument.
            load.invoke(loadDelegateClazz, filename);
        } else {
            log.warn(String.format("Attempting to load \"%s\" in the callee ClassLoader.", filename));
            System.load(filename);
        }
    }

    public void loadLibrary(String libname) throws Exception {
        if(loadLibrary != null) {
            loadLibrary.invoke(loadDelegateClazz, libname);
        } else {
            log.warn(String.format("Attempting to load \"%s\" in the callee ClassLoader.", libname));
            System.loadLibrary(libname);
        }
    }

    /**
     * Its class file is read as a resource and redefined in the enclosing loader, and only that
     * copy is invoked.
     */
    static class LoadDelegate {
        static void load(String filename) {
            System.load(filename);
        }

        static void loadLibrary(String libname) {
            System.loadLibrary(libname);
        }
    }
}
