/*
 * Accepts requests through offer, wraps each with timing and puts it on one of three unbounded
 * channels picked by its priority. startup builds those channels, a producer coroutine that merges
 * them into one request channel, and concurrency poller coroutines reading that channel, all
 * children of one parent job. The atomic state is null while stopped, and offer then passes the
 * request to the rejection handler. A mutex serializes startup and shutdown.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import com.codahale.metrics.Timer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** Queues requests on priority channels and runs them on a fixed number of worker coroutines. */
class RequestExecutor(
    internal val coroutineScope: CoroutineScope,
    private val concurrency: Int,
    internal val priorityRatio: Int = 1,
    internal val rejectedExecutionHandler: (Request, Exception) -> Unit = DiscardingRejectedExecutionHandler,
) {

    private data class ChannelState(
        val parentJob: Job,
        val regularRequests: Channel<Request>,
        val elevatedRequests: Channel<Request>,
        val criticalRequests: Channel<Request>,
    )

    internal val logger: Logger = LoggerFactory.getLogger(this.javaClass)

    private val mutex = Mutex()

    /**
     * Read by offer without the mutex, so submitting never suspends; null before startup and after
     * shutdown.
     */
    private val channelState = AtomicReference<ChannelState?>()

    val executionTimer = Timer()
    val queueTimer = Timer()

    fun offer(request: Request) {
        channelState.get()?.let { (_, regularRequests, elevatedRequests, criticalRequests) ->
            when (request.priority) {
                Request.Priority.REGULAR -> offerRequestOnChannel(request, regularRequests)
                Request.Priority.ELEVATED -> offerRequestOnChannel(request, elevatedRequests)
                Request.Priority.CRITICAL -> offerRequestOnChannel(request, criticalRequests)
                else -> {}
            }
        } ?: rejectedExecutionHandler(request, CancellationException("RequestExecutor not started"))
    }

    private fun offerRequestOnChannel(request: Request, channel: SendChannel<Request>) =
        try {
            // With unlimited capacity, trySend fails only once the channel is closed, for example
            // when a shutdown races this offer; the unwrapped request then goes to the handler.
            if (!channel.trySend(timed(request)).isSuccess) {
                rejectedExecutionHandler(request, Exception("channel offer declined"))
            }
            Unit
        } catch (e: Exception) {
            rejectedExecutionHandler(request, e)
        }

    suspend fun startup() =
        mutex.withLock {
            // Checked under the mutex so a repeated startup keeps the running coroutines instead
            // of adding a second set.
            if (channelState.get() == null) {
                channelState.set(startPolling())
            }
        }

    fun startupAsync() = startupAsync(GlobalScope)

    fun startupAsync(scope: CoroutineScope) = scope.future { startup() }

    fun startupBlocking() = runBlocking { startup() }

    suspend fun shutdown() {
        mutex.withLock {
            val (parentJob, regularRequests, elevatedRequests, criticalRequests) =
                channelState.getAndSet(null) ?: return

            val cancellationException = CancellationException("RequestedExecutor shutdown")
            // Stopping the producer and pollers first means nothing else takes from the channels
            // while pending requests are rejected.
            parentJob.cancelAndJoin()

            val drainRequestChannel =
                RejectPendingRequests(cancellationException, this@RequestExecutor)

            // Each channel is drained before it is closed, in the order critical, elevated,
            // regular.
            drainRequestChannel(criticalRequests)
            criticalRequests.close()
            drainRequestChannel(elevatedRequests)
            elevatedRequests.close()
            drainRequestChannel(regularRequests)
            regularRequests.close()
        }
    }

    fun shutdownAsync() = GlobalScope.future { shutdown() }

    fun shutdownBlocking() = runBlocking { shutdown() }

    private fun startPolling(): ChannelState {
        // A job with no parent, so cancelling it in shutdown stops only these coroutines and
        // leaves coroutineScope running.
        val parentJob = Job()
        val regularRequests = Channel<Request>(Channel.UNLIMITED)
        val elevatedRequests = Channel<Request>(Channel.UNLIMITED)
        val criticalRequests = Channel<Request>(Channel.UNLIMITED)

        val requestChannel =
            coroutineScope.produce<Request>(
                parentJob,
                block = PrioritizedRequestProducer(
                    this,
                    criticalRequests,
                    regularRequests,
                    elevatedRequests,
                ),
            )

        // Example: concurrency 4 launches four pollers, all reading the one produced channel.
        repeat(concurrency) {
            coroutineScope.launch(
                parentJob,
                block = RequestPoller(this, parentJob, requestChannel),
            )
        }

        return ChannelState(
            parentJob = parentJob,
            regularRequests = regularRequests,
            elevatedRequests = elevatedRequests,
            criticalRequests = criticalRequests,
        )
    }

    /**
     * Suspends until the channel accepts; any exception, such as a closed channel, sends the
     * request to the rejection handler instead of propagating.
     */
    internal suspend fun sendRequestOnChannel(
        request: Request,
        channel: SendChannel<Request>,
    ) =
        try {
            channel.send(request)
        } catch (e: Exception) {
            rejectedExecutionHandler(request, e)
        }

    private fun timed(request: Request): Request = TimedRequest(this, request)
}
