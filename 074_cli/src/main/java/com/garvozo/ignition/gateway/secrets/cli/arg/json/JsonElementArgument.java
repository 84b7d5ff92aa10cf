package com.garvozo.ignition.gateway.secrets.cli.arg.json;

import com.garvozo.ignition.gateway.secrets.cli.arg.ArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.opt.Option;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * An argument whose value is a JSON document, given as a file path or as standard input/output.
 * Without a value it is the file {@link #getFileName()} in the working directory; a directory stands
 * for that file name inside it.
 *
 * @param <T> what the option value is parsed into.
 * @param <C> the context the value is read from or written to.
 */
public interface JsonElementArgument<T, C extends ArgumentContext> {

    C getContext();

    /**
     * @return the default file name of the document.
     */
    String getFileName();

    /**
     * Parses the option value.
     *
     * @param option the option, or {@code null} when not given.
     */
    T parse(Option<String> option) throws IOException;

    /**
     * @return the value of the option, or {@code null} when not given.
     */
    static String getValue(Option<String> option) {
        // A null option and an option without a value both give null, which getPath turns into the
        // default file.
        return option == null ? null : option.getValue().orElse(null);
    }

    /**
     * @return the file the option value names, or the default file when there is no value.
     */
    default Path getPath(String value) {
        Path path = Paths.get(value == null ? getFileName() : value);
        // Example: a value "conf" naming a directory gives conf/ followed by getFileName(); a path
        // that does not exist is taken as a file.
        return Files.isDirectory(path) ? path.resolve(getFileName()) : path;
    }
}
