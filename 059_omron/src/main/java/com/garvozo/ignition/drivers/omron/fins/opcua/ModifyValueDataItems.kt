/*
 * Exposes the value subscription manager's item modification as a plain function over data items.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import org.eclipse.milo.opcua.sdk.server.items.DataItem

/**
 * Forwards to [FinsDeviceAddressSpace.FinsSubscriptionManager.modifyDataItems]
 */
internal class ModifyValueDataItems(
    private val receiver: FinsDeviceAddressSpace.FinsSubscriptionManager
) : (List<DataItem>) -> Unit {
    /**
     * The list is handed over as is, including an empty one.
     */
    override fun invoke(p1: List<DataItem>) {
        receiver.modifyDataItems(p1)
    }
}
