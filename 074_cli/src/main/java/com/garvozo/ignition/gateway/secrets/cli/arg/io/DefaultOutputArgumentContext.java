/*
 * Supplies the destinations for a command's output arguments, each wrapped in a WriterOutput that
 * serializes with the shared GSON instance. Standard output is the command line's configured
 * writer, fetched on first use. Each file gets its own UTF-8 PrintWriter, which is kept until
 * close() runs. The input-file paths come in from the input context and are fixed at construction;
 * output arguments use them to decide whether replacing a file the command has just read is
 * allowed.
 */
package com.garvozo.ignition.gateway.secrets.cli.arg.io;

import com.garvozo.ignition.gateway.secrets.KeyManagementUtils;
import com.garvozo.ignition.gateway.secrets.cli.io.Output;
import com.garvozo.ignition.gateway.secrets.cli.io.WriterOutput;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import picocli.CommandLine;

/**
 * Writes output arguments as indented JSON to the command's standard output or to files (UTF-8).
 * Closing it closes the files and reports a failed write; standard output is flushed only.
 */
public class DefaultOutputArgumentContext implements OutputArgumentContext {

    private final CommandLine.Model.CommandSpec spec;

    private final Set<Path> fileInputPaths;

    /**
     * The LinkedHashMap's insertion order makes close() visit files in the order they were opened.
     */
    private final Map<Path, PrintWriter> fileWriters = new LinkedHashMap<>();

    private PrintWriter standardOutputWriter;

    /**
     * @param fileInputPaths the files the command read as input, which its output may replace.
     */
    public DefaultOutputArgumentContext(CommandLine.Model.CommandSpec spec, Set<Path> fileInputPaths) {
        this.spec = Objects.requireNonNull(spec, "spec cannot be null");
        // The set is copied, so later additions to the input context's set do not change which
        // files count as inputs. A null set fails here rather than at the first lookup.
        this.fileInputPaths = Set.copyOf(Objects.requireNonNull(fileInputPaths, "fileInputPaths cannot be null"));
    }

    @Override
    public CommandLine.Model.CommandSpec getCommandSpec() {
        return spec;
    }

    @Override
    public Set<Path> getFileInputPaths() {
        return fileInputPaths;
    }

    @Override
    public Output getStandardOutput() {
        if (standardOutputWriter == null) {
            // The writer is fetched lazily and cached, so close() flushes only when standard
            // output was used. Every call still builds a new WriterOutput over that same writer.
            standardOutputWriter = spec.commandLine().getOut();
        }
        return new WriterOutput(KeyManagementUtils.GSON, standardOutputWriter);
    }

    @Override
    public Output getFileOutput(Path path, boolean overwrite) throws IOException {
        // With overwrite, CREATE plus TRUNCATE_EXISTING replaces an existing file. Without it,
        // CREATE_NEW makes the open throw FileAlreadyExistsException if the file has appeared
        // since the argument was checked.
        OpenOption[] options = overwrite
            ? new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE}
            : new OpenOption[]{StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE};
        PrintWriter writer = new PrintWriter(Files.newBufferedWriter(path, StandardCharsets.UTF_8, options));
        fileWriters.put(path, writer);
        return new WriterOutput(KeyManagementUtils.GSON, writer);
    }

    @Override
    public void close() throws IOException {
        if (standardOutputWriter != null) {
            standardOutputWriter.flush();
        }
        IOException failure = null;
        for (Map.Entry<Path, PrintWriter> entry : fileWriters.entrySet()) {
            PrintWriter writer = entry.getValue();
            // PrintWriter keeps its errors to itself; checkError() flushes and reports them.
            boolean failed = writer.checkError();
            // Each writer is closed even when its check failed, so no file handle stays open. Only
            // the first failed path is named in the thrown exception.
            writer.close();
            if (failed && failure == null) {
                failure = new IOException("Failed to write " + entry.getKey());
            }
        }
        // Clearing the map makes a second close() skip writers that are already closed.
        fileWriters.clear();
        if (failure != null) {
            throw failure;
        }
    }
}
