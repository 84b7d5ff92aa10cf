package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.opc.ServerNodeId;

import java.io.Serializable;

/**
 * A generic wrapper for subscribing to OPC nodes on a server.
 */
public interface NodeSubscriptionDefinition extends Serializable {

    /**
     * Implementations are Serializable, so every non-transient field they hold must be
     * serializable too.
     */
    ServerNodeId getServerNodeId();

    String getSubscriptionName();
}
