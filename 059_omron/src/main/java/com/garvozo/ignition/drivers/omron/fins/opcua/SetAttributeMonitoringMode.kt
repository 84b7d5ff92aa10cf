/*
 * Exposes the attribute subscription manager's monitoring-mode changes as a plain function over
 * monitored items.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem

/**
 * Forwards to [FinsDeviceAddressSpace.FinsAttributeSubscriptionManager.setMonitoringMode]
 */
internal class SetAttributeMonitoringMode(
    private val receiver: FinsDeviceAddressSpace.FinsAttributeSubscriptionManager
) : (List<MonitoredItem>) -> Unit {
    /**
     * The list is handed over as is, including an empty one.
     */
    override fun invoke(p1: List<MonitoredItem>) {
        receiver.setMonitoringMode(p1)
    }
}
