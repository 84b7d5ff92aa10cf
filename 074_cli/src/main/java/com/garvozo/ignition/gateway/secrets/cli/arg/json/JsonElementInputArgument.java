package com.garvozo.ignition.gateway.secrets.cli.arg.json;

import com.garvozo.ignition.gateway.secrets.cli.arg.io.InputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.io.ConsoleInput;
import com.garvozo.ignition.gateway.secrets.cli.io.json.JsonElementConsoleReader;
import com.garvozo.ignition.gateway.secrets.cli.io.json.JsonElementInputReader;
import com.garvozo.ignition.gateway.secrets.cli.io.json.JsonElementReader;
import com.garvozo.ignition.gateway.secrets.cli.opt.Option;

import java.io.IOException;
import java.util.Optional;

/**
 * A JSON document read from a file, or with "stdin" (or "stdio") from the console after
 * {@link #getPrompt()}, or from standard input when there is no console.
 */
public interface JsonElementInputArgument extends JsonElementArgument<JsonElementReader, InputArgumentContext> {

    /**
     * @return the prompt shown before the document is read from the console.
     */
    String getPrompt();

    /**
     * Opens the file right away, so that a missing file fails before anything is prompted for.
     */
    @Override
    default JsonElementReader parse(Option<String> option) throws IOException {
        InputArgumentContext context = getContext();
        String value = JsonElementArgument.getValue(option);
        // "stdio" is accepted here as well, so one value can name standard input here and standard
        // output for an output argument.
        if ("stdin".equals(value) || "stdio".equals(value)) {
            Optional<ConsoleInput> optConsoleInput = context.getConsoleInput();
            if (optConsoleInput.isPresent()) {
                return new JsonElementConsoleReader(optConsoleInput.get(), getPrompt());
            }
            // Without a console, for example when input is piped, the document is read from
            // standard input and no prompt is shown.
            return new JsonElementInputReader(context.getStandardInput());
        }
        // Any other value, including one that only looks like a stream name, is taken as a file
        // path.
        return new JsonElementInputReader(context.getFileInput(getPath(value)));
    }
}
