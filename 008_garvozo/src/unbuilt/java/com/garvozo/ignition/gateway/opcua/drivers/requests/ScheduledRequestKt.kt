/*
 * Wraps a Request with a rate, unwrapping an existing ScheduledRequest first to avoid a nested
 * wrapper.
 */
@file:JvmName("ScheduledRequestKt")

package com.garvozo.ignition.gateway.opcua.drivers.requests

import java.time.Duration

fun Request.scheduled(rate: Duration): ScheduledRequest {
    return when (this) {
        is ScheduledRequest -> ScheduledRequest(request, rate)
        else -> ScheduledRequest(this, rate)
    }
}
