package com.garvozo.ignition.gateway.secrets.cli.arg.io;

import com.garvozo.ignition.gateway.secrets.cli.arg.ArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.io.Output;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

/**
 * The destinations output arguments are written to: standard output and files.
 */
public interface OutputArgumentContext extends ArgumentContext {

    /**
     * @return the absolute, normalized paths of the files the command read as input.
     */
    Set<Path> getFileInputPaths();

    /**
     * Output to the command's standard output, as opposed to the files opened through
     * getFileOutput.
     */
    Output getStandardOutput();

    /**
     * Opens the file for writing.
     *
     * @param overwrite whether an existing file is replaced; otherwise an existing file is an error.
     */
    Output getFileOutput(Path path, boolean overwrite) throws IOException;
}
