/*
 * Ties one OPC UA read request to its parsed VariationIndex, resolving to a DataValue through the
 * PendingReadItem base.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.gateway.opcua.drivers.PendingReadItem
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

class Dnp3ReadItem(
    readValueId: ReadValueId,
    override val address: VariationIndex
) : PendingReadItem<VariationIndex, DataValue>(readValueId)
