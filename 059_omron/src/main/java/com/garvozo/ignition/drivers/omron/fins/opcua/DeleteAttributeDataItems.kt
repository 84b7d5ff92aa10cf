/*
 * Exposes the attribute subscription manager's item deletion as a plain function over data items.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import org.eclipse.milo.opcua.sdk.server.items.DataItem

/**
 * Forwards to [FinsDeviceAddressSpace.FinsAttributeSubscriptionManager.deleteDataItems]
 */
internal class DeleteAttributeDataItems(
    private val receiver: FinsDeviceAddressSpace.FinsAttributeSubscriptionManager
) : (List<DataItem>) -> Unit {
    /**
     * The list is handed over as is, including an empty one.
     */
    override fun invoke(p1: List<DataItem>) {
        receiver.deleteDataItems(p1)
    }
}
