/*
 * Holds the subscription name, server node id and requested data type given to its constructor and
 * returns them unchanged; no setters exist.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

@SuppressWarnings("unused")
public class BasicNodeSubscriptionDefinition implements NodeSubscriptionDefinition {

    private DataType requestedDataType;
    private ServerNodeId serverNodeId;
    private String subscriptionName;

    /**
     * CustomSubscriptionManager lower-cases the subscription name returned here to group polled
     * nodes, so names that differ only in case share one list.
     */
    public BasicNodeSubscriptionDefinition(String subscriptionName, ServerNodeId serverNodeId, DataType requestedDataType) {
        this.subscriptionName = subscriptionName;
        this.serverNodeId = serverNodeId;
        this.requestedDataType = requestedDataType;
    }

    @Override
    public DataType getRequestedDataType() {
        return requestedDataType;
    }

    @Override
    public ServerNodeId getServerNodeId() {
        return serverNodeId;
    }

    @Override
    public String getSubscriptionName() {
        return subscriptionName;
    }
}
