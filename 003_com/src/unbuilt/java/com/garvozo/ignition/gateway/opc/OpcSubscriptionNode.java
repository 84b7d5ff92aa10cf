/*
 * A node within a subscription whose identity comes from its NodeSubscriptionDefinition; it takes
 * value and quality updates and returns its latest value through getLastSubscriptionValue.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.ServerNodeId;

import java.io.Serializable;

public interface OpcSubscriptionNode extends Serializable {
    NodeSubscriptionDefinition getNodeSubscriptionDefinition();
    /**
     * Each default chains through the definition, e.g. getNodeId returns
     * getNodeSubscriptionDefinition().getServerNodeId().getNodeId().
     */
    default ServerNodeId getServerNodeId() { return getNodeSubscriptionDefinition().getServerNodeId(); }
    default String getServerName() { return getServerNodeId().getServerName(); }
    default String getNodeId() { return getServerNodeId().getNodeId(); }
    default String getSubscriptionName() { return getNodeSubscriptionDefinition().getSubscriptionName(); }
    /**
     * No extra properties unless an implementation overrides this.
     */
    default PropertySet getProperties() { return PropertySet.EMPTY; }
    void setValue(QualifiedValue value);
    void setQuality(QualityCode quality);
    QualifiedValue getLastSubscriptionValue();
}
