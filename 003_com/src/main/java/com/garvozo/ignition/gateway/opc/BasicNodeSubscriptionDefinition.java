/*
 * Holds a subscription name, the server node to subscribe to and the data type requested for it,
 * all set at construction since the class has no setters.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

public class BasicNodeSubscriptionDefinition implements NodeSubscriptionDefinition {

    private DataType requestedDataType;
    private ServerNodeId serverNodeId;
    private String subscriptionName;

    public BasicNodeSubscriptionDefinition(String subscriptionName, ServerNodeId serverNodeId, DataType requestedDataType) {
        this.subscriptionName = subscriptionName;
        this.serverNodeId = serverNodeId;
        this.requestedDataType = requestedDataType;
    }

    /**
     * Not declared by NodeSubscriptionDefinition, so callers need this concrete type to read it.
     */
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
