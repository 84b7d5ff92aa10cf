package com.garvozo.ignition.common.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class NativeLibraryPathResolver {

    /**
     * Uses the platform detected at runtime.
     */
    public static String resolvePath(String libraryFilename) {
        return resolvePath(libraryFilename, Platform.getCurrent());
    }

    /**
     * Builds a resource path of the form /native/os/arch/file, e.g. Linux on X64 with libfoo.so
     * gives /native/linux/x64/libfoo.so. An unlisted operating system or architecture becomes the
     * segment unknown.
     */
    public static String resolvePath(String libraryFilename, Platform currentPlatform) {
        StringBuilder builder = new StringBuilder();

        // The root of the resource path.
        builder.append("/");
        builder.append("native");
        builder.append("/");

        // OS name, goes first.
        switch (currentPlatform.getOperatingSystem()) {
            case Windows:
                builder.append("win");
                break;

            case Linux:
                builder.append("linux");
                break;

            case OSX:
                builder.append("osx");
                break;

            case HPUX:
                builder.append("hpux");
                break;

            default:
                builder.append("unknown");
        }

        builder.append("/");

        // CPU Architecture, goes second.
        switch (currentPlatform.getArchitecture()) {
            case X86:
                builder.append("x86");
                break;

            case X64:
                builder.append("x64");
                break;

            case ARM:
                builder.append("arm");
                break;

            case AARCH_64:
                builder.append("aarch64");
                break;

            case Itanium:
                builder.append("itanium");
                break;

            default:
                builder.append("unknown");
        }

        builder.append("/");
        // Name of file, and we're done
        builder.append(libraryFilename);

        return builder.toString();
    }

    /**
     * Attempts to find the library with the specified name.  This simulates the process
     * by which the JVM attempts to resolve the library's filesystem path.  The result
     * might be null if the results aren't present on the current java.library.path.
     *
     * @param libName the designated library name
     * @return the absolute path to the library, or null if it can't be found
     */
    public static @Nullable String resolveLibFileAbsolutePath(@NonNull String libName) {
        // Adds the platform's prefix and suffix, e.g. foo becomes libfoo.so on Linux and foo.dll
        // on Windows.
        final String libFile = System.mapLibraryName(libName);
        final String libPath = System.getProperty("java.library.path");

        final String[] paths = libPath.split(File.pathSeparator);
        // Entries are tried in path order, and the first directory holding the file wins.
        for (String path : paths) {
            final Path thePath = Path.of(path);
            if (Files.isDirectory(thePath) && Files.exists(thePath.resolve(libFile))) {
                return thePath.resolve(libFile).toAbsolutePath().toString();
            }
        }
        return null;
    }

    /**
     * Get the native platform extension used for native libraries.
     *
     * @return String
     */
    public static String getPlatformNativeSuffix() {
        // An operating system not listed yields an empty suffix.
        return switch (Platform.getCurrent().getOperatingSystem()) {
            case Windows -> ".dll";
            case Linux, HPUX -> ".so";
            case OSX -> ".dylib";
            default -> "";
        };
    }

    private NativeLibraryPathResolver() {
        // Thrown so the class cannot be instantiated, even through reflection.
        throw new IllegalStateException("Utility class");
    }
}
