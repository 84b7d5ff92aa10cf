package com.garvozo.ignition.gateway.tags.runtime.nodes.model;

import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;

/**
 * Responsible for constructing TagNode objects.
 */
public interface TagNodeFactory {

    /**
     * Creates a new node of the given type.
     *
     * @param type The type of node to instantiate
     */
    TagNode instantiateNode(GatewayProviderContext context, NodeId nodeId, TagObjectType type );

}
