/*
 * Maps BACnet change-of-value notifications onto a single OPC UA variable node. Each received
 * property value is cast to StatusFlags, reduced to a Boolean by the supplied getValue function,
 * and written as the node's value.
 */
package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.type.constructed.PropertyValue
import com.serotonin.bacnet4j.type.constructed.StatusFlags
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

class AlarmStatusFlagCovListener internal constructor(
    private val node: UaVariableNode,
    private val getValue: (StatusFlags) -> Boolean
) : BacnetIpAddressSpace.CovListener {
    override fun onValuesReceived(values: List<PropertyValue>) {
        values.forEach { propertyValue ->
            // Any failure to decode the flags yields a bad-quality null value
            val value = try {
                val statusFlags = propertyValue.value as StatusFlags
                DataValue(Variant(getValue(statusFlags)))
            } catch (e: Throwable) {
                DataValue(Variant.NULL_VALUE, StatusCode(StatusCodes.Bad_InternalError))
            }

            // This write runs once per received value, so when a list holds several values the
            // node ends up holding the last one's result.
            node.value = value
        }
    }
}
