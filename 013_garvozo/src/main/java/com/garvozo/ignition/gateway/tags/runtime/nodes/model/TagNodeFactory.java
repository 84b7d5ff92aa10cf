/*
 * Declares a single factory method that builds a runtime tag node for a provider, node id and
 * object type, optionally from a persisted resource configuration.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.model;

import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagConfiguration;

import org.jspecify.annotations.Nullable;

public interface TagNodeFactory {

    TagNode instantiateNode(
        GatewayProviderContext providerContext,
        NodeId nodeId,
        TagObjectType objectType,
        @Nullable ResourceTagConfiguration resourceTagConfiguration
    );
}
