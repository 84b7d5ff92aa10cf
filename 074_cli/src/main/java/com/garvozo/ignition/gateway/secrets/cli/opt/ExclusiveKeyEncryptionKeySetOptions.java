/*
 * Holds a shared -k/--kek value and an optional group of distinct in/out values; the
 * ExclusiveOptions defaults use the distinct group when it is present, and the shared value
 * otherwise.
 */
package com.garvozo.ignition.gateway.secrets.cli.opt;

import java.util.Optional;

public class ExclusiveKeyEncryptionKeySetOptions implements ExclusiveOptions<String> {

    @picocli.CommandLine.Option(names = { "-k", "--kek" })
    String shared;

    @picocli.CommandLine.ArgGroup(exclusive = false)
    DistinctKeyEncryptionKeySetOptions distinct;

    @Override
    public Optional<String> getValue() {
        return Optional.ofNullable(shared);
    }

    @Override
    public Optional<Options<String>> getDistinctOptions() {
        return Optional.ofNullable(distinct);
    }

}
