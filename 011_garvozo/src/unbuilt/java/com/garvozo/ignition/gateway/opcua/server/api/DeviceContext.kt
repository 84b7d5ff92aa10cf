package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.gateway.model.GatewayContext
import java.nio.file.Path
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort

/**
 * Per-device view of the server: every NodeId built here carries the device's namespace index and
 * a "[name]" prefix.
 */
interface DeviceContext {
    /**
     * Gets the [GatewayContext] instance.
     *
     * @return the [GatewayContext] instance.
     */
    val gatewayContext: GatewayContext

    /**
     * Gets the name of the [Device] this [DeviceContext] is for.
     *
     * @return the name of the [Device] this [DeviceContext] is for.
     */
    val name: String

    /**
     * Gets the namespace index for the device.
     *
     * @return the namespace index for the device.
     */
    val namespaceIndex: UShort

    /**
     * @return the URI of the device's namespace.
     */
    val namespaceUri: String

    /**
     * @return the Device's [NodeId].
     */
    val deviceNodeId: NodeId
        get() = nodeId("")

    /**
     * @return the Device's root [NodeId].
     */
    val rootNodeId: NodeId

    /**
     * @return the [OpcUaServer] the device belongs to.
     */
    val server: OpcUaServer

    /**
     * @return the [DeviceSubscriptionModel] created for the device.
     */
    val subscriptionModel: DeviceSubscriptionModel

    /**
     * @return the [Path] to the folder of the device.
     */
    val deviceFolderPath: Path

    /**
     * Shortcut for creating a [NodeId] with this [DeviceContext]'s [namespaceIndex].
     */
    fun nodeId(id: Any): NodeId {
        // Prefixing with the bracketed device name keeps ids unique across devices sharing a
        // namespace. For a device "Dev1" and id 42 the identifier is "[Dev1]42"; deviceNodeId uses
        // an empty id, giving "[Dev1]".
        return NodeId(namespaceIndex, "[$name]$id")
    }

    /**
     * Shortcut for creating a [QualifiedName] with this [DeviceContext]'s [namespaceIndex].
     */
    fun qualifiedName(name: String): QualifiedName {
        // The parameter shadows the name property, so this.namespaceIndex is used for clarity; the
        // qualified name is not prefixed with the device name.
        return QualifiedName(this.namespaceIndex, name)
    }
}
