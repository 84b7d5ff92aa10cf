package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.runtime.nodes.FolderNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagConfigResult;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.NodeRank;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.util.NodeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * This will manage the members of a tag. This can be
 * considered the top level tag in a tag hierarchy. This will own all members
 * including instances, the tops of definitions, and local overrides of inherited members
 */
public abstract class AbstractTopLevelUdtTag extends AbstractComplexTagDefinitionNode {

    /**
     * Flat table of every node below this tag, nested folders and their members included; lookups
     * by id never walk the folder tree.
     */
    NodeTable members = new SortedListNodeTable();

	public AbstractTopLevelUdtTag(NodeId id, GatewayProviderContext context) {
		super(id, context);
	}

    public NodeTable getMembers() {
        return members;
    }

    /**
     * Returns all member nodes held by this tag
     *
     * @return List of members
     */
    @Override
    public List<TagNode> getMemberNodes() {
        return members.getNodes();
    }

    @Override
    public TagNode getChildTag(NodeId id) {
        return members.get(id);
    }

    @Override
    public int getHierarchyRank() {
        // A UDT instance member must rank below this tag, so the result is at least one more than
        // the deepest instance member's rank. With instance members at ranks 1 and 3 and a super
        // rank of 2, the result is max(2, 3 + 1) = 4.
        int superRank = super.getHierarchyRank();

        int memberRank = 0;

        for (TagNode n : members.getNodes()) {
            if (n.getCoreType() == TagObjectType.UdtInstance) {
                memberRank = Math.max(memberRank, NodeRank.getHierarchyRank(n.getNodeOrderRanking()));
            }
        }

        return Math.max(superRank, memberRank + 1);
    }

    protected abstract TagNode instantiateFolder(NodeId id);

    /**
     * Used internally to add the node to a parent as a child
     *
     * @param owner new parent node
     * @param node  node to add
     */
    protected void registerNodeToFolder(StructureNode owner, TagNode node) {
        // Skipping nodes already owned by this folder keeps a repeated configure from registering
        // the same child twice.
        if (node.getOwner() != owner) {
            owner.registerChild(node);
            getLogger().tracef("[%s] Registered node '%s' to folder '%s'", getId(), node.getId(), ((TagNode) owner).getId());
        }
    }

    /**
     * This is used to create folders that will be automatically be created when
     * any member in the hierarchy of this folder is created or configured.
     *
     * @param folderId The folder that should own a nested node
     * @return The folder that should own the nested node.  If the given folder
     * id is null, then return this udt
     * @throws RuntimeException If the folderId does not create a valid folder hierarcy
     */
    private StructureNode getOrCreateFolderNode(NodeId folderId) throws RuntimeException {

        // a null value means the nested node is a direct descendant of this UDT
        if (folderId == null || getId().equals(folderId)) {
            return this;
        }

        // Folders live in the same flat table as members, so a member id that names an existing
        // non-folder node is caught by the type check below.
        TagNode fNode = members.get(folderId);

        if (fNode == null) {
            fNode = instantiateFolder(folderId);
            // The folder is inserted before the type check, so a newly created folder is always
            // accepted; only a pre-existing node of another kind is rejected.
            members.insert(fNode);
            getLogger().debugf("[%s] Created folder for node id: %s", getId(), folderId);
        }

        if (!(fNode instanceof FolderNode)) {
            throw new IllegalArgumentException(String.format("Node id '%s' already exists and is not a folder.", folderId));
        }

        return (StructureNode) fNode;
    }

    /**
     * This notifies the parent that a child or instance has been deleted
     *
     * @param node Deleted child
     */
    @Override
    public void notifyChildDeleted(TagNode node) {
        // Guards against a notification that arrives while the field is not yet initialised during
        // construction.
        if (members != null) {
            List<TagNode> removedNodes = members.remove(node.getId());
            if (removedNodes != null) {
                // The removed list includes the deleted node itself, so the logged count of
                // affected sub nodes is its size minus one.
                getLogger().debugf("[%s] Udt child deleted: %s. This will affect %d sub nodes.", getId(), node.getId(), removedNodes.size() - 1);

                NodeId[] ids = new NodeId[removedNodes.size()];
                for (int i = 0; i < removedNodes.size(); i++) {
                    ids[i] = removedNodes.get(i).getId();
                }
                notifyDependantsMembersChanged(null, null, Arrays.asList(ids));

            } else {
                getLogger().debugf("[%s] Could not locate deleted child '%s'", getId(), node.getId());
            }
        }
    }

    /**
     * This is used internally to remove or refresh an inherited
     * member node when the members of the super type have changed.
     *
     * @param superMemberId member to remove
     * @param deleted       true to remove the member, false to clear its inherited configuration
     */
    protected void removeInheritedMember(NodeId superMemberId, boolean deleted) {
        // A deletion removes the member and its descendants from the table; a refresh only looks
        // them up and keeps them in place.
        List<TagNode> affected = deleted ? members.remove(superMemberId) : members.getChildren(superMemberId);
        if (affected != null) {
            for (TagNode n : affected) {
                if (deleted) {
                    n.shutdown(ShutdownReason.Deleted);
                    // Clearing the owner after shutdown lets a later configureChild treat the node
                    // as new if it is found again.
                    n.setOwner(null);
                } else {
                    n.setInheritedConfiguration(null);
                }
            }
        }
    }

    public String getType() {
        return StringUtils.defaultString(getPropertyModel().getOrDefault(WellKnownTagProps.TypeId));
    }

    /**
     * This is used to notify any listeners that the members of the tag have changed
     *
     * @param newMembers     new members added
     * @param invalidMembers members that could not be added
     * @param deletedMembers members deleted
     */
    protected void notifyDependantsMembersChanged(List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers) {
    }

    /**
     * This is used to fire an event to any listener notifying of members changing.
     *
     * @param memberId      member id changed
     * @param typeDefId     UDT definition that made the change
     * @param newMembers    New members added
     * @param invalidMembers Members that could not be added
     * @param deletedMembers Members that have been deleted.
     */
    @Override
    public void fireMembersChanged(NodeId memberId, NodeId typeDefId, List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers) {
        manageMemberChanges(memberId, typeDefId, newMembers, invalidMembers, deletedMembers, false);
    }

    @Override
    public void onSuperMembersChanged(NodeId typeDefId, List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers) {
        manageMemberChanges(null, typeDefId, newMembers, invalidMembers, deletedMembers, true);
    }

    @Override
    public void onTypeNameRefactor(String newTypeId) {
        getLogger().tracef("[%s] Type id refactored to '%s'", getId(), newTypeId);
        persistProperty(WellKnownTagProps.TypeId, newTypeId);
    }

    /**
     * This is used when the properties of super members change, or the properties of the base type have changed
     *
     * @param memberId   member that changed properties, null if base definition
     * @param properties changed properties
     */
    @Override
    public void onSuperPropertiesChanged(NodeId memberId, Collection<Property<?>> properties) {
        // Super member ids are relative to the definition, so they are rebased onto this tag's id
        // before lookup; a null id stays null and means the base definition.
        memberId = memberId == null ? null : getId().inheritedMemberId(memberId);
        getLogger().tracef("[%s] Member (%s) properties changed: %s", getId(), (memberId == null ? "base definition" : memberId), properties);
        if (memberId == null || getId().equals(memberId)) {
            // this is the base definition
            onInheritedPropertiesChanged(properties);
        } else {
            TagNode member = members.get(memberId);
            if (member == null) {
                logger.warnf("Could not locate member '%s' in tag '%s'", memberId, getName());
            } else {
                member.onInheritedPropertiesChanged(properties);
            }
        }
    }

    /**
     * This will build a member NodeId to store in the destitiation tree. Because we are moving
     * from a definition to an instance tree, we will prepend our instance name to the
     * super tree id.
     *
     * @param memberId    initial member id, may be null
     * @param subMemberId sub member id, the delta between memberId and this member's id
     * @return Mapped id
     */
    protected NodeId getInheritedMemberId(NodeId memberId, NodeId subMemberId) {
        NodeId newId;
        if (memberId == null) {
            // With no source member the super id is rebased onto this tag; otherwise it is rebased
            // onto the member that relayed the change.
            newId = getId().inheritedMemberId(subMemberId);
        } else {
            newId = memberId.inheritedMemberId(subMemberId);
        }

        return newId;
    }

    protected void manageMemberChanges(NodeId memberId, NodeId typeDefId, List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers, boolean fromSuper) {
        logger.debugf("[%s] Members modified. Source id: %s, New: %s, invalid: %s, deleted: %s", getId(), memberId, newMembers, invalidMembers, deletedMembers);
        List<TagNode> newMemberArry = null;
        List<NodeId> invalidMemberArry = null;
        List<NodeId> deletedMemberArry = null;

        if (newMembers != null) {
            newMemberArry = new ArrayList<>(newMembers.size());
            for (int i = 0; i < newMembers.size(); i++) {
                TagNode newMem = newMembers.get(i);
                NodeId newId = getInheritedMemberId(memberId, newMem.getId());

                // The new member's owner in the definition tree decides which local folder
                // receives the copy.
                NodeId fldr = newMem.getOwner().getId();
                // A member owned directly by the definition lands directly under this tag, or
                // under the relaying member; any other owner is mapped the same way as the member
                // id.
                if (typeDefId != null && typeDefId.equals(fldr)) {
                    fldr = (memberId == null ? getId() : memberId);
                } else {
                    fldr = memberId == null ? getId().inheritedMemberId(fldr) : memberId.inheritedMemberId(fldr);
                }

                TagConfigResult r;
                // Only a change to this tag's own definition, not relayed and not from a super
                // type, creates members without copying the source's properties as inherited
                // configuration.
                if (memberId == null && !fromSuper) {
                    r = configureChild(newId, fldr, newMem.getCoreType(), false, null, null);
                } else {
                    r = configureChild(newId, fldr, newMem.getCoreType(), true, null, newMem.getPropertyModel());
                }

                newMemberArry.add(r.getNode());
            }
        }

        if (invalidMembers != null) {
            invalidMemberArry = new ArrayList<>(invalidMembers.size());
            for (int i = 0; i < invalidMembers.size(); i++) {
                NodeId n = invalidMembers.get(i);
                NodeId newId = getInheritedMemberId(memberId, n);
                invalidMemberArry.add(newId);
                // Invalid members are kept but lose their inherited configuration; deleted members
                // below are shut down and removed.
                removeInheritedMember(newId, false);
            }

        }

        if (deletedMembers != null) {
            deletedMemberArry = new ArrayList<>(deletedMembers.size());
            for (int i = 0; i < deletedMembers.size(); i++) {
                NodeId n = deletedMembers.get(i);
                NodeId newId = getInheritedMemberId(memberId, n);
                deletedMemberArry.add(newId);
                removeInheritedMember(newId, true);
            }
        }


        // some members may have been converted to other members
        notifyDependantsMembersChanged(newMemberArry, invalidMemberArry, deletedMemberArry);

        // Runs once after all adds, refreshes and removals so dependants see a single consistent
        // change.
        onChildConfigurationChanged();

    }

    @Override
    protected void applyPropertyChangesToTag(Collection<Property<?>> props) {
        super.applyPropertyChangesToTag(props);

        fireMemberPropertiesChanged(null, props, false);
    }

    /**
     * This will attempt to configure a member node.
     * The node may have been previously configured and this will be an update.
     * If the node is created, it will be added to the given
     * folder with the given node id.
     *
     * @param id     relative member NodeId
     * @param folder relative folder to add the member to.
     * @param type   member tag type
     * @param conf   member properties to set after creation
     * @return The created or updated node
     */
    @Override
    public TagConfigResult configureChild(NodeId id, NodeId folder, TagObjectType type, BoundPropertySet conf) {
        return configureChild(id, folder, type, false, conf, null);
    }

    /**
     * This will instantiate the child node specifically without intervention from the base class
     *
     * @param id        The nodeId
     * @param type      the type of the node
     * @param inherited Whether node is inherited
     * @return The instantiated node
     */
    protected abstract TagNode instantiateNode(NodeId id, TagObjectType type, boolean inherited);

    protected TagConfigResult configureChild(NodeId id, NodeId folder, TagObjectType type, boolean inherited, @Nullable BoundPropertySet localConfig, @Nullable TagPropertyModel inheritedConfig) {

        // A type definition may not be nested, so the request fails with a configuration error and
        // nothing is created.
        if (type == TagObjectType.UdtType) {
            return new TagConfigResult(QualityCode.Error_Configuration.derive("UDT definition cannot be nested in another UDT definition ("
                    + getPath() + ")."));
        }

        if (id == null) {
            // A missing id gets a fresh unique member id under this tag.
            id = getId().memberId(NodeId.newId());
        }

        TagNode newMember = members.get(id);
        boolean isNewNode = false;
        BoundPropertySet existingOverride = null;

        if (newMember instanceof PartialNodeDefinition) {
            // A partial node's local settings are kept so they can be replayed onto the real node
            // once it is created.
            existingOverride = (BoundPropertySet) newMember.getPropertyModel().getLocal();
            // we always want to replace the partial definition with the desired type.

            List<TagNode> children = members.getChildren(newMember.getId());
            // The partial node itself is dropped from its child list, then the remaining children
            // are reinserted after it is removed from the table.
            children.remove(newMember);
            members.remove(id);
            newMember = null;

            if (!children.isEmpty()) {
                //for now we need to reassign all children of the partial definition.
                children.forEach(child -> members.insert(child));
            }

        }

        if (newMember == null) {

            newMember = instantiateNode(id, type, inherited);
            members.insert(newMember);
            isNewNode = true;
        } else if (newMember.getOwner() == null) {
            isNewNode = true;
            if (newMember instanceof UdtFolderNode) {
                ((UdtFolderNode) newMember).setInherited(inherited);
            }
        }

        // Only nested ids have an owner whose scoped parameters can be handed down; the owner may
        // be this tag or another member.
        if(isNewNode && id.isMember()) {
            // if this is a nested member, then pass along any parameters provided by the owner of this node

            NodeId ownerId = id.getOwner();

            // if the owner is this, use getId()
            TagNode owner = getId().equals(ownerId) ? this : getMembers().get(ownerId);

            if (owner != null && owner.getPropertyModel() instanceof ComplexExecutableTagPropertyModel) {
                newMember.getPropertyModel().setParameters(((ComplexExecutableTagPropertyModel)owner.getPropertyModel()).getParameterModel());
            }
        }

        // Saved overrides are applied before inherited and local configuration so those later
        // values win where they overlap.
        if (inherited && existingOverride != null) {
            logger.debugf("[%s] Updated node for existing overrides.", id);

            // we delay any initialization to insure the member notifies of the
            // correct type
            newMember.configureTag(existingOverride);
        }

        if (inheritedConfig != null) {
            newMember.setInheritedConfiguration(inheritedConfig);
        }

        if (localConfig != null) {
            newMember.configureTag(localConfig);
        }

        // A node with no type or no name is held back from registration, startup and notifications
        // until completed.
        boolean isPartialDefinition = false;
        // send no notifications for invalid node
        if (type == null || StringUtils.isBlank(newMember.getName())) {
            isPartialDefinition = true;
        }

        // Non-inherited members configured on an instance without inherited settings stay partial,
        // so they are never registered or started here.
        if (getCoreType() == TagObjectType.UdtInstance && !inherited && inheritedConfig == null) {
            isPartialDefinition = true;
        }

        // if this is a child of an instance, then send no notifications.
        if (isPartialDefinition) {
            logger.debugf("[%s] Preventing notification for partial definition.", getId());
        } else {
            StructureNode owner = getOrCreateFolderNode(folder);
            boolean saveNewMember = false;
            if (inherited) {
                // Converting must happen before registration so an existing local override at the
                // same path is merged and deleted first.
                saveNewMember = convertExistingToOverride(newMember, owner);
            }

            registerNodeToFolder(owner, newMember);
            if (isNewNode) {
                getLogger().debugf("[%s] Finished creating node '%s' of type '%s'", getId(), id, newMember.getClass().getSimpleName());
                if (newMember.isValid()) {
                    notifyDependantsMembersChanged(Collections.singletonList(newMember), null, null);
                }
            } else {
                getLogger().debugf("[%s] Updated node type '%s' for existing child node '%s'", getId(), newMember.getClass().getSimpleName(), id);
            }

            // Members added to a running tag are started at once; otherwise the tag's own startup
            // is expected to start them.
            if (isStarted()) {
                newMember.startup();
            }
            if (saveNewMember) {
                newMember.save();
            }
        }

        return new TagConfigResult(newMember, isNewNode);
    }

    /**
     * This will iterate over all members of this parent tag and locate existing
     * overrides for the member that matches the name
     *
     * @param inheritedNode member to match
     * @param owner         parent folder
     * @return True if an existing override was replaced and its remaining configuration is not empty
     */
    private boolean convertExistingToOverride(TagNode inheritedNode, StructureNode owner) {
        // Overrides are matched by full path under the target folder, not by id, because a local
        // override and the inherited node have different ids.
        TagPath newMemberPath = BasicTagPath.append(owner.getPath(), inheritedNode.getName());

        for (TagNode member : members.getNodes()) {
            TagPath memberPath = member.getPath();
            if (memberPath.equals(newMemberPath) && !member.isInheritedNode()) {
                BoundPropertySet overrideConfig = (BoundPropertySet) member.getPropertyModel().getLocal();
                // Name and type are stripped so only the overridden settings are copied onto the
                // inherited node.
                overrideConfig.remove(WellKnownTagProps.Name);
                overrideConfig.remove(WellKnownTagProps.TagType);
                inheritedNode.configureTag(overrideConfig);

                GatewayProviderContext providerContext = getProviderContext();
                // Without a provider context the override is applied but the old node is not
                // deleted, and false is returned.
                if (providerContext != null) {
                    member.delete();
                    // Saving is only worth doing when settings other than name and type were
                    // carried over.
                    return !overrideConfig.getProperties().isEmpty();
                }
                break;
            }
        }

        return false;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        if (RuntimeTagProps.TypeStructure.equals(prop)) {
            // The structure tree is always built from the nearest top-level UDT, which need not be
            // this node.
            return (T) NodeUtil.buildUdtStructureTree(NodeUtil.findClosestTopLevelUdt(this));
        } else if (RuntimeTagProps.TopLevelPath.equals(prop)) {
            return (T) getPath();
        } else if (RuntimeTagProps.UdtRootPath.equals(prop)) {
            return (T) getDefinitionPath(this);
        }

        return super.getPropertyValue(prop);
    }


}
