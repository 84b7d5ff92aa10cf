package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;

/**
 * A folder inside a UDT definition or instance.
 */
public class UdtFolderNode extends MemberTagDefinition {

    /**
     * Whether this folder belongs to a UDT instance.
     */
    private final boolean instance;

    /**
     * The inherited flag is passed on to MemberTagDefinition; the instance flag decides whether
     * children can be added.
     */
    public UdtFolderNode(NodeId id, boolean inherited, boolean instance, GatewayProviderContext context) {
        super(id, inherited, TagObjectType.Folder, context);
        this.instance = instance;
    }

    @Override
    public boolean allowsNewChildren() {
        // Folders in a UDT instance don't allow adding nodes under them.
        return !instance;
    }

    @Override
    public boolean configureTag(BoundPropertySet newConfig) {

        // Inherited folders don't accept configuration changes.
        if( isInheritedNode() ) {
            // The config is left unchanged and false is returned, without delegating to the base
            // class.
            return false;
        }

        return super.configureTag(newConfig);
    }

}
