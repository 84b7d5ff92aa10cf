/*
 * Password option with arity 0..1, so the flag may be given with or without a value; the Optional
 * is empty when the flag is absent.
 */
package com.garvozo.ignition.gateway.secrets.cli.opt;

import java.util.Optional;

public class PasswordOption implements Option<String> {

    @picocli.CommandLine.Option(names = { "-p", "--pwd", "--pass", "--password", "--passphrase" }, arity = "0..1")
    String pass;

    @Override
    public Optional<String> getValue() {
        return Optional.ofNullable(pass);
    }

}
