package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.io.Serializable;

/**
 * Returned by SubscribableNode.getNodeSubscriptionDefinition(). This object identifies
 * the node and carries the information needed to subscribe it.
 */
public interface NodeSubscriptionDefinition extends Serializable {
    /**
     * Returns the ServerNodeId that identifies the node.
     * @return identifying ServerNodeId
     */
    public ServerNodeId getServerNodeId();

    /**
     * The name of the subscription this node belongs to.
     * @return The name of the subscription
     */
    public String getSubscriptionName();

    /**
     * The DataType requested of the server.
     * @return the requested datatype
     */
    public DataType getRequestedDataType();
}
