package com.garvozo.ignition.drivers.bacnet

import com.codahale.metrics.health.HealthCheck

/**
 * Health check that always reports healthy.
 */
class LocalDeviceManagerAddLocalDeviceClosure4 internal constructor() : HealthCheck() {
    override fun check(): Result = Result.healthy()
}
