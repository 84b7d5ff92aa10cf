package com.garvozo.ignition.gateway.opcua.util

import kotlinx.coroutines.CoroutineScope

/**
 * Maps one group of groupMapCollateSuspending with the mapper for its key and hands each pending
 * item its result.
 */
internal class MapGroupTask<T, K, R>(
    private val pendingForKey: List<Pending<T, R>>,
    private val mappers: (K) -> suspend (List<T>) -> List<R>,
    private val key: K,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Results are stored in the shared Pending items rather than returned, so each item keeps its
     * own result whatever order groups finish in.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val itemsForKey = pendingForKey.map { it.item }
        // A new mapper is made for each key, for example a WriteStatusGroup for one pre-check
        // status.
        val results = mappers(key)(itemsForKey)
        for (i in pendingForKey.indices) {
            // The mapper must return one result per input item, in input order; fewer
            // results throws here.
            pendingForKey[i].result = results[i]
        }
    }
}
