/*
 * Gives a device its name, namespace, server, subscription model, folder path and decoded config,
 * and builds node ids and qualified names in that namespace.
 */
package com.garvozo.ignition.gateway.opcua.server.api;

import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.nio.file.Path;

import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;

public interface DeviceContext {

    GatewayContext getGatewayContext();

    String getName();

    UShort getNamespaceIndex();

    String getNamespaceUri();

    NodeId getRootNodeId();

    /**
     * This is nodeId with an empty id, so a device named Dev1 gets the string id "[Dev1]".
     */
    default NodeId getDeviceNodeId() {
        return nodeId("");
    }

    OpcUaServer getServer();

    DeviceSubscriptionModel getSubscriptionModel();

    Path getDeviceFolderPath();

    DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>> getDecodedResource();

    /**
     * Puts the device name in brackets before the id's text, so name Dev1 and id "Tag/1" give
     * "[Dev1]Tag/1", and devices with different names get different ids in one namespace.
     */
    default NodeId nodeId(Object id) {
        return new NodeId(getNamespaceIndex(), "[%s]%s".formatted(getName(), id));
    }

    default QualifiedName qualifiedName(String name) {
        return new QualifiedName(getNamespaceIndex(), name);
    }
}
