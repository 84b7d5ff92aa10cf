package com.garvozo.ignition.gateway.sqltags.contexts;

import com.garvozo.ignition.gateway.opc.SubscribableNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects OPC nodes to subscribe once initialization finishes.
 */
public class TagInitializationContext extends TagContext {
    /**
     * Read-only view of the live list, so it reflects later adds and reset.
     */
    public List<SubscribableNode> getSubscribeList() {
        return Collections.unmodifiableList(_subscribeList);
    }

    /**
     * Adds the provided OPC node to the subscribe list of this context.
     * @param node The node to subscribe to.
     */
    public void subscribe(SubscribableNode node) {
        // Duplicates and null are not filtered.
        _subscribeList.add(node);
    }

    @Override
    public void reset() {
        super.reset();
        _subscribeList.clear();
    }

    private List<SubscribableNode> _subscribeList = new ArrayList<SubscribableNode>();
}
