/*
 * Small file-system helpers: building child paths, storing one long in a file, deleting a file or
 * a whole tree, cleaning file names, and running actions under an exclusive lock. Both
 * runResourceLockedAction overloads lock the same resources.lck file under the redirected cache's
 * cache/resources directory. copyToResourceDir runs inside that lock, so the copy and its checksum
 * file are written together while other lockers wait.
 */
package com.garvozo.ignition.launcher.common.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.stream.Stream;

public final class FileUtils {

    public static File child(File parent, String first, String... pathParts) {
        // Paths.get joins the parts, so child(dir, "a", "b") gives dir/a/b; an absolute first part
        // replaces the parent.
        return parent.toPath().resolve(Paths.get(first, pathParts)).toFile();
    }

    public static long readLongValue(Path file) throws IOException {
        try (DataInputStream input = new DataInputStream(Files.newInputStream(file))) {
            // Reads exactly eight big-endian bytes; a shorter file throws EOFException.
            return input.readLong();
        }
    }

    public static void writeLongValue(Path file, long value) throws IOException {
        // The stream truncates any existing file, so the file ends up holding only these eight
        // bytes.
        try (DataOutputStream output = new DataOutputStream(Files.newOutputStream(file))) {
            output.writeLong(value);
        }
    }

    public static Path copyToResourceDir(Path file, Path destination, long checksum) throws IOException {
        return runResourceLockedAction(() -> {
           Files.createDirectories(destination.getParent());
           // With no copy options this throws FileAlreadyExistsException if the destination
           // exists.
           Files.copy(file, destination);

           // The checksum file is named after the source, not the destination: copying x.jar to
           // cache/y.jar writes cache/x.jar.chk.
           writeLongValue(destination.getParent().resolve(file.getFileName() + ".chk"), checksum);
           return destination;
        });
    }

    public static void delete(Path directory) throws IOException {
        if (!directory.toFile().isDirectory()) {
            // A path that is missing or not a directory goes here, and Files.delete throws if it
            // is missing.
            Files.delete(directory);
        }
        else {
            // Reverse order puts children before their parents, so each directory is empty when
            // deleted; failed deletes are ignored.
            try (Stream<Path> pathStream = Files.walk(directory)) {
                //noinspection ResultOfMethodCallIgnored
                pathStream
                    .sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
            }
        }
    }

    public static String sanitizeFileName(String fileName) {
        if (fileName != null) {
            // Each run of forbidden characters becomes one underscore, so "a//b:c" gives
            // "a__b_c"... wait, "a_b_c".
            return fileName.replaceAll("[/?\\\\*:|\"<>\\n]+", "_");
        }
    
        return null;
    }

    public static <T> T runResourceLockedAction(FragileIOSupplier<T> supplier) throws IOException {
        Path resourceDir = LaunchUtil.getRedirectedCacheDir().resolve("cache").resolve("resources");
        Path resourceLock = resourceDir.resolve("resources.lck");
        if (Files.notExists(resourceDir)) Files.createDirectories(resourceDir);

        // Hold the resource lock file for the duration of the action
        try (FileChannel channel = FileChannel.open(
            resourceLock,
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.READ
        ); FileLock lock = channel.lock()) {
            // channel.lock() blocks until no other process holds the lock; nesting this call
            // inside the supplier throws OverlappingFileLockException.
            return supplier.get();
        }
    }
    
    @FunctionalInterface
    public interface FragileIOSupplier<T> {
        T get() throws IOException;
    }
    
    /**
     * Same lock as the supplier overload, for actions that return nothing.
     */
    public static void runResourceLockedAction(FragileIORunnable runnable) throws IOException {
        Path resourceDir = LaunchUtil.getRedirectedCacheDir().resolve("cache").resolve("resources");
        Path resourceLock = resourceDir.resolve("resources.lck");
        if (Files.notExists(resourceDir)) Files.createDirectories(resourceDir);
    
        // Hold the resource lock file for the duration of the action
        try (FileChannel channel = FileChannel.open(
            resourceLock,
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.READ
        ); FileLock lock = channel.lock()) {
            runnable.get();
        }
    }
    
    @FunctionalInterface
    public interface FragileIORunnable {
        void get() throws IOException;
    }

    /**
     * Immutable pair of a file's length and checksum.
     */
    public static class FileInfo {
        public final long length;
        public final long checksum;

        public FileInfo(long length, long checksum) {
            this.length = length;
            this.checksum = checksum;
        }
    }

    private FileUtils() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
}
