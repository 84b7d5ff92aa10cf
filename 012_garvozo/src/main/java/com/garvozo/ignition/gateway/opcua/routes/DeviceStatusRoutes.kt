/*
 * Mounts a single read-permission JSON endpoint that returns a device's sampling metrics by name,
 * fetched from the OPC UA server's device manager. The metric types are rendered through their own
 * serializers.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.codahale.metrics.Gauge
import com.codahale.metrics.Snapshot
import com.codahale.metrics.Timer
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.gateway.dataroutes.PermissionType
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import com.garvozo.ignition.gateway.web.serializers.MetricGaugeSerializer
import com.garvozo.ignition.gateway.web.serializers.MetricSnapshotSerializer
import com.garvozo.ignition.gateway.web.serializers.MetricTimerSerializer
import com.garvozo.xopc.driver.api.PollingMetrics

fun mountDeviceStatusRoutes(routeGroup:RouteGroup) {

    // Type hierarchy adapters also match subclasses and implementations, so any Gauge, Timer or
    // Snapshot implementation uses these serializers.
    val gson = GsonBuilder()
        .registerTypeHierarchyAdapter(Gauge::class.java, MetricGaugeSerializer())
        .registerTypeHierarchyAdapter(Timer::class.java, MetricTimerSerializer())
        .registerTypeHierarchyAdapter(Snapshot::class.java,MetricSnapshotSerializer())
        .registerTypeHierarchyAdapter(PollingMetrics::class.java, PollingMetrics.PollingMetricsSerializer())
        .registerTypeHierarchyAdapter(SamplingMetrics::class.java, SamplingMetrics.SamplingMetricsSerializer())
        .create()

    routeGroup.newRoute("/status/:deviceName")
        .handler { req, _ ->
            val deviceName = req.getParameter("deviceName")!!

            // A null result for an unknown device is passed to the renderer as is, and no status
            // code is set.
            getDeviceMetrics(deviceName)
        }
        .renderer { gson.toJson(it) }
        .type("application/json")
        .requirePermission(PermissionType.READ)
        .mount()
}

private fun getDeviceMetrics(deviceName:String):SamplingMetrics? {
    // Reads the module's server property and asks its device manager for metrics by device name.
    return OpcUaModule.server.let {
        it.deviceManager.getSamplingMetrics(deviceName)
    }
}
