/*
 * Immutable, serializable pairing of a server name and a node id that compares by value. Two
 * instances are equal when both fields match, with nulls allowed and equal to each other, and
 * hashCode uses the same two fields so it stays consistent with equals. toString gives, for
 * example, [Local]Tag1.
 */
package com.garvozo.ignition.common.opc;

import com.garvozo.ignition.common.TypeUtilities;

import java.io.Serializable;

/**
 * Provide a lightweight implementation of ServerNodeId
 */
public class BasicServerNodeId implements Serializable {

    private final String nodeId;
    private final String serverName;


    public BasicServerNodeId(String serverName, String nodeId) {
        this.serverName = serverName;
        this.nodeId = nodeId;
    }


    public String getNodeId() {
        return nodeId;
    }


    public String getServerName() {
        return serverName;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Starts at 1 and folds in each field times 31, with null counting as 0. With both fields
        // null, the result is 31 * 31 = 961.
        result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
        result = prime * result + ((serverName == null) ? 0 : serverName.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (null != obj && obj instanceof BasicServerNodeId) {
            BasicServerNodeId other = (BasicServerNodeId)obj;
            return (TypeUtilities.equals(nodeId, other.nodeId) && TypeUtilities.equals(serverName, other.serverName));
        }
        return false;
    }


    @Override
    public String toString() {
        return "[" + serverName + "]" + nodeId;
    }
}
