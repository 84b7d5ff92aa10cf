/*
 * Picocli-bound --root:in and --root:out values, each exposed through a DefaultOption that is
 * empty when its flag was absent.
 */
package com.garvozo.ignition.gateway.secrets.cli.opt;

class DistinctRootKeyOptions implements Options<String> {

    @picocli.CommandLine.Option(names = "--root:in")
    String in;

    @picocli.CommandLine.Option(names = "--root:out")
    String out;

    @Override
    public Option<String> getIn() {
        return new DefaultOption<>(in);
    }

    @Override
    public Option<String> getOut() {
        return new DefaultOption<>(out);
    }

}
