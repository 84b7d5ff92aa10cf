/*
 * Single -r/--root value; the Optional is empty when the flag is not on the command line.
 */
package com.garvozo.ignition.gateway.secrets.cli.opt;

import java.util.Optional;

public class RootKeyOption implements Option<String> {

    @picocli.CommandLine.Option(names = { "-r", "--root" })
    String value;

    @Override
    public Optional<String> getValue() {
        return Optional.ofNullable(value);
    }

}
