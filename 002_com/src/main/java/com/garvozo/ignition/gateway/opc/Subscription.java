package com.garvozo.ignition.gateway.opc;

import java.util.List;

/**
 * Holds a subscription name, its rate and the nodes tied to it.
 */
public class Subscription {
    protected String name;
    protected int rate;
    protected List<SubscribableNode> nodes;

    /**
     * The node list is stored as passed, not copied, so changes made by the caller are visible
     * through getNodes.
     */
    public Subscription(String name, int rate, List<SubscribableNode> nodes) {
        this.name = name;
        this.rate = rate;
        this.nodes = nodes;
    }

    public String getName() {
        return name;
    }

    public int getRate() {
        return rate;
    }

    public List<SubscribableNode> getNodes() {
        return nodes;
    }
}
