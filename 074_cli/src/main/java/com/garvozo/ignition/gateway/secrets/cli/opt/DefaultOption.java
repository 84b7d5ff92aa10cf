/*
 * Option holding a fixed value; a null value is reported as an empty Optional.
 */
package com.garvozo.ignition.gateway.secrets.cli.opt;

import java.util.Optional;

public class DefaultOption<T> implements Option<T> {

    private final T value;

    public DefaultOption(T value) {
        this.value = value;
    }

    @Override
    public Optional<T> getValue() {
        return Optional.ofNullable(value);
    }

}
