/*
 * Single -k/--kek value with no in/out split; the Optional is empty when the option is absent.
 */
package com.garvozo.ignition.gateway.secrets.cli.opt;

import java.util.Optional;

public class KeyEncryptionKeySetOption implements Option<String> {

    @picocli.CommandLine.Option(names = { "-k", "--kek" })
    String value;

    @Override
    public Optional<String> getValue() {
        return Optional.ofNullable(value);
    }

}
