/*
 * Cache contract: start and stop calls, invalidation returning a future of the refreshed data, and
 * a read of the current data.
 */
package com.garvozo.ignition.gateway.authentication;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

interface Cache<T> {

    void startup();

    void shutdown();

    CompletableFuture<Collection<T>> invalidate();

    Collection<T> get();

}
