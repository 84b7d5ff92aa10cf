package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

/**
 * The requests a device schedules at one sampling interval (ms).
 */
data class SamplingGroup(
    val samplingInterval: Long,
    val requestCount: Int,
)
