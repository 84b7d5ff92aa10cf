/*
 * Creates the runtime node for a tag from its object type. Folders, UDT types, UDT instances and
 * atomic tags each map to one node class, and any other type is rejected with
 * IllegalArgumentException. Only folders use the resource configuration; the other node kinds are
 * built from the id and the provider context alone.
 */
package com.garvozo.ignition.gateway.tags.runtime;

import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagConfiguration;
import com.garvozo.ignition.gateway.tags.runtime.nodes.BasicTagDefinition;
import com.garvozo.ignition.gateway.tags.runtime.nodes.ExecutableTag;
import com.garvozo.ignition.gateway.tags.runtime.nodes.FolderNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.UdtInstanceNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.UdtTypeDefinitionNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNodeFactory;
import com.garvozo.ignition.gateway.tags.runtime.nodes.resource.FolderResources;

import org.jspecify.annotations.Nullable;

public class DefaultTagNodeFactory implements TagNodeFactory {
    @Override
    public TagNode instantiateNode(
        GatewayProviderContext context,
        NodeId id,
        TagObjectType type,
        @Nullable ResourceTagConfiguration resourceConfig) {
        // Rejects a missing type up front; without this check, switching on a null enum would
        // throw NullPointerException instead of giving this message.
        if (type == null)
            throw new IllegalArgumentException(String.format("Cannot configure tag '%s', no type id specified.", id));
        BasicTagDefinition ret;
        switch (type) {
            case Folder:
                // resourceConfig is declared nullable and is handed to
                // FolderResources.fromResource as is, null included.
                ret = new FolderNode(id, context, FolderResources.fromResource(resourceConfig));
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
            default:
                throw new IllegalArgumentException(String.format("Cannot configure tag '%s', tag type '%s' is not valid in this context.", id, type));
        }
        return ret;
    }
}
