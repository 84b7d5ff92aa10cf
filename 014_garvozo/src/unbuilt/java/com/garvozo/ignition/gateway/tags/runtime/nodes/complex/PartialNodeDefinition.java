package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.runtime.nodes.BasicTagDefinition;

import org.jetbrains.annotations.NotNull;

/**
 * Very simple nodes used as place holders for more complex types.  This class is used when we don't have a valid
 * definitions during Template expansion.
 * <p>
 * Instances of this class are terminal Template nodes.
 */
public class PartialNodeDefinition extends BasicTagDefinition {
    /**
     * Used as a placeholder when the definition cannot be resolved, so it always reports itself as
     * invalid with an Unknown type.
     */
    public PartialNodeDefinition(NodeId id, GatewayProviderContext context) {
        super(id, context);
    }

    @Override
    public boolean calculateValidity() {
        return false;
    }

    @NotNull
    @Override
    public TagObjectType getCoreType() {
        return TagObjectType.Unknown;
    }

    @Override
    public String toString() {
        return String.format("PartialNodeDefinition[id=%s]", getId());
    }
}
