package com.garvozo.ignition.gateway.secrets.cli.arg.json;

import com.garvozo.ignition.gateway.secrets.cli.arg.io.OutputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.io.json.JsonElementOutputWriter;
import com.garvozo.ignition.gateway.secrets.cli.io.json.JsonElementWriter;
import com.garvozo.ignition.gateway.secrets.cli.opt.Option;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import picocli.CommandLine;

/**
 * A JSON document written to a file, or with "stdout" (or "stdio") to standard output. An existing
 * file is replaced only when {@link #force()} says so or, when it says nothing, when the command
 * read that same file as input.
 */
public interface JsonElementOutputArgument extends JsonElementArgument<JsonElementWriter, OutputArgumentContext> {

    /**
     * @return whether existing files are overwritten, or empty when not specified.
     */
    Optional<Boolean> force();

    /**
     * Checks the destination right away but opens the file only on the first write, so that a
     * command with several outputs writes none of them when one is refused.
     *
     * @throws CommandLine.ParameterException if the file exists and may not be overwritten.
     */
    @Override
    default JsonElementWriter parse(Option<String> option) {
        OutputArgumentContext context = getContext();
        String value = JsonElementArgument.getValue(option);
        if ("stdout".equals(value) || "stdio".equals(value)) {
            return new JsonElementOutputWriter(context.getStandardOutput());
        }
        Path path = getPath(value);
        // The lookup matches only if the input paths are stored in the same absolute, normalized
        // form. Without -f, a command may then write back to a file it read, while any other
        // existing file is refused.
        boolean overwrite = force()
            .orElseGet(() -> context.getFileInputPaths().contains(path.toAbsolutePath().normalize()));
        if (!overwrite && Files.exists(path)) {
            // A ParameterException is reported as a usage error; the key tool test expects exit
            // code 2 for it.
            throw new CommandLine.ParameterException(context.getCommandSpec().commandLine(),
                "File '%s' already exists; use -f or --force to overwrite it".formatted(path));
        }
        return jsonElement -> {
            try {
                // Each call opens the file through getFileOutput, and an I/O failure reaches the
                // caller as UncheckedIOException.
                context.getFileOutput(path, overwrite).writeJsonElement(jsonElement);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
