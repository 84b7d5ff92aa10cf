/*
 * Single value that may be absent, with absence expressed as an empty Optional.
 */
package com.garvozo.ignition.gateway.secrets.cli.opt;

import java.util.Optional;

public interface Option<T> {

    Optional<T> getValue();

}
