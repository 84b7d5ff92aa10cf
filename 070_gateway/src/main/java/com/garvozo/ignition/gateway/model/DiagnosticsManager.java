package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.functional.FragileConsumer;
import com.garvozo.ignition.common.functional.FragileSupplier;
import com.garvozo.ignition.common.util.SecurePathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.NonNull;

/**
 * Interface for managing and generating diagnostic bundles in the Ignition gateway.
 * <p>
 * Supports contributing multiple files or streams to a diagnostic bundle, and
 * provides mechanisms to check bundle state and retrieve the bundle itself.
 */
public interface DiagnosticsManager {

    /**
     * Represents the current state of the diagnostic bundle.
     */
    enum BundleState {
        Invalid,    // No up-to-date diagnostic bundle exists
        Generating, // A diagnostic bundle is currently being generated
        Valid       // An up-to-date diagnostic bundle exists and is ready for use
    }

    /**
     * Represents a handle to a diagnostic bundle being generated (or already generated).
     * <p>
     * The returned {@link CompletableFuture} resolves to the generated bundle file.
     */
    interface DiagnosticsBundle {

        /**
         * Returns a future that completes with the generated diagnostic bundle file.
         *
         * @return a {@link CompletableFuture} resolving to the bundle {@link File}
         */
        @NonNull
        CompletableFuture<File> getBundleFile();
    }

    /**
     * Defines an object that can contribute diagnostic information to a bundle.
     * <p>
     * Implementations are responsible for writing their diagnostic files into the provided directory.
     */
    interface Contributor {

        /**
         * Contributes diagnostic data by writing files into the given directory.
         *
         * @param targetDirectory the directory where the contributor should write its files
         * @return a {@link CompletableFuture} that completes once all files have been written
         *         or completes exceptionally on failure
         */
        CompletableFuture<Void> contributeDiagnosticFiles(File targetDirectory);

        /**
         * Returns a name used to identify this contributor in diagnostics bundle.
         *
         * @implSpec This implementation returns the simple class name of this object.
         *
         * @return a human-readable name for this contributor
         */
        default String getName() {
            // For anonymous or lambda implementations the simple name is empty or synthetic, which
            // is why the factory methods below override this.
            return this.getClass().getSimpleName();
        }
    }

    /**
     * Base class for implementing synchronous {@link Contributor} instances
     * that write a single stream of data to a diagnostic bundle.
     */
    abstract class SynchronousStreamContributor implements Contributor {

        private final String filename;

        /**
         * Creates a new synchronous stream contributor with the given filename.
         *
         * @param filename the name of the file to write within the diagnostic bundle
         */
        protected SynchronousStreamContributor(String filename) {
            this.filename = filename;
        }

        /**
         * Writes a single output stream to {@code filename} with data from {@link #write(OutputStream)}.
         *
         * @param targetDirectory the directory where the file should be written
         * @return a {@link CompletableFuture} completing once the stream has been written,
         *         or completed exceptionally on failure
         */
        @Override
        public CompletableFuture<Void> contributeDiagnosticFiles(File targetDirectory) {
            // The filename is resolved against the absolute target directory through
            // SecurePathUtils rather than joined directly, so a contributor's filename cannot
            // place its output outside the bundle directory.
            File outputFile = SecurePathUtils.resolvePath(targetDirectory.toPath().toAbsolutePath(), filename)
                                             .toFile();

            // Try-with-resources closes the file even when write throws, so a failed contributor
            // leaves no open handle on the bundle directory.
            try (OutputStream outputStream = new FileOutputStream(outputFile)) {
                // This runs on the caller's thread, and the returned future is already complete,
                // so a slow write delays whoever invoked contributeDiagnosticFiles.
                write(outputStream);
                return CompletableFuture.completedFuture(null);
            } catch (IOException ex) {
                // Only IOException becomes a failed future; an unchecked exception from write
                // propagates out of this method instead of reaching the caller through the future.
                return CompletableFuture.failedFuture(ex);
            }
        }

        /**
         * Writes data to the given output stream.
         *
         * @param stream the output stream to write to
         * @throws IOException if an I/O error occurs while writing
         */
        protected abstract void write(OutputStream stream) throws IOException;
    }

    /**
     * Specialization of {@link SynchronousStreamContributor} for text-based diagnostic output.
     * <p>
     * Automatically wraps the output stream in a UTF-8 {@link Writer}.
     */
    abstract class SynchronousWriterContributor extends SynchronousStreamContributor {

        /**
         * Creates a new synchronous writer contributor.
         *
         * @param filename the name of the file to write within the diagnostic bundle
         */
        protected SynchronousWriterContributor(String filename) {
            super(filename);
        }

        /**
         * Writes to the stream using a UTF-8 {@link Writer}.
         *
         * @param stream the output stream to write to
         * @throws IOException if an I/O error occurs while writing
         */
        @Override
        protected void write(OutputStream stream) throws IOException {
            // Closing this writer also closes the underlying stream, which the outer
            // try-with-resources closes again; closing an already closed FileOutputStream is
            // harmless. Closing here is what flushes the buffered encoder output to the file.
            try (Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
                // This calls the Writer overload, not this method recursively, because the
                // argument type is Writer rather than OutputStream.
                write(writer);
            }
        }

        /**
         * Writes data to the given {@link Writer}.
         *
         * @param writer the writer to write to
         * @throws IOException if an I/O error occurs while writing
         */
        protected abstract void write(Writer writer) throws IOException;
    }

    /**
     * Returns a handle to the current diagnostic bundle generation task.
     *
     * @return a {@link DiagnosticsBundle} representing the in-progress or completed bundle
     */
    @NonNull
    DiagnosticsBundle getDiagnosticsBundle();

    /**
     * Returns the current lifecycle state of the diagnostic bundle.
     *
     * @return the current {@link BundleState}
     */
    @NonNull
    BundleState getBundleState();

    /**
     * Adds a contributor to be included in future diagnostic bundles.
     *
     * @param contributor the contributor to add
     */
    void addContributor(@NonNull Contributor contributor);

    /**
     * Removes a previously registered contributor from future diagnostic bundles.
     *
     * @param contributor the contributor to remove
     */
    void removeContributor(@NonNull Contributor contributor);

    /**
     * Creates a new {@link Contributor} that writes to a single {@link OutputStream}.
     * <p>
     * The provided {@link FragileConsumer} is responsible for writing data to the stream.
     *
     * @param filename   the name of the file to write
     * @param writeMethod a function that writes to the provided {@link OutputStream}
     * @return a new {@link Contributor} that contributes the output to a single file
     */
    static Contributor newOutputStreamContributor(String filename, FragileConsumer<OutputStream, IOException> writeMethod) {
        // Anonymous subclass: the bundle file name and the contributor's reported name are the
        // same string.
        return new SynchronousStreamContributor(filename) {
            @Override
            protected void write(OutputStream stream) throws IOException {
                writeMethod.accept(stream);
            }

            // Overrides the default simple class name, which would be empty for an anonymous
            // class, so the filename serves as the identifying name instead.
            @Override
            public String getName() {
                return filename;
            }
        };
    }

    /**
     * Creates a new {@link Contributor} that writes to a {@link Writer}.
     * <p>
     * The provided {@link FragileConsumer} is responsible for writing text data.
     *
     * @param filename   the name of the file to write
     * @param writeMethod a function that writes to the provided {@link Writer}
     * @return a new {@link Contributor} that contributes the output to a single file
     */
    static Contributor newWriterContributor(String filename, FragileConsumer<Writer, IOException> writeMethod) {
        return new SynchronousWriterContributor(filename) {
            @Override
            protected void write(Writer writer) throws IOException {
                writeMethod.accept(writer);
            }

            @Override
            public String getName() {
                return filename;
            }
        };
    }

    /**
     * Creates a new {@link Contributor} that writes a string value to a file.
     *
     * @param filename the name of the file to write
     * @param supplier a supplier providing the string content
     * @return a new {@link Contributor} that writes the string to a single file
     */
    static Contributor newStringContributor(String filename, FragileSupplier<String, IOException> supplier) {
        return new SynchronousWriterContributor(filename) {
            @Override
            protected void write(Writer writer) throws IOException {
                // The supplier is called once per bundle generation, at write time, so the content
                // reflects state when the bundle is built, not when the contributor was
                // registered.
                writer.write(supplier.get());
            }

            @Override
            public String getName() {
                return filename;
            }
        };
    }
}
