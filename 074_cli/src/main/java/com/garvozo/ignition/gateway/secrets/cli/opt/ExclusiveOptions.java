/*
 * Combines a shared value with an optional distinct in/out group. When the group exists, getIn and
 * getOut read from it even if its option is empty, and the shared value is ignored.
 */
package com.garvozo.ignition.gateway.secrets.cli.opt;

import java.util.Optional;

public interface ExclusiveOptions<T> extends Option<T>, Options<T> {

    Optional<Options<T>> getDistinctOptions();

    @Override
    default Option<T> getIn() {
        return getDistinctOptions()
            .map(Options::getIn)
            .orElse(this);
    }

    @Override
    default Option<T> getOut() {
        return getDistinctOptions()
            .map(Options::getOut)
            .orElse(this);
    }

    /**
     * Turns a null group into EmptyOptions, so callers need no null check.
     */
    static <T> Options<T> get(ExclusiveOptions<T> exclusiveOptions) {
        return exclusiveOptions == null
            ? new EmptyOptions<>()
            : exclusiveOptions;
    }

}
