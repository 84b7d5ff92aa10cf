/*
 * Gives caches with no lifecycle work a base: startup and shutdown do nothing, and invalidate
 * returns an already completed future holding an empty list.
 */
package com.garvozo.ignition.gateway.authentication;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

abstract class AbstractPassThroughCache<T> implements Cache<T> {

    @Override
    public void startup() {
        // NOOP
    }

    @Override
    public void shutdown() {
        // NOOP
    }

    @Override
    public CompletableFuture<Collection<T>> invalidate() {
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

}
