/*
 * Folder node inside a UDT whose behaviour depends on two mutable flags: instance forbids adding
 * children, and inherited blocks configuration through configureTag. Member change events are
 * relayed to the owning UdtNode when there is one. The UDT structure properties are resolved from
 * the nearest top-level UDT, in the same way as in the other UDT node classes.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.runtime.nodes.FolderNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtNode;
import com.garvozo.ignition.gateway.util.NodeUtil;

import java.util.Collection;
import java.util.List;

public class UdtFolderNode extends FolderNode implements UdtNode {
    /**
     * Not final: setInherited can change it after construction, and configureTag and
     * isInheritedNode read the current value.
     */
    private boolean inherited;
    /**
     * Read only by allowsNewChildren; an instance folder takes no new children, and setInstance
     * can change this later.
     */
    private boolean instance;

    public UdtFolderNode(NodeId id, boolean inherited, boolean instance, GatewayProviderContext context){
        super(id,context);
        this.inherited = inherited;
        this.instance = instance;
    }
    @Override
    public boolean allowsNewChildren() {
        return !this.instance;
    }

    @Override
    public boolean isInheritedNode() {
        return inherited;
    }

    public void setInherited(boolean inherited) {
        this.inherited = inherited;
    }
    public void setInstance(boolean instance) {
        this.instance = instance;
    }

    /**
     * Returns the nearest UDT node above this one
     */
    @Override
    public UdtNode getOwner() {
        // The cast requires any non-null owner to be a UdtNode; a null owner passes through as
        // null, which the relay methods below check for.
        return (UdtNode)super.getOwner();
    }

    @Override
    public void fireMemberPropertiesChanged(NodeId memberId, Collection<Property<?>> properties, boolean fromOnSuper) {
        // A folder may have no owner, so here the event is simply dropped. fireMembersChanged
        // below does the same.
        if(getOwner() != null) {
            getOwner().fireMemberPropertiesChanged(memberId, properties, fromOnSuper);
        }
    }

    @Override
    public void fireMembersChanged(NodeId member, NodeId typeDefId, List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers) {
        if(getOwner() != null) {
            getOwner().fireMembersChanged(member, typeDefId, newMembers, invalidMembers, deletedMembers);
        }
    }
    /**
     * Override to prevent configuring inheriting folders.
     */
    @Override
    public boolean configureTag(BoundPropertySet newConfig) {
        if(inherited){
            // Rejected without calling super, so an inherited folder's configuration is left
            // unchanged and the caller gets false.
            return false;
        }
        return super.configureTag(newConfig);
    }

    /**
     * Resolves the UDT structure properties.
     */
    @Override
    public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        if (RuntimeTagProps.TypeStructure.equals(prop)) {
            // The tree and path come from the closest top-level UDT, and the root path from
            // AbstractComplexTagNode, matching the other UDT node classes.
            return (T) NodeUtil.buildUdtStructureTree(NodeUtil.findClosestTopLevelUdt(this));
        } else if (RuntimeTagProps.TopLevelPath.equals(prop)) {
            return (T) NodeUtil.findClosestTopLevelUdt(this).getPath();
        } else if (RuntimeTagProps.UdtRootPath.equals(prop)) {
            return (T) AbstractComplexTagNode.getDefinitionPath(this);
        } else {
            return super.getPropertyValue(prop);
        }
    }


}
