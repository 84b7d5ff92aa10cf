package com.garvozo.ignition.gateway.opcua.server.api

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService

/**
 * What a block run by OpcUaExecutor.async sees: the executor it runs on and the future it must
 * complete, directly or through complete and completeExceptionally.
 */
interface AsyncCtx<T> {
    val executor: ExecutorService
    /**
     * Only the first completion of the future counts; later complete or completeExceptionally
     * calls change nothing.
     */
    val future: CompletableFuture<T>

    fun complete(t: T): Boolean

    fun completeExceptionally(ex: Throwable): Boolean
}
