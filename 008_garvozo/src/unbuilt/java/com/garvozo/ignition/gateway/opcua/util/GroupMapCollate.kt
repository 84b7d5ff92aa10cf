/*
 * Splits items into groups by key, maps each group with that key's mapper and returns results in
 * input order, via Milo or with coroutines.
 */
package com.garvozo.ignition.gateway.opcua.util

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.eclipse.milo.opcua.sdk.server.util.GroupMapCollate

fun <T, K, R> groupMapCollate(
    items: List<T>,
    grouper: (T) -> K,
    mappers: (K) -> (List<T>) -> CompletableFuture<List<R>>
): CompletableFuture<List<R>> {
    return GroupMapCollate.groupMapCollate(
        items,
        { item: T -> grouper(item) },
        { key: K -> GroupMapCollate.Mapper { group: List<T> -> mappers(key)(group) } }
    )
}

// Groups the items, maps each group with the mapper for its key and returns the results in item order.
suspend fun <T, K, R> groupMapCollateSuspending(
    items: List<T>,
    grouper: (T) -> K,
    mappers: (K) -> suspend (List<T>) -> List<R>
): List<R> {
    val pending = items.map { Pending<T, R>(it) }
    val grouped = pending.groupBy { grouper(it.item) }

    // Each coroutineScope waits for its launch, so groups are mapped one after another.
    val jobs = grouped.map { (key, pendingForKey) ->
        coroutineScope {
            launch {
                val itemsForKey = pendingForKey.map { it.item }
                val results = mappers(key)(itemsForKey)
                for (i in pendingForKey.indices) {
                    // Mapper must return one result per item, in order; fewer results throws.
                    pendingForKey[i].result = results[i]
                }
            }
        }
    }

    jobs.forEach { it.join() }

    // Example: items a1,b1,a2 grouped by letter give results for a1,b1,a2 in that order.
    return pending.map { it.result!! }
}
