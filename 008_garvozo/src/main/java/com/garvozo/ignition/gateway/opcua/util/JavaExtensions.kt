/*
 * Adapters for using Java Optional and CompletableFuture from Kotlin.
 */
package com.garvozo.ignition.gateway.opcua.util

import java.util.Optional
import java.util.concurrent.CompletableFuture
import kotlin.collections.emptyList

inline fun <R, T> Optional<T>.fold(empty: () -> R, f: (T) -> R): R =
    if (isPresent) f(get()) else empty()

fun <T> Optional<T>.iterable(): Iterable<T> =
    map { java.util.Collections.singletonList(it) }.orElse(emptyList())

fun <T> CompletableFuture<List<List<T>>>.flatten(): CompletableFuture<List<T>> =
    thenApply { it.flatten() }

fun <T> CompletableFuture<T>.completeWith(other: CompletableFuture<T>): CompletableFuture<T> = apply {
    // Returns this future at once; it later copies the other's value or exception.
    other.whenComplete { t, u ->
        if (u != null) {
            completeExceptionally(u)
        } else {
            complete(t)
        }
    }
}
