/*
 * Root of a tag provider's tree: a node that can be browsed and holds structure. It owns the
 * provider's type manager and accepts configuration in three forms: a config definition, a plain
 * tag configuration, or a folder's resource configuration.
 */
package com.garvozo.ignition.gateway.tags.runtime;

import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagConfiguration;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.BrowsableNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.TypeManager;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;

public interface ProviderRootNode extends BrowsableNode, StructureNode {
    TypeManager getTypeManager();

    void loadDefinition(TagConfigDefinition config);

    void loadConfiguration(TagConfiguration config);

    void loadFolderConfiguration(ResourceTagConfiguration config);
}
