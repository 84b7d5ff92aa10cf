/*
 * A Metrics health check that always reports healthy, with no message.
 */
package com.garvozo.ignition.drivers.bacnet

import com.codahale.metrics.health.HealthCheck

class LocalDeviceRunningHealthCheck internal constructor() : HealthCheck() {
    override fun check(): Result = Result.healthy()
}
