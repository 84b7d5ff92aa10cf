/*
 * -f/--force flag; the Boolean object stays null when the flag is not given, which yields an empty
 * Optional.
 */
package com.garvozo.ignition.gateway.secrets.cli.opt;

import java.util.Optional;

public class ForceOption implements Option<Boolean> {

    @picocli.CommandLine.Option(names = { "-f", "--force" })
    Boolean value;

    @Override
    public Optional<Boolean> getValue() {
        return Optional.ofNullable(value);
    }

}
