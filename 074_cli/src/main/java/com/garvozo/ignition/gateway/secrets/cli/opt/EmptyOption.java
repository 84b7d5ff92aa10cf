/*
 * Option that never has a value; getValue always returns empty.
 */
package com.garvozo.ignition.gateway.secrets.cli.opt;

import java.util.Optional;

public class EmptyOption<T> implements Option<T> {

    @Override
    public Optional<T> getValue() {
        return Optional.empty();
    }

}
