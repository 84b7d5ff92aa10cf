/*
 * Mounts two JSON status routes for the devices in the OPC-UA server's device manager namespace.
 * One route lists every device with summary fields, and the other returns one device's polling
 * metrics. The list is built directly as org.json objects with no renderer set. The metrics route
 * returns the PollingMetrics object, or null, and renders it with a Gson that has hierarchy
 * adapters for the metric types and PollingMetrics. Both routes need status section access.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.codahale.metrics.Gauge
import com.codahale.metrics.Snapshot
import com.codahale.metrics.Timer
import com.garvozo.ignition.common.gson.Gson
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricGaugeSerializer
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricSnapshotSerializer
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricTimerSerializer
import com.garvozo.xopc.driver.api.PollingMetrics

import org.json.JSONArray
import org.json.JSONObject

fun mountDeviceStatusRoutes(routeGroup: RouteGroup) {
    // Hierarchy adapters also match subtypes, so any Gauge, Timer, Snapshot or PollingMetrics
    // implementation met while serializing goes through these serializers.
    val gson: Gson = GsonBuilder()
        .registerTypeHierarchyAdapter(Gauge::class.java, MetricGaugeSerializer())
        .registerTypeHierarchyAdapter(Timer::class.java, MetricTimerSerializer())
        .registerTypeHierarchyAdapter(Snapshot::class.java, MetricSnapshotSerializer())
        .registerTypeHierarchyAdapter(PollingMetrics::class.java, PollingMetrics.PollingMetricsSerializer())
        .create()
    // This route sets no renderer, unlike the metrics route below, so the gson instance is not
    // applied to its JSONArray.
    routeGroup
        .newRoute("/status/devices")
        .handler { _, _ -> getDevices() }
        .type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount()
    routeGroup
        .newRoute("/status/:deviceName")
        .handler { req, _ ->
            val deviceName = req.getParameter("deviceName")
            getDeviceMetrics(deviceName)
        }
        .renderer { data -> gson.toJson(data) }
        .type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount()
}

private fun getDevices(): JSONArray {
    val deviceArray = JSONArray()
    // Each device becomes one object with name, type, enabled and status, added in the order the
    // devices collection iterates.
    OpcUaModule.getServer().deviceManagerNamespace.devices.forEach {
        val deviceObject = JSONObject().apply {
            put("name", it.name)
            put("type", it.typeId)
            put("enabled", true) // always reported as enabled
            put("status", it.status)

            // Devices with polling metrics always get the built-in driver metrics component. A
            // device's own status page script is used only when it has no metrics and both its URL
            // and library name are present. In every other case the object has no "details" key.
            if (it.pollingMetrics.isPresent) {
                val details = JSONObject().apply {
                    put("url", "/res/opc-ua/js/driver_metrics_component.js")
                    put("lib", "driver_metrics_component")
                }
                put("details", details)
            } else if (it.statusPageJsUrl.isPresent && it.statusPageJsLibraryName.isPresent) {
                val details = JSONObject().apply {
                    put("url",  it.statusPageJsUrl.get())
                    put("lib", it.statusPageJsLibraryName.get())
                }

                put("details", details)
            }

        }

        deviceArray.put(deviceObject)
    }

    return deviceArray
}

/**
 * Gives null when the device name is unknown or the device has no polling metrics, and the
 * renderer then writes "null".
 */
private fun getDeviceMetrics(deviceName: String): Any? {
    return OpcUaModule.getServer()
        .deviceManagerNamespace
        .getDevice(deviceName)
        ?.pollingMetrics?.orElse(null)
}
