/*
 * Registry of configured OPC connections looked up by name. It also offers reads, writes and
 * browsing by server node id, and owns the subscription model the connections share. Each
 * configured connection is listed together with the decoded resource it was built from.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ExtensionPointManager;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;

import java.util.List;

import org.jspecify.annotations.Nullable;

public interface OpcConnectionManager extends ExtensionPointManager<OpcConnectionExtensionPoint<?>> {
    NamedResourceHandler<ExtensionPointConfig<OpcConnectionConfig, ?>> getResourceHandler();

    /**
     * Nullable, so callers must check the result; getConnectionState does this for them.
     */
    @Nullable
    OpcConnection getConnection(String connectionName);

    List<ConfiguredConnection> getConnections();

    /**
     * A name with no connection yields UNKNOWN instead of an exception, so state can be queried
     * for any name, including one that was never configured.
     */
    default OpcConnection.State getConnectionState(String connectionName) {
        var connection = getConnection(connectionName);
        return connection != null ? connection.getState() : OpcConnection.State.UNKNOWN;
    }

    OpcSubscription createSubscription(
        String connectionName,
        String subscriptionName,
        PropertySet preferences
    ) throws Exception;

    void deleteSubscription(OpcSubscription opcSubscription);

    List<QualifiedValue> read(List<ServerNodeId> nodeIds);

    List<QualityCode> write(List<OPCWriteRequest> writeRequests);

    List<OPCBrowseElement> browse(ServerNodeId startingNode) throws Exception;

    OpcSubscriptionModel getSubscriptionModel();

    /**
     * Pairs a live connection with the decoded resource it was created from, so callers can see
     * both without a second lookup.
     */
    record ConfiguredConnection(
        OpcConnection connection,
        DecodedResource<ExtensionPointConfig<OpcConnectionConfig, ?>> resource
    ) {}
}
