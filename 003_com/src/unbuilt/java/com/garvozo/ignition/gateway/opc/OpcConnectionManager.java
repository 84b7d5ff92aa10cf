/*
 * Registry and facade over all OPC connections: looks up connections by name, creates and deletes
 * subscriptions, offers read, write and browse, and registers the connection types that create
 * connections.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public interface OpcConnectionManager extends ExtensionPointManager {

    @Nullable
    OpcConnection getConnection(String name);

    List<OpcConnection> getConnections();

    /**
     * Falls back to UNKNOWN when no connection has that name, so callers need no null check.
     */
    default OpcConnection.State getConnectionState(String name) {
        OpcConnection connection = getConnection(name);
        return connection != null ? connection.getState() : OpcConnection.State.UNKNOWN;
    }

    OpcSubscription createSubscription(String connectionName, String subscriptionName, PropertySet properties) throws Exception;

    void deleteSubscription(OpcSubscription subscription);

    List<QualifiedValue> read(List<ServerNodeId> serverNodeIds);

    List<QualityCode> write(List<OPCWriteRequest> writeRequests);

    List<OPCBrowseElement> browse(ServerNodeId nodeId) throws Exception;

    /**
     * Registration completes through the returned future, and may also throw before returning one.
     */
    CompletableFuture<Void> registerConnectionType(OpcConnectionType connectionType) throws Exception;

    CompletableFuture<Void> unregisterConnectionType(OpcConnectionType connectionType) throws Exception;

    OpcSubscriptionModel getSubscriptionModel();

    /**
     * Narrows the inherited return type to OPC connection types.
     */
    @Override
    List<OpcConnectionType> getExtensionPoints();

}
