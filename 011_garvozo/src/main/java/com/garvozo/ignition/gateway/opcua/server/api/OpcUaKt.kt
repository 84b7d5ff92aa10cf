/*
 * Runs work on OpcUaExecutor and hands back a CompletableFuture at once, which the task completes
 * later.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService

/**
 * The block completes the future itself through the context, even later or from another thread;
 * only a thrown exception completes it automatically, so returning without completing leaves it
 * pending.
 */
fun <T> OpcUaExecutor.async(block: AsyncCtx<T>.() -> Unit): CompletableFuture<T> {
    val future = CompletableFuture<T>()
    val ctx = object : AsyncCtx<T> {
        override val executor: ExecutorService = this@async
        override val future: CompletableFuture<T> = future

        override fun complete(t: T): Boolean = this.future.complete(t)

        override fun completeExceptionally(ex: Throwable): Boolean = this.future.completeExceptionally(ex)
    }

    execute {
        try {
            block(ctx)
        } catch (ex: Throwable) {
            future.completeExceptionally(ex)
        }
    }

    return future
}

/**
 * Completes with block's return value, or exceptionally with anything it throws.
 */
fun <T> OpcUaExecutor.future(block: () -> T): CompletableFuture<T> {
    val future = CompletableFuture<T>()

    execute {
        try {
            val value = block()
            future.complete(value)
        } catch (ex: Throwable) {
            future.completeExceptionally(ex)
        }
    }

    return future
}
