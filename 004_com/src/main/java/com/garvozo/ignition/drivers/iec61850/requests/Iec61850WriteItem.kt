/*
 * Pairs a pending OPC UA write with its target variable node and the IEC 61850 data attribute that
 * the write addresses.
 */
package com.garvozo.ignition.drivers.iec61850.requests

import com.garvozo.ignition.gateway.opcua.drivers.PendingWriteItem
import com.weldarex.iec61850.DataAttribute

import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

class Iec61850WriteItem(
    writeValue: WriteValue,
    val node: UaVariableNode,
    override val address: DataAttribute
) : PendingWriteItem<DataAttribute>(writeValue)
