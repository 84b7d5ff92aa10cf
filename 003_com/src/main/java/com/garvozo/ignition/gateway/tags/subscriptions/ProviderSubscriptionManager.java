package com.garvozo.ignition.gateway.tags.subscriptions;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;

public interface ProviderSubscriptionManager
{

    /**
     * Registers a subscription for the given tag path with the given node.
     *
     * @param tagPath the tag path that requests the subscription
     * @param node the node to register
     */
    void register(TagPath tagPath, Node node);
}
