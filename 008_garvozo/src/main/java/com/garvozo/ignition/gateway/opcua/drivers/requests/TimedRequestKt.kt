@file:JvmName("TimedRequestKt")

package com.garvozo.ignition.gateway.opcua.drivers.requests

import com.codahale.metrics.Timer

/**
 * Wraps a [Request] in a [TimedRequest] delegate so that its queue and execution durations are recorded.
 * @see TimedRequest
 */
fun Request.timed(queueTimer: Timer, executionTimer: Timer): TimedRequest = when (this) {
    is TimedRequest -> TimedRequest(request, queueTimer, executionTimer)
    else -> TimedRequest(this, queueTimer, executionTimer)
}
