/*
 * Registers two JSON status routes, both limited to the status section. The device list route
 * walks the OPC UA server's device manager and builds org.json objects by hand, each pointing to a
 * browser script for the device's detail view. The per-device route looks up one device by name
 * and returns its metrics object. A Gson renderer then serializes that object, with adapters
 * registered for gauges, timers, snapshots, polling and sampling metrics.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.codahale.metrics.Gauge
import com.codahale.metrics.Snapshot
import com.codahale.metrics.Timer
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricGaugeSerializer
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricSnapshotSerializer
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricTimerSerializer
import com.garvozo.xopc.driver.api.PollingMetrics
import org.json.JSONArray
import org.json.JSONObject

fun mountDeviceStatusRoutes(routeGroup: RouteGroup) {
    // Type hierarchy adapters also match subclasses, so any implementation of these metric types
    // goes through its serializer.
    val gson = GsonBuilder()
        .registerTypeHierarchyAdapter(Gauge::class.java, MetricGaugeSerializer())
        .registerTypeHierarchyAdapter(Timer::class.java, MetricTimerSerializer())
        .registerTypeHierarchyAdapter(Snapshot::class.java, MetricSnapshotSerializer())
        .registerTypeHierarchyAdapter(PollingMetrics::class.java, PollingMetrics.PollingMetricsSerializer())
        .registerTypeHierarchyAdapter(SamplingMetrics::class.java, SamplingMetrics.SamplingMetricsSerializer())
        .create()

    // No renderer is set, so the JSONArray from getDevices is returned without going through the
    // Gson instance above.
    routeGroup.newRoute("/status/devices")
        .handler { _, _ -> getDevices() }
        .type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount()

    routeGroup.newRoute("/status/:deviceName")
        .handler { req, _ -> getDeviceMetrics(req.getParameter("deviceName")) }
        .renderer { body -> gson.toJson(body) }
        .type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount()
}

private fun getDevices(): JSONArray {
    val deviceArray = JSONArray()

    for (device in OpcUaModule.getServer().deviceManager.devices) {
        val obj = JSONObject()
        obj.put("name", device.name)
        obj.put("type", device.typeId)
        // "enabled" is written as true for every device and is not read from the device.
        obj.put("enabled", true)
        obj.put("status", device.status)

        // Order of precedence: sampling metrics, then polling metrics, then a device-supplied
        // script, which needs both URL and library name. A device with none of these gets no
        // "details" key.
        if (device.samplingMetrics.isPresent) {
            val details = JSONObject()
            details.put("url", "/res/opc-ua/js/sampling_metrics_component.js")
            details.put("lib", "sampling_metrics_component")
            obj.put("details", details)
        } else if (device.pollingMetrics.isPresent) {
            val details = JSONObject()
            details.put("url", "/res/opc-ua/js/driver_metrics_component.js")
            details.put("lib", "driver_metrics_component")
            obj.put("details", details)
        } else if (device.statusPageJsUrl.isPresent && device.statusPageJsLibraryName.isPresent) {
            val details = JSONObject()
            details.put("url", device.statusPageJsUrl.get())
            details.put("lib", device.statusPageJsLibraryName.get())
            obj.put("details", details)
        }

        deviceArray.put(obj)
    }

    return deviceArray
}

/**
 * Yields the sampling metrics if present, otherwise the polling metrics, otherwise null. It is
 * also null when no device has that name.
 */
private fun getDeviceMetrics(deviceName: String): Any? {
    return OpcUaModule.getServer().deviceManager.getDevice(deviceName)?.let { device ->
        if (device.samplingMetrics.isPresent)
            // Because let is inline, this return leaves getDeviceMetrics itself, so the polling
            // branch is skipped.
            return device.samplingMetrics.get()
        return device.pollingMetrics.orElse(null)
    }
}
