/*
 * Key id bound under four aliases; it is required, so picocli rejects a command line that lacks
 * it.
 */
package com.garvozo.ignition.gateway.secrets.cli.opt;

import java.util.Optional;

public class KeyIdOption implements Option<String> {

    @picocli.CommandLine.Option(names = { "-i", "--id", "--kid", "--key-id" }, required = true)
    String value;

    @Override
    public Optional<String> getValue() {
        return Optional.ofNullable(value);
    }

}
