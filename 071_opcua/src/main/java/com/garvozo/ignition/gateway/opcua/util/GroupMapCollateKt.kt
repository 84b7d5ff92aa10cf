package com.garvozo.ignition.gateway.opcua.util

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.eclipse.milo.opcua.sdk.core.util.AsyncGroupMapCollate

fun <T : Any, K : Any, R : Any> groupMapCollate(
    items: List<T>,
    grouper: (T) -> K,
    mappers: (K) -> (List<T>) -> CompletableFuture<List<R>>,
): CompletableFuture<List<R>> = AsyncGroupMapCollate.groupMapCollate(items, { grouper(it) }, { k ->
    AsyncGroupMapCollate.Mapper { l ->
        mappers(k)(l)
    }
})

/**
 * Groups items by key, runs each group's mapper and returns results in the original item order.
 */
suspend fun <T, K, R : Any> groupMapCollateSuspending(
    items: List<T>,
    grouper: (T) -> K,
    mappers: (K) -> suspend (List<T>) -> List<R>,
): List<R> {

    val pendingValues = items.map { Pending<T, R>(it) }
    val pendingGroups = pendingValues.groupBy { grouper(it.item) }

    // Each coroutineScope waits for its launched job before returning, so groups run one after
    // another, and the joins below find them already done.
    val jobs = pendingGroups.map { (key, valuesForKey) ->
        coroutineScope {
            launch(block = MapGroupTask(valuesForKey, mappers, key))
        }
    }

    jobs.forEach { it.join() }

    // Every Pending must have received a result by now; a mapper that leaves one unset throws
    // here.
    return pendingValues
        .map { it.result!! }
}

/**
 * Receiver form of groupMapCollateSuspending; keys may be null, so items whose key is null form
 * one group of their own.
 */
@JvmName("groupMapCollateSuspendingOf")
suspend fun <T, K, R : Any> List<T>.groupMapCollateSuspending(
    grouper: (T) -> K,
    mappers: (K) -> suspend (List<T>) -> List<R>,
): List<R> = groupMapCollateSuspending(this, grouper, mappers)

/**
 * An item waiting for the result its group's mapper gives it.
 */
internal class Pending<T, R>(val item: T) {
    var result: R? = null
}
