/*
 * A Metrics health check that always reports unhealthy, using the exception it was given.
 */
package com.garvozo.ignition.drivers.bacnet

import com.codahale.metrics.health.HealthCheck

class LocalDeviceFailedHealthCheck internal constructor(private val e: Exception) : HealthCheck() {
    override fun check(): Result = Result.unhealthy(e)
}
