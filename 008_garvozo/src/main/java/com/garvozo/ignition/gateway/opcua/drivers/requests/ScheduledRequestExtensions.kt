/*
 * Wraps a request for repeated execution at a rate, unwrapping an existing ScheduledRequest first
 * so wrappers never nest.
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
