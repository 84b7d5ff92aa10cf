package com.garvozo.ignition.gateway.tags.runtime;

import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.BrowsableNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.TypeManager;

/**
 * Root of one tag provider's hierarchy. Its type manager is null when the provider does not allow
 * UDT types.
 */
public interface ProviderRootNode extends BrowsableNode {

    /**
     * Returns an object managing the types associated with this provider, if this provider supports user-defined types.
     * Otherwise, null.
     *
     * @return a type manager
     */
    TypeManager getTypeManager();

    /**
     * Adds a new tag whose path is specified by the given config definition to the root node of the hierarchy.
     * The parent of the new tag may be implicitly created if an appropriate folder does not currently exist.
     *
     * @param definition configuration detailing the new tag. All information necessary to construct the tag must be
     *                contained in the definition and its children, including config properties, tag type, path, and
     *                unique tag id.
     */
    void loadConfiguration(TagConfigDefinition definition);

}
