/*
 * Exposes one IEC 61850 data attribute as an OPC UA variable node whose value reads and writes go
 * to that attribute. The companion invoke builds the node id and browse name through the device
 * context from the attribute's address and name, and takes the data type and access level from the
 * attribute. It then adds a type-definition reference and two filters. Value reads and writes pass
 * through those filters rather than the node's own stored value.
 */
package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.drivers.iec61850.ktx.getAccessLevels
import com.garvozo.ignition.drivers.iec61850.ktx.getAddress
import com.garvozo.ignition.drivers.iec61850.ktx.getDataTypeId
import com.garvozo.ignition.drivers.iec61850.ktx.getDataValue
import com.garvozo.ignition.drivers.iec61850.ktx.setDataValue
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
 * The constructor is private so that nodes are built only through the companion invoke, which also
 * attaches the reference and the filters.
 */
class DataAttributeVariableNode private constructor(
    context: UaNodeContext,
    nodeId: NodeId,
    browseName: QualifiedName,
    displayName: LocalizedText,
    dataType: NodeId,
    accessLevel: UByte,
    userAccessLevel: UByte,
    val dataAttribute: DataAttribute,
) : UaVariableNode(
    context,
    nodeId,
    browseName,
    displayName,
    LocalizedText.NULL_VALUE,
    Unsigned.uint(0),
    Unsigned.uint(0),
    DataValue(1083310080L),
    dataType,
    -1,
    null,
    accessLevel,
    userAccessLevel,
    100.0,
    false,
) {


    companion object {

        /**
         * As an operator invoke, this lets callers write DataAttributeVariableNode(deviceContext,
         * uaNodeContext, attribute) as if calling a constructor.
         */
        operator fun invoke(
            deviceContext: DeviceContext,
            uaNodeContext: UaNodeContext,
            dataAttribute: DataAttribute
        ): DataAttributeVariableNode {

            val nodeId: NodeId = deviceContext.nodeId(
                dataAttribute.getAddress()
            )
            val qualifiedName: QualifiedName = deviceContext.qualifiedName(dataAttribute.GetName())

            // The same access-level set feeds both accessLevel and userAccessLevel, so every user
            // gets the attribute's own access rights.
            val dataAttributeVariableNode = DataAttributeVariableNode(
                uaNodeContext,
                nodeId,
                qualifiedName,
                LocalizedText(dataAttribute.GetName()),
                dataAttribute.getDataTypeId(),
                AccessLevel.toValue(dataAttribute.getAccessLevels()),
                AccessLevel.toValue(dataAttribute.getAccessLevels()),
                dataAttribute
            )

            // Declares the node's type as BaseDataVariableType, so browsing clients see a plain
            // data variable.
            dataAttributeVariableNode.addReference(
                Reference(
                    dataAttributeVariableNode.nodeId,
                    Identifiers.HasTypeDefinition,
                    Identifiers.BaseDataVariableType.expanded(),
                    Reference.Direction.FORWARD
                )
            )

            // Each value read asks the attribute for a fresh DataValue.
            dataAttributeVariableNode.filterChain.addLast(
                AttributeFilters.getValue { ctx ->
                    dataAttribute.getDataValue()
                }
            )

            // Writes are forwarded to the attribute through setDataValue, and a null value throws
            // at the !! before reaching it.
            dataAttributeVariableNode.filterChain.addLast(

                AttributeFilters.setValue { ctx, value ->
                    dataAttributeVariableNode.dataAttribute.setDataValue(value!!)
                }
            )

            return dataAttributeVariableNode
        }
    }
}
