/*
 * Pairs a pending OPC UA read with the variable node that answers it and the IEC 61850 data
 * attribute it addresses. ReadRequest can then fill the read from that node.
 */
package com.garvozo.ignition.drivers.iec61850.requests

import com.garvozo.ignition.gateway.opcua.drivers.PendingReadItem
import com.weldarex.iec61850.DataAttribute

import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

/**
 * The node is used by ReadRequest to produce the item's value, and address supplies the attribute
 * that PendingReadItem expects.
 */
class Iec61850ReadItem(
    readValueId: ReadValueId,
    val node: UaVariableNode,
    override val address: DataAttribute
) : PendingReadItem<DataAttribute, DataValue>(readValueId)
