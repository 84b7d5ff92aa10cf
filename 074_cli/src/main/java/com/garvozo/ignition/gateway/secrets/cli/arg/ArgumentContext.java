package com.garvozo.ignition.gateway.secrets.cli.arg;

import java.io.Closeable;

import picocli.CommandLine;

/**
 * Where the arguments of a running command are read from or written to; closing it closes the
 * files it opened.
 */
public interface ArgumentContext extends Closeable {

    /**
     * The running command, for reporting argument errors against it.
     */
    CommandLine.Model.CommandSpec getCommandSpec();
}
