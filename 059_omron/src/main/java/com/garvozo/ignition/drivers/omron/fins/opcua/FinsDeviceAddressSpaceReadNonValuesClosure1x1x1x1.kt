package com.garvozo.ignition.drivers.omron.fins.opcua

import org.eclipse.milo.opcua.stack.core.AttributeId

/**
 * Maps an AttributeId to its toString text, for labelling non-value reads.
 */
internal object FinsDeviceAddressSpaceReadNonValuesClosure1x1x1x1 : (AttributeId) -> String {
    override fun invoke(id: AttributeId): String {
        return id.toString()
    }
}
