package com.garvozo.ignition.gateway.secrets.cli.arg.io;

import com.garvozo.ignition.gateway.secrets.cli.arg.ArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.io.ConsoleInput;
import com.garvozo.ignition.gateway.secrets.cli.io.Input;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/**
 * The sources input arguments are read from: the console, standard input and files.
 */
public interface InputArgumentContext extends ArgumentContext {

    /**
     * @return the console, or empty when the program is not attached to one (input or output
     *         redirected).
     */
    Optional<ConsoleInput> getConsoleInput();

    /**
     * @return standard input; every call returns the same input, so successive reads continue where
     *         the last one stopped.
     */
    Input getStandardInput();

    /**
     * Opens the file for reading and remembers that it was read.
     */
    Input getFileInput(Path path) throws IOException;
}
