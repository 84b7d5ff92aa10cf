/*
 * Builds the status overview's connections panel entry for devices: one Devices entry with an
 * edition-specific icon and a single line showing how many devices the OPC UA server's device
 * manager returns.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.model.PlatformEdition
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.ConnectionsEntry
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor

object OpcUaOverviewContributor : OverviewContributor {
    override fun getConnectionsEntries(context: GatewayContext): Iterable<ConnectionsEntry> {
        val connectedCount = OpcUaModule.server.deviceManager.getDevices().size

        // Edge editions get their own icon path.
        val devicesIconPath = if (PlatformEdition.isEdge()) {
            "/res/sys/img/status/edge/c_devices.png"
        } else {
            "/res/sys/img/status/c_devices.png"
        }

        // With three devices, the line reads "*3* enabled".
        val devicesEntry = ConnectionsEntry("Devices", "/web/status/con.devices", devicesIconPath)
            .addLine(String.format("*%d* enabled", connectedCount), false)

        return listOf(devicesEntry)
    }
}
