/*
 * Picocli-bound pair of separate input and output key-set values; each getter wraps its field and
 * is empty when that option was not given.
 */
package com.garvozo.ignition.gateway.secrets.cli.opt;

class DistinctKeyEncryptionKeySetOptions implements Options<String> {

    @picocli.CommandLine.Option(names = "--kek:in")
    String in;

    @picocli.CommandLine.Option(names = "--kek:out")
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
