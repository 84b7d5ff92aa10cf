/*
 * Handle to one named subscription on one connection whose settings and node list can be changed;
 * the implementation in OpcSubscriptionModel reports each change to that connection's model
 * listeners.
 */
package com.garvozo.ignition.gateway.opc;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.List;

public interface OpcSubscription {
    String getConnectionName();
    String getSubscriptionName();
    void modify(PropertySet properties);
    ImmutableList<? extends OpcSubscriptionNode> getNodes();
    void createNodes(List<? extends OpcSubscriptionNode> nodes);
    void modifyNodes(List<? extends OpcSubscriptionNode> nodes);
    void deleteNodes(List<? extends OpcSubscriptionNode> nodes);
}
