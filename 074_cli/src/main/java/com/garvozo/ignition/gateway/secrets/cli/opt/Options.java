/*
 * Pair of options: one for input, one for output.
 */
package com.garvozo.ignition.gateway.secrets.cli.opt;

public interface Options<T> {

    Option<T> getIn();

    Option<T> getOut();

}
