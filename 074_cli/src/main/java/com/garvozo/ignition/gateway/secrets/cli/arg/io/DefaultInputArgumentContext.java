/*
 * Supplies the input sources for a command's arguments. The console is captured once at
 * construction, if the process has one. Standard input is a single reader, created on first use
 * and shared by all callers. Each requested file gets a new UTF-8 reader. Every file reader is
 * kept so that close() can release them together. Each file's absolute, normalized path is
 * recorded so that an output context can later tell which files were read as input.
 */
package com.garvozo.ignition.gateway.secrets.cli.arg.io;

import com.garvozo.ignition.gateway.secrets.cli.io.ConsoleInput;
import com.garvozo.ignition.gateway.secrets.cli.io.Input;
import com.garvozo.ignition.gateway.secrets.cli.io.ReaderInput;

import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import picocli.CommandLine;

/**
 * Reads input arguments from the process's console, its standard input and files (UTF-8). Closing
 * it closes the files, not standard input.
 */
public class DefaultInputArgumentContext implements InputArgumentContext {

    private final CommandLine.Model.CommandSpec spec;

    private final ConsoleInput consoleInput;

    /**
     * A LinkedHashSet keeps the order in which files were first opened and records a file that is
     * opened twice only once.
     */
    private final Set<Path> fileInputPaths = new LinkedHashSet<>();

    /**
     * The readers are a list, not a set, because opening the same file twice yields two readers
     * and both must be closed.
     */
    private final List<Reader> fileReaders = new ArrayList<>();

    private Input standardInput;

    public DefaultInputArgumentContext(CommandLine.Model.CommandSpec spec) {
        this.spec = Objects.requireNonNull(spec, "spec cannot be null");
        Console console = System.console();
        this.consoleInput = console == null ? null : new ConsoleInput(console);
    }

    @Override
    public CommandLine.Model.CommandSpec getCommandSpec() {
        return spec;
    }

    @Override
    public Optional<ConsoleInput> getConsoleInput() {
        return Optional.ofNullable(consoleInput);
    }

    @Override
    public Input getStandardInput() {
        if (standardInput == null) {
            // The reader is cached so that successive reads share one buffer. A fresh
            // InputStreamReader per call could lose bytes that an earlier one had already read
            // ahead. It uses the platform's default charset, and close() leaves it open.
            standardInput = new ReaderInput(new InputStreamReader(System.in));
        }
        return standardInput;
    }

    @Override
    public Input getFileInput(Path path) throws IOException {
        Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8);
        fileReaders.add(reader);
        // Storing the normalized absolute form makes "dir/../root.json" and "root.json" count as
        // the same file when the output context compares paths.
        fileInputPaths.add(path.toAbsolutePath().normalize());
        return new ReaderInput(reader);
    }

    /**
     * @return the absolute, normalized paths of the files opened for input so far.
     */
    public Set<Path> getFileInputPaths() {
        // Set.copyOf returns an unmodifiable snapshot, so files opened after this call are not
        // reflected in the returned set.
        return Set.copyOf(fileInputPaths);
    }

    @Override
    public void close() throws IOException {
        // Every reader gets a close attempt. The first failure is thrown at the end, and later
        // failures are attached to it as suppressed exceptions.
        IOException failure = null;
        for (Reader reader : fileReaders) {
            try {
                reader.close();
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        // Clearing the list means a second close() does not touch the already closed readers.
        fileReaders.clear();
        if (failure != null) {
            throw failure;
        }
    }
}
