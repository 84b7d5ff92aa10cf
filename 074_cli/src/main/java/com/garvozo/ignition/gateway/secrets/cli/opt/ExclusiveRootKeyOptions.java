/*
 * Root-key counterpart: a shared -r/--root value plus an optional --root:in/--root:out group,
 * which the ExclusiveOptions defaults prefer whenever it is non-null.
 */
package com.garvozo.ignition.gateway.secrets.cli.opt;

import java.util.Optional;

public class ExclusiveRootKeyOptions implements ExclusiveOptions<String> {

    @picocli.CommandLine.Option(names = { "-r", "--root" })
    String shared;

    @picocli.CommandLine.ArgGroup(exclusive = false)
    DistinctRootKeyOptions distinct;

    @Override
    public Optional<String> getValue() {
        return Optional.ofNullable(shared);
    }

    @Override
    public Optional<Options<String>> getDistinctOptions() {
        return Optional.ofNullable(distinct);
    }

}
