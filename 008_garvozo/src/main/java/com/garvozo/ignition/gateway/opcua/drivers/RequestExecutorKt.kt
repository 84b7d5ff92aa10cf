@file:JvmName("RequestExecutorKt")

package com.garvozo.ignition.gateway.opcua.drivers

import java.time.Duration

/**
 * Helper function to create a [ScheduledRequest] from a [Request].
 *
 * @param rate The time to wait between executions.
 */
fun Request.scheduled(rate: Duration): ScheduledRequest =
    if (this is ScheduledRequest) this else ScheduledRequest(this, rate, priority)
