package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.runtime.nodes.BasicTagDefinition;

import org.jspecify.annotations.NonNull;

/**
 * Placeholder for a UDT instance member whose type has no more specific node implementation.
 */
public class PartialNodeDefinition extends BasicTagDefinition
{
    public PartialNodeDefinition(NodeId id, GatewayProviderContext context) {
        super(id, context);

    }

    /**
     * No node of this kind ever becomes valid, whatever its configuration.
     */
    @Override
    public boolean calculateValidity() {
        // This is a phantom tag, always consider it invalid
        return false;
    }

    @Override
    public @NonNull TagObjectType getCoreType()
    {
        return TagObjectType.Unknown;
    }

    @Override
    public String toString() {
        // Uses only the id because this placeholder carries no meaningful name.
        return String.format( "PartialNodeDefinition[id=%s]", getId() );
    }

}
