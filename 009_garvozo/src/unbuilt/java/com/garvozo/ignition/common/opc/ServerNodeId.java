package com.garvozo.ignition.common.opc;

import java.io.Serializable;

/**
 * Correlate a node identifier and server. This is only useful in cases where the server and node need to be transported
 * together.
 */
public interface ServerNodeId extends Serializable {

    /** Get the server portion of this identifier */
    String getServerName();

    /** Get the node ID portion of this identifier */
    String getNodeId();

}
