/*
 * Sorts requests into three unbounded channels by priority and runs them on a fixed number of
 * worker coroutines. Startup builds the channels, a producer that merges them into one request
 * channel, and `concurrency` pollers given that channel, all under one parent job kept in
 * channelState. Offers made before startup or after shutdown go straight to the rejection handler.
 * Shutdown cancels the producer and pollers, then rejects what is still queued, critical first. A
 * mutex serializes startup and shutdown, and two timers record queue wait and execution time.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

import com.codahale.metrics.Timer
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.function.BiConsumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RequestExecutor(
    internal val coroutineScope: CoroutineScope,
    private val concurrency: Int,
    internal val priorityRatio: Int = 1,
    internal val rejectedExecutionHandler: (Request, Exception) -> Unit = DiscardingRejectedExecutionHandler,
) {

    internal val logger: Logger = LoggerFactory.getLogger(javaClass)

    private val mutex = Mutex()

    /**
     * The parent job and the three channels are published and cleared together, so offer sees
     * either a complete set or none.
     */
    private data class ChannelState(
        val parentJob: Job,
        val regularRequests: Channel<QueuedRequest>,
        val elevatedRequests: Channel<QueuedRequest>,
        val criticalRequests: Channel<QueuedRequest>,
    )

    /**
     * Null means not started or already shut down; offer reads this without taking the mutex.
     */
    private val channelState = AtomicReference<ChannelState?>()

    private fun offerRequestOnChannel(request: QueuedRequest, channel: SendChannel<QueuedRequest>) {
        try {
            // On an UNLIMITED channel trySend fails only once the channel is closed; queueSize
            // grows only when the send succeeds.
            if (channel.trySend(request).isSuccess) {
                _queueSize.incrementAndGet()
            } else {
                rejectedExecutionHandler(request.request, Exception("channel offer declined"))
            }
        } catch (ex: Exception) {
            rejectedExecutionHandler(request.request, ex)
        }
    }

    fun offer(request: Request) {
        // apply returns the state itself, so the elvis branch runs only when the executor has no
        // state, not when a send is declined.
        channelState.get()?.apply {
            when (request.priority) {
                Request.Priority.REGULAR -> offerRequestOnChannel(queued(request), regularRequests)
                Request.Priority.ELEVATED -> offerRequestOnChannel(queued(request), elevatedRequests)
                Request.Priority.CRITICAL -> offerRequestOnChannel(queued(request), criticalRequests)
            }
        } ?: rejectedExecutionHandler(request, CancellationException("RequestExecutor not started"))
    }

    suspend fun execute(request: Request) {
        // The continuation travels with the request in a wrapper, so the caller stays suspended
        // until something resumes that continuation.
        suspendCancellableCoroutine { cont ->
            offer(ContinuationResumingRequest(request, cont))
        }
    }

    /**
     * Runs each request in its own coroutine within one shared scope, then waits for all of them to finish.
     */
    suspend fun execute(requests: List<Request>) {
        kotlinx.coroutines.coroutineScope {
            val jobs = requests.map { request ->
                RequestJobLauncher(this@RequestExecutor, request).invoke(this)
            }

            // coroutineScope would wait for the children anyway; the explicit joins make that wait
            // visible.
            jobs.forEach { it.join() }
        }
    }

    /**
     * Repeated calls do nothing while a state exists; the trailing Unit keeps the return type
     * Unit.
     */
    suspend fun startup() = mutex.withLock {
        if (channelState.get() == null) {
            channelState.set(startPolling())
        }

        Unit
    }

    fun startupAsync(): CompletableFuture<Unit> {
        // The future runs in the executor's own scope and completes when startup finishes.
        return coroutineScope.future {
            startup()
        }
    }

    fun startupBlocking() = runBlocking { startup() }

    suspend fun shutdown() = mutex.withLock {
        // Clearing the state first makes new offers fail while the queues drain; a second shutdown
        // finds null and does nothing.
        channelState.getAndSet(null)?.let { currentState ->
            currentState.parentJob.cancelAndJoin()

            val cause = CancellationException("RequestedExecutor shutdown")
            // Draining happens only after the producer and pollers are joined; each channel is
            // drained, then closed.
            drainRequestChannel(cause, currentState.criticalRequests)
            currentState.criticalRequests.close()
            drainRequestChannel(cause, currentState.elevatedRequests)
            currentState.elevatedRequests.close()
            drainRequestChannel(cause, currentState.regularRequests)
            currentState.regularRequests.close()
        }

        Unit
    }

    fun shutdownAsync(): CompletableFuture<Unit> = coroutineScope.future { shutdown() }

    fun shutdownBlocking() = runBlocking { shutdown() }

    private fun startPolling(): ChannelState {
        // A standalone Job becomes the parent of the producer and pollers, so shutdown can cancel
        // them together without cancelling coroutineScope.
        val parentJob = Job()

        val regularRequests = Channel<QueuedRequest>(Channel.UNLIMITED)
        val elevatedRequests = Channel<QueuedRequest>(Channel.UNLIMITED)
        val criticalRequests = Channel<QueuedRequest>(Channel.UNLIMITED)

        // merges the three priority channels into a single channel consumed by the workers
        val requestChannel = coroutineScope.produce(
            parentJob,
            block = PrioritizedRequestProducer(
                criticalRequests,
                this,
                regularRequests,
                elevatedRequests,
            ),
        )

        // For example, concurrency 4 launches four pollers on the same merged channel; 0 launches
        // none.
        repeat(concurrency) {
            coroutineScope.launch(parentJob, block = RequestPoller(this, parentJob, requestChannel))
        }

        return ChannelState(parentJob, regularRequests, elevatedRequests, criticalRequests)
    }

    /**
     * Suspending counterpart of offerRequestOnChannel; failures go to the rejection handler and
     * queueSize is left unchanged.
     */
    internal suspend fun sendRequestOnChannel(request: QueuedRequest, channel: SendChannel<QueuedRequest>) {
        try {
            channel.send(request)
        } catch (ex: Exception) {
            rejectedExecutionHandler(request.request, ex)
        }
    }

    /**
     * Incremented on a successful offer and decremented for each request drained at shutdown.
     */
    internal val _queueSize = AtomicLong(0)

    val queueSize: Long
        get() = _queueSize.get()

    private fun queued(request: Request) = QueuedRequest(request)

    private fun drainRequestChannel(cause: CancellationException, channel: Channel<QueuedRequest>) {
        while (true) {
            // tryReceive never suspends, so the loop ends at the first empty read.
            val request = channel.tryReceive().getOrNull() ?: break
            _queueSize.decrementAndGet()
            rejectedExecutionHandler(request.request, cause)
        }
    }

    /**
     * Inner class so it can reach the executor's timers; the queue timestamp is taken when offer
     * wraps the request.
     */
    internal inner class QueuedRequest(val request: Request) {
        internal val queuedAtNanos = System.nanoTime()

        suspend fun execute(executor: RequestExecutor) {
            val executedAtNanos = System.nanoTime()
            // For example, queued at 1_000 ns and started at 6_000 ns records 5_000 ns of waiting.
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

    ///// Metrics

    val queueTimer = Timer()
    val executionTimer = Timer()

    companion object {
        // Each factory gives the executor a new scope on OpcUa.DISPATCHER; the defaults fill in
        // any omitted arguments.
        @JvmStatic
        fun create(concurrency: Int): RequestExecutor =
            RequestExecutor(CoroutineScope(OpcUa.DISPATCHER), concurrency)

        @JvmStatic
        fun create(concurrency: Int, priorityRatio: Int): RequestExecutor =
            RequestExecutor(CoroutineScope(OpcUa.DISPATCHER), concurrency, priorityRatio)

        // Wraps the Java BiConsumer so it can serve as the Kotlin rejection handler.
        @JvmStatic
        fun create(
            concurrency: Int,
            priorityRatio: Int,
            rejectedExecutionHandler: BiConsumer<Request, Exception>,
        ): RequestExecutor =
            RequestExecutor(
                CoroutineScope(OpcUa.DISPATCHER),
                concurrency,
                priorityRatio,
                BiConsumerRejectionHandler(rejectedExecutionHandler),
            )
    }
}
