/*
 * Answers a single device's questions about where it lives: only its name and folder path come
 * from its own settings, while namespace, server, subscription model and root node are read
 * through the DeviceManager on each call.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord

/**
 * DeviceContext for the device described by the given settings.
 */
class DeviceContextImpl internal constructor(
    private val settings: DeviceSettingsRecord,
    private val deviceManager: DeviceManager
) : DeviceContext {
    override fun getName() = settings.name
    /**
     * Index and URI come from the server's namespace, not from the device settings.
     */
    override fun getNamespaceIndex() = deviceManager.server.serverNamespace.namespaceIndex
    override fun getNamespaceUri() = deviceManager.server.serverNamespace.namespaceUri

    override fun getServer() = deviceManager.server

    override fun getGatewayContext() = OpcUaModule.getContext()

    override fun getSubscriptionModel() = deviceManager.deviceSubscriptionModel

    override fun getRootNodeId() = deviceManager.addressSpace.deviceRootFolder.getNodeId()

    /**
     * The path is built from both the settings id and the name.
     */
    override fun getDeviceFolderPath() = DeviceManager.getDeviceFolderPath(settings.id, getName())
}
