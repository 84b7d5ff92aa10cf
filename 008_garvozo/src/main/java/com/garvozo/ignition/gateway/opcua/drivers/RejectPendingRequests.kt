package com.garvozo.ignition.gateway.opcua.drivers

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.Channel

/**
 * Drains the given channel on shutdown, handing every pending request to the rejected-execution handler.
 */
internal class RejectPendingRequests(
    private val ex: CancellationException,
    private val executor: RequestExecutor
) : (Channel<Request>) -> Unit {
    /**
     * Requests are rejected one at a time in channel order, all with the same exception; a handler
     * that throws ends the drain early.
     */
    override fun invoke(channel: Channel<Request>) {
        while (true) {
            // poll returns null once the channel holds no buffered request, which ends the loop;
            // requests sent after that point are not drained.
            when (val req = channel.tryReceive().getOrNull()) {
                null -> break
                else -> executor.rejectedExecutionHandler.invoke(req, ex)
            }
        }
    }
}
