/*
 * Builds a new, unconfigured runtime node for a tag object type, passing the node id and provider
 * context straight to the chosen node class's constructor; only folders, UDT type definitions, UDT
 * instances and atomic tags are built here.
 */
package com.garvozo.ignition.gateway.tags.runtime;

import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.runtime.nodes.ExecutableTag;
import com.garvozo.ignition.gateway.tags.runtime.nodes.FolderNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.UdtInstanceNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.UdtTypeDefinitionNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNodeFactory;

public class DefaultTagNodeFactory implements TagNodeFactory {

    @Override
    public TagNode instantiateNode(GatewayProviderContext context, NodeId id, TagObjectType type) {
        TagNode ret = null;

        // A null type is rejected before the switch, because switching on a null enum reference
        // would throw a NullPointerException instead of this descriptive error.
        if (type == null) {
            throw new IllegalArgumentException(String.format("Cannot configure tag '%s', no type id specified.", id));
        }

        switch (type) {
            case Folder:
                ret = new FolderNode(id, context);
                break;
            case UdtType:
                ret = new UdtTypeDefinitionNode(id, context);
                break;
            case UdtInstance:
                ret = new UdtInstanceNode(id, context);
                break;
            case AtomicTag:
                ret = new ExecutableTag(id, context);
                break;
            // Any other type, such as Provider, is refused with an exception rather than returning
            // null.
            default:
                throw new IllegalArgumentException(
                        String.format("Cannot configure tag '%s', tag type '%s' is not valid in this context.", id, type)
                );
        }
        return ret;
    }
}
