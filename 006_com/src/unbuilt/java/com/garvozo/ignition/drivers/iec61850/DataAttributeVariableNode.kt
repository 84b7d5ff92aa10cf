/*
 * Exposes an IEC 61850 data attribute as an OPC UA variable node whose Value is read from and
 * written to the wrapped DataAttribute rather than kept in the node. The constructor is private,
 * so nodes are built through the companion invoke, which creates the node, adds its
 * HasTypeDefinition reference and installs value get and set filters. The device context supplies
 * the node id from the attribute's address and qualifies the browse name from the attribute's
 * name. The same accessLevels value is used for both the access level and the user access level.
 */
package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.drivers.iec61850.ktx.accessLevels
import com.garvozo.ignition.drivers.iec61850.ktx.address
import com.garvozo.ignition.drivers.iec61850.ktx.dataTypeId
import com.garvozo.ignition.drivers.iec61850.ktx.dataValue
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.weldarex.iec61850.DataAttribute
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned

/**
 * Passes Milo's UaVariableNode no description, zero write masks, scalar value rank (-1), no array
 * dimensions, a 100 ms minimum sampling interval and historizing off.
 */
class DataAttributeVariableNode private constructor(
    context: UaNodeContext,
    nodeId: NodeId,
    browseName: QualifiedName,
    displayName: LocalizedText,
    dataType: NodeId,
    accessLevel: UByte,
    userAccessLevel: UByte,
    val dataAttribute: DataAttribute
) : UaVariableNode(
    context,
    nodeId,
    browseName,
    displayName,
    LocalizedText.NULL_VALUE,
    Unsigned.uint(0),
    Unsigned.uint(0),
    // Uncertain_InitialValue
    DataValue(0x40920000L),
    dataType,
    -1,
    null,
    accessLevel,
    userAccessLevel,
    100.0,
    false
) {

    companion object {
        operator fun invoke(deviceContext: DeviceContext, uaNodeContext: UaNodeContext, dataAttribute: DataAttribute): DataAttributeVariableNode {
            val nodeId: NodeId = deviceContext.nodeId(dataAttribute.address)
            val node = DataAttributeVariableNode(
                uaNodeContext, nodeId,
                deviceContext.qualifiedName(dataAttribute.GetName()), LocalizedText(dataAttribute.GetName()),
                dataAttribute.dataTypeId, AccessLevel.toValue(dataAttribute.accessLevels), AccessLevel.toValue(dataAttribute.accessLevels), dataAttribute
            )
            // Declares the node a BaseDataVariableType instance so browsing clients find a type
            // definition.
            node.addReference(
                Reference(
                    node.nodeId, Identifiers.HasTypeDefinition,
                    Identifiers.BaseDataVariableType.expanded(), Reference.Direction.FORWARD
                )
            )
            // Each read is answered from the attribute at request time, so clients do not read the
            // initial value given to the constructor while this filter is installed.
            node.filterChain.addLast(
                AttributeFilters.getValue {
                    dataAttribute.dataValue
                })
            // Client writes go to the attribute's dataValue setter; the filter's first argument is
            // ignored.
            node.filterChain.addLast(
                AttributeFilters.setValue {_, value ->
                    node.dataAttribute.dataValue = value
                })
            return node
        }
    }

}
