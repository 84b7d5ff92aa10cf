/*
 * Gives one configured device a DeviceContext view of the running OPC UA server. Each getter
 * forwards to the shared DeviceManager for the server, namespace, device root folder and
 * subscription model, or to the module's static context. The device's name comes from its decoded
 * configuration resource. Nothing is cached, so every call reads the manager's current values.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig

import java.nio.file.Path

import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort

class DeviceContextImpl(
    private val resource: DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>,
    private val manager: DeviceManager
) : DeviceContext {

    override fun getGatewayContext(): GatewayContext {
        return OpcUaModule.context
    }

    override fun getName(): String {
        return resource.name()
    }

    override fun getNamespaceIndex(): UShort {
        return manager.server.serverNamespace.namespaceIndex
    }

    override fun getNamespaceUri(): String {
        return manager.server.serverNamespace.namespaceUri
    }

    override fun getRootNodeId(): NodeId {
        return manager.addressSpace.deviceRootFolder.nodeId
    }

    override fun getServer(): OpcUaServer {
        return manager.server
    }

    override fun getSubscriptionModel(): DeviceManager.DeviceSubscriptionModelImpl {
        return manager.deviceSubscriptionModel
    }

    /**
     * The folder path here is keyed only on the resource name, through the one-argument
     * DeviceManager.getDeviceFolderPath overload, whereas the record listeners pass both an id and
     * a name.
     */
    override fun getDeviceFolderPath(): Path {
        return DeviceManager.getDeviceFolderPath(getName())
    }

    override fun getDecodedResource(): DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>> {
        return resource
    }
}
