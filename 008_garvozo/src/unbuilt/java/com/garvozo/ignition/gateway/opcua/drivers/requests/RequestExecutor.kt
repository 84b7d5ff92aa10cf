/*
 * Runs submitted requests on coroutines, taking them in by priority and recording how long each
 * one waits and runs. Calling offer sorts a request into one of three unbounded channels, regular,
 * elevated or critical. startup builds those channels under a mutex, along with a producer
 * coroutine that reads them and `concurrency` poller coroutines, all children of one parent job.
 * shutdown clears the shared state, cancels that job, then hands each channel to
 * RejectPendingRequests. Requests offered before startup or after shutdown go straight to the
 * rejection handler.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

import com.codahale.metrics.Timer
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.function.BiConsumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.future.future
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RequestExecutor(
    internal val coroutineScope: CoroutineScope,
    private val concurrency: Int,
    internal val priorityRatio: Int = 1,
    internal val rejectedExecutionHandler: (Request, Exception) -> Unit = DiscardingRejectedExecutionHandler
) {
    /**
     * Holds the class's own logger, created once per instance.
     */
    internal val logger: Logger = LoggerFactory.getLogger(javaClass)

    private data class ChannelState(
        val parentJob: Job,
        val regularRequests: Channel<QueuedRequest>,
        val elevatedRequests: Channel<QueuedRequest>,
        val criticalRequests: Channel<QueuedRequest>
    )

    /**
     * Serializes startup and shutdown so that the state is never built twice or torn down while it
     * is being built.
     */
    private val mutex = Mutex()
    /**
     * Null until startup and again after shutdown, and offer reads it without taking the mutex.
     */
    private val channelState = AtomicReference<ChannelState?>()

    val queueTimer = Timer()
    val executionTimer = Timer()

    inner class QueuedRequest(val request: Request) {
        // Taken when the wrapper is built inside offer, so the queue time also covers the channel
        // hand-off.
        internal val queuedAtNanos = System.nanoTime()

        suspend fun execute(executor: RequestExecutor) {
            val executedAtNanos = System.nanoTime()

            // For example, queued at 1,000 ns and executed at 6,000 ns gives 5,000 ns in
            // queueTimer.
            val queueDurationNanos = executedAtNanos - queuedAtNanos
            queueTimer.update(queueDurationNanos, TimeUnit.NANOSECONDS)

            try {
                val context = QueuedRequestExecutionContext(this, executor, executedAtNanos)
                request.execute(context)
            } finally {
                val executionDurationNanos = System.nanoTime() - executedAtNanos
                executionTimer.update(executionDurationNanos, TimeUnit.NANOSECONDS)
            }
        }
    }

    fun offer(request: Request) {
        channelState.get()?.let { cs ->
            when (request.priority) {
                Request.Priority.REGULAR -> offerRequestOnChannel(request.queued(), cs.regularRequests)
                Request.Priority.ELEVATED -> offerRequestOnChannel(request.queued(), cs.elevatedRequests)
                Request.Priority.CRITICAL -> offerRequestOnChannel(request.queued(), cs.criticalRequests)
            }
        } ?: rejectedExecutionHandler(request, CancellationException("RequestExecutor not started"))
    }

    private fun offerRequestOnChannel(request: QueuedRequest, channel: SendChannel<QueuedRequest>) {
        try {
            // The channels are unlimited, so a decline is not caused by capacity; both a false
            // return and a thrown exception reach the rejection handler.
            if (!channel.offer(request)) {
                rejectedExecutionHandler(request.request, Exception("channel offer declined"))
            }
        } catch (e: Exception) {
            rejectedExecutionHandler(request.request, e)
        }
    }

    suspend fun startup() {
        mutex.withLock {
            // A second startup call finds the state already set and does nothing.
            if (channelState.get() == null) {
                channelState.set(startPolling())
            }
        }
    }

    fun startupAsync() : CompletableFuture<Unit> = coroutineScope.future { startup() }

    /**
     * Blocks the calling thread until startup returns.
     */
    fun startupBlocking() = runBlocking { startup() }

    suspend fun shutdown() {
        mutex.withLock {
            // Clearing the state first makes any later offer fail with "not started" instead of
            // reaching channels that are being drained.
            val state = channelState.getAndSet(null) ?: return

            // Waits for the producer and all pollers to stop before draining, so no coroutine
            // takes requests while the channels are emptied.
            state.parentJob.cancelAndJoin()

            val cancellationException = CancellationException("RequestedExecutor shutdown")
            val drainRequestChannel = RejectPendingRequests(cancellationException, this)

            // Channels are drained in critical, elevated, regular order, and each is closed after
            // its drain.
            drainRequestChannel(state.criticalRequests)
            state.criticalRequests.close()

            drainRequestChannel(state.elevatedRequests)
            state.elevatedRequests.close()

            drainRequestChannel(state.regularRequests)
            state.regularRequests.close()
        }
    }

    fun shutdownAsync() : CompletableFuture<Unit> = coroutineScope.future { shutdown() }

    fun shutdownBlocking() = runBlocking { shutdown() }

    private fun startPolling() : ChannelState {
        val parentJob = Job()

        // With UNLIMITED capacity, the non-suspending offer can accept a request without waiting.
        val regularRequests = AtomicReference<Channel<QueuedRequest>?>(Channel(Channel.UNLIMITED))
        val elevatedRequests = AtomicReference<Channel<QueuedRequest>?>(Channel(Channel.UNLIMITED))
        val criticalRequests = AtomicReference<Channel<QueuedRequest>?>(Channel(Channel.UNLIMITED))

        val requestChannel = coroutineScope.produce(
            parentJob,
            block = PrioritizedRequestProducer(
                this,
                criticalRequests,
                regularRequests,
                elevatedRequests
            )
        )

        // Every poller shares parentJob, so a single cancel stops them all; a concurrency of zero
        // launches no pollers.
        repeat(concurrency) {
            coroutineScope.launch(
                parentJob,
                block = RequestPoller(this, parentJob, requestChannel)
            )
        }

        // Reads each channel from its reference and stores it for offer and shutdown.
        return ChannelState(parentJob, regularRequests.get()!!, elevatedRequests.get()!!, criticalRequests.get()!!)
    }

    /**
     * Suspending counterpart of offerRequestOnChannel: send waits instead of declining, and any
     * exception goes to the rejection handler.
     */
    internal suspend fun sendRequestOnChannel(request: QueuedRequest, channel: SendChannel<QueuedRequest>) {
        try {
            channel.send(request)
        } catch (e: Exception) {
            rejectedExecutionHandler(request.request, e)
        }
    }

    private fun Request.queued(): QueuedRequest = QueuedRequest(this)

    companion object {
        // Each factory builds its own Dispatchers.Default scope; omitted arguments fall back to
        // priorityRatio 1 and the discarding handler.
        fun create(concurrency: Int) : RequestExecutor {
            return RequestExecutor(CoroutineScope(Dispatchers.Default), concurrency)
        }

        fun create(concurrency: Int, priorityRatio: Int) : RequestExecutor {
            return RequestExecutor(CoroutineScope(Dispatchers.Default), concurrency, priorityRatio)
        }

        // Wraps the Java BiConsumer so it can serve as the Kotlin rejection handler.
        fun create(concurrency: Int, priorityRatio: Int, rejectedExecutionHandler: BiConsumer<Request, Exception>) : RequestExecutor {
            return RequestExecutor(
                CoroutineScope(Dispatchers.Default),
                concurrency,
                priorityRatio,
                BiConsumerRejectionHandler(rejectedExecutionHandler)
            )
        }
    }
}
