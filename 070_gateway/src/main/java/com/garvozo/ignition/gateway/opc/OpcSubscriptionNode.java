/*
 * An implementation supplies only the subscription definition and the value and quality hooks. The
 * server node id, server name, node id and subscription name are each derived from that
 * definition, so overriding getNodeSubscriptionDefinition changes them all.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.ServerNodeId;

import java.io.Serializable;

/**
 * Represents the connection between a node in an OPC connection and a subscription.
 */
public interface OpcSubscriptionNode extends Serializable {
    NodeSubscriptionDefinition getNodeSubscriptionDefinition();

    /**
     * Each of the following defaults calls down this chain, e.g. getNodeId resolves the
     * definition, then its ServerNodeId, then nodeId().
     */
    default ServerNodeId getServerNodeId() {
        return getNodeSubscriptionDefinition().getServerNodeId();
    }

    default String getServerName() {
        return getServerNodeId().serverName();
    }

    default String getNodeId() {
        return getServerNodeId().nodeId();
    }

    default String getSubscriptionName() {
        return getNodeSubscriptionDefinition().getSubscriptionName();
    }

    /**
     * Has no properties unless an implementation overrides this.
     */
    default PropertySet getProperties() {
        return PropertySet.EMPTY;
    }

    void setValue(QualifiedValue qualifiedValue);

    void setQuality(QualityCode qualityCode);

    QualifiedValue getLastSubscriptionValue();
}
