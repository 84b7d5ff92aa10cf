/*
 * Options with no values: each getter returns a new EmptyOption.
 */
package com.garvozo.ignition.gateway.secrets.cli.opt;

public class EmptyOptions<T> implements Options<T> {

    @Override
    public Option<T> getIn() {
        return new EmptyOption<>();
    }

    @Override
    public Option<T> getOut() {
        return new EmptyOption<>();
    }

}
