/*
 * Builds and maintains the members of a top-level UDT tag as one flat table of member nodes looked
 * up by NodeId, including the folders that group them. configureChild is the central path: it
 * rejects nested definitions, assigns an id, replaces a partial definition, creates the node
 * through the subclass hooks, binds it to the owner's parameters, applies inherited and then local
 * configuration, and only then registers, announces and starts complete nodes. Member-change
 * events, either from the super type or forwarded by nested members, go through
 * manageMemberChanges. That method translates each id into this tag's id space, applies the change
 * to the table, and hands the translated lists to notifyDependantsMembersChanged. Property changes
 * from the super type are routed either to this tag or to the matching member.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagConfiguration;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.runtime.nodes.FolderNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagConfigResult;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.util.NodeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class AbstractTopLevelUdtTag extends AbstractComplexTagDefinitionNode {

    /**
     * Holds every node below this tag, folders included. remove returns the removed node together
     * with its sub nodes, which is why the delete log reports size minus one.
     */
    NodeTable members = new SortedListNodeTable();
    /**
     * Taken from the storage manager at construction; configureChild uses it to mint an id when
     * the caller supplies none.
     */
    NodeId.NodeIdFactory idFactory;

    public AbstractTopLevelUdtTag(NodeId id, GatewayProviderContext context) {
        super(id, context);
        idFactory = context.getStorageManager().getNodeIdFactory();
    }

    public NodeTable getMembers() {
        return members;
    }


    @Override public List<TagNode> getMemberNodes() {
        return members.getNodes();
    }

    @Override public TagNode getChildTag(NodeId id) {
        return members.get(id);
    }

    /**
     * Subclass hook for folder creation; getOrCreateFolderNode throws IllegalArgumentException
     * unless the result is a FolderNode.
     */
    protected abstract TagNode instantiateFolder(NodeId id);


    /**
     * Registers only when the owner differs, so reconfiguring a node that already sits in this
     * folder does not register it a second time.
     */
    protected void registerNodeToFolder(StructureNode owner, TagNode node) {
        if (node.getOwner() != owner) {
            owner.registerChild(node);
            getLogger().tracef("[%s] Registered node '%s' to folder '%s'", getId(), node.getId(),
                owner.getId());
        }
    }

    /**
     * A null id or this tag's own id means this tag is the folder. Otherwise an existing member is
     * reused, or a new folder is instantiated and inserted into the table. An existing non-folder
     * under that id is an error.
     */
    private StructureNode getOrCreateFolderNode(NodeId folderId) throws RuntimeException {
        if (folderId == null || getId().equals(folderId)) {
            return this;
        } else {
            TagNode fNode = members.get(folderId);
            if (fNode == null) {
                fNode = instantiateFolder(folderId);
                members.insert(fNode);
                getLogger().debugf("[%s] Created folder for node id: %s", getId(), folderId);
            }

            if (!(fNode instanceof FolderNode)) {
                throw new IllegalArgumentException(
                    String.format("Node id '%s' already exists and is not a folder.", folderId)
                );
            }

            return (StructureNode) fNode;
        }
    }

    /**
     * Removes the deleted node and its whole subtree from the table and reports all of their ids
     * to dependants as deleted. For example, a folder with two children yields three removed
     * nodes, logs "2 sub nodes" and sends three ids.
     */
    @Override public void notifyChildDeleted(TagNode node) {
        final NodeTable members = this.members;
        if (members != null) {
            final List<TagNode> removedNodes = members.remove(node.getId());
            if (removedNodes != null) {
                getLogger().debugf("[%s] Udt child deleted: %s. This will affect %d sub nodes.", getId(), node.getId(),
                    removedNodes.size() - 1);
                NodeId[] ids = new NodeId[removedNodes.size()];
                for (int i = 0; i < removedNodes.size(); i++) {
                    ids[i] = removedNodes.get(i).getId();
                }

                // Null new and invalid lists mean this event carries only deletions.
                notifyDependantsMembersChanged(null, null, Arrays.asList(ids));
            } else {
                getLogger().debugf("[%s] Could not locate deleted child '%s'", getId(), node.getId());
            }
        }
    }

    /**
     * With deleted true the member and its sub nodes leave the table, are shut down and lose their
     * owner. With deleted false they stay in the table (getChildren includes the member itself)
     * and only lose their inherited configuration.
     */
    protected void removeInheritedMember(NodeId superMemberId, boolean deleted) {
        List<TagNode> m = deleted ? members.remove(superMemberId) : members.getChildren(superMemberId);
        if (m != null) {
            for (TagNode n : m) {
                // if this member should be deleted, shut it down and remove the owning node structure
                if (deleted) {
                    n.shutdown(ShutdownReason.Deleted);
                    n.setOwner(null);
                } else {
                    // an invalidated member keeps its place but is detached from its inherited configuration
                    n.setInheritedConfiguration(null);
                }
            }
        }
    }

    /**
     * defaultString turns a missing TypeId into an empty string, so callers never get null.
     */
    public String getType() {
        return org.apache.commons.lang3.StringUtils.defaultString(getPropertyModel().getOrDefault(
            WellKnownTagProps.TypeId));
    }

    /**
     * No-op hook here. It receives lists already translated to this tag's ids, and any list may be
     * null when there were no changes of that kind.
     */
    protected void notifyDependantsMembersChanged(List<TagNode> newMembers, List<NodeId> invalidMembers,
                                                  List<NodeId> deletedMembers) {}

    /**
     * Events forwarded by a member carry that member's id, so new ids are built under it and the
     * nodes are configured as inherited.
     */
    @Override public void fireMembersChanged(NodeId memberId, NodeId typeDefId, List<TagNode> newMembers,
                                             List<NodeId> invalidMembers, List<NodeId> deletedMembers) {
        manageMemberChanges(memberId, typeDefId, newMembers, invalidMembers, deletedMembers, false);
    }

    /**
     * Events from the super type have no member id, so ids are built under this tag; fromSuper
     * forces the new nodes to be inherited.
     */
    @Override public void onSuperMembersChanged(NodeId typeDefId, List<TagNode> newMembers, List<NodeId> invalidMembers,
                                                List<NodeId> deletedMembers) {
        manageMemberChanges(null, typeDefId, newMembers, invalidMembers, deletedMembers, true);
    }

    @Override public void onSuperPropertiesChanged(NodeId memberId, Collection<Property<?>> properties) {
        // The incoming id belongs to the super type and is mapped into this tag's space; a null id
        // means the change is to the base definition.
        memberId = memberId == null ? null : getId().inheritedMemberId(memberId);
        getLogger().tracef(
            "[%s] Member (%s) properties changed: %s",
            getId(),
            memberId == null ? "base definition" : memberId,
            properties
        );

        // A translated id equal to this tag's id is also treated as a base-definition change.
        if (memberId == null || getId().equals(memberId)) {
            onInheritedPropertiesChanged(properties);
        } else {
            TagNode member = members.get(memberId);
            if (member == null) {
                // A missing member is only logged, and the change is dropped.
                logger.warnf("Could not locate member '%s' in tag '%s'", memberId, getName());
            } else {
                member.onInheritedPropertiesChanged(properties);
            }
        }
    }

    /**
     * Ids are built under memberId when one is given, otherwise under this tag. For example,
     * memberId null and subMember X gives getId().inheritedMemberId(X).
     */
    protected NodeId getInheritedMemberId(NodeId memberId, NodeId subMember) {
        NodeId newId;
        if (memberId == null) {
            newId = getId().inheritedMemberId(subMember);
        } else {
            newId = memberId.inheritedMemberId(subMember);
        }
        return newId;
    }

    /**
     * Applies changes in a fixed order: new members first, then invalid members, then deleted
     * members. After that it notifies dependants and finally calls onChildConfigurationChanged.
     * Each new member must have an owner, because its owner id is read unconditionally.
     */
    protected void manageMemberChanges(NodeId memberId, NodeId typeDefId, List<TagNode> newMembers,
                                       List<NodeId> invalidMembers, List<NodeId> deletedMembers, boolean fromSuper) {
        logger.debugf(
            "[%s] Members modified. Source id: %s, New: %s, invalid: %s, deleted: %s",
            getId(),
            memberId,
            newMembers,
            invalidMembers,
            deletedMembers
        );

        // build copies of the change lists, translated to this tag's member ids, for dependants
        List<TagNode> newMembersCopy = null;
        List<NodeId> invalidMembersCopy = null;
        List<NodeId> deletedMembersCopy = null;

        if (newMembers != null) {
            newMembersCopy = new ArrayList<>(newMembers.size());
            for (TagNode newMember : newMembers) {
                NodeId newId = getInheritedMemberId(memberId, newMember.getId());
                NodeId ownerId = newMember.getOwner().getId();
                // A new member owned directly by the type definition is placed under the base of
                // this change, either memberId or this tag. Any other owner is a folder inside the
                // type and is translated like a member id.
                if (typeDefId != null && typeDefId.equals(ownerId)) {
                    ownerId = memberId == null ? getId() : memberId;
                } else {
                    ownerId = memberId == null ? getId().inheritedMemberId(ownerId) : memberId.inheritedMemberId(
                        ownerId);
                }

                TagConfigResult r;
                // Only direct local changes (no member id and not from the super type) create
                // plain non-inherited nodes. Every other case creates an inherited node that takes
                // the source member's property model as its inherited configuration.
                if (memberId == null && !fromSuper) {
                    r = configureChild(newId, ownerId, newMember.getCoreType(), false, null, null);
                } else {
                    r = configureChild(
                        newId,
                        ownerId,
                        newMember.getCoreType(),
                        true,
                        null,
                        newMember.getPropertyModel()
                    );
                }
                // The copy collects the nodes held in this tag's table, not the source nodes.
                newMembersCopy.add(r.getNode());
            }
        }


        if (invalidMembers != null) {
            invalidMembersCopy = new ArrayList<>(invalidMembers.size());
            for (NodeId invalidMember : invalidMembers) {
                NodeId newId = getInheritedMemberId(memberId, invalidMember);
                invalidMembersCopy.add(newId);

                // Invalid members keep their place in the table and are only detached from their
                // inherited configuration.
                removeInheritedMember(newId, false);
            }
        }

        if (deletedMembers != null) {
            deletedMembersCopy = new ArrayList<>(deletedMembers.size());
            for (NodeId deletedMember : deletedMembers) {
                NodeId newId = getInheritedMemberId(memberId, deletedMember);
                deletedMembersCopy.add(newId);

                removeInheritedMember(newId, true);
            }
        }

        notifyDependantsMembersChanged(newMembersCopy, invalidMembersCopy, deletedMembersCopy);
        onChildConfigurationChanged();
    }

    /**
     * After the tag applies its own property changes, they are re-announced as member property
     * changes with a null member id, meaning this tag itself.
     */
    @Override protected void applyPropertyChangesToTag(Collection<Property<?>> props) {
        super.applyPropertyChangesToTag(props);

        fireMemberPropertiesChanged(null, props, false);
    }

    /**
     * The public entry point always configures a local, non-inherited child with no inherited
     * configuration.
     */
    @Override public TagConfigResult configureChild(NodeId id,
                                                    NodeId folder,
                                                    TagObjectType type,
                                                    BoundPropertySet config,
                                                    @Nullable ResourceTagConfiguration definition) {
        return configureChild(id, folder, type, false, config, null);
    }

    /**
     * Subclass hook that creates a member node of the given type.
     */
    protected abstract TagNode instantiateNode(NodeId id, TagObjectType type, boolean inherited);

    protected TagConfigResult configureChild(NodeId id,
                                             NodeId folder,
                                             TagObjectType type,
                                             boolean inherited,
                                             @Nullable BoundPropertySet localConfig,
                                             @Nullable TagPropertyModel inheritedConfig) {

        // The tag table is left untouched, and the result carries only an error quality.
        if (type == TagObjectType.UdtType) {
            return new TagConfigResult(
                QualityCode.Error_Configuration.derive(
                    "UDT definition cannot be nested in another UDT definition (" + getPath() + ").")
            );
        }

        // A missing type defaults to AtomicTag only for a local configuration that carries a
        // non-blank name. Otherwise the type stays null and the node is treated as a partial
        // definition further down.
        if (type == null) {
            if (!inherited && localConfig != null && org.apache.commons.lang3.StringUtils.isNotBlank(
                localConfig.get(WellKnownTagProps.Name))) {
                type = TagObjectType.AtomicTag;
            }
        }

        // With no id supplied, a fresh one is minted as a member of this tag.
        if (id == null) {
            id = getId().memberId(idFactory.newId());
        }

        // determine if the child node already exists
        TagNode newMember = members.get(id);
        boolean isNewNode = false;

        // check for partial definition.
        // if it exists, store any overrides it currently has
        // then tear it down and set it to null so a new child is actually created.
        BoundPropertySet existingOverride = null;
        if (newMember instanceof PartialNodeDefinition) {
            existingOverride = newMember.getPropertyModel().getLocal();
            // we need to also check the node's children and re-insert them
            List<TagNode> children = members.getChildren(newMember.getId());
            // getChildren returns the partial node together with its descendants, so the partial
            // node is dropped here. Only its descendants are put back into the table.
            children.remove(newMember);
            members.remove(id);

            newMember = null;

            // we have to do this after the partial node has been removed, otherwise insertion below causes
            // "node already exists"
            if (!children.isEmpty()) {
                children.forEach(child -> members.insert(child));
            }
        }

        // The three cases are: a node absent from the table is created; a node present but unowned
        // counts as new; an owned member that is now inherited gets its inherited flag set.
        if (newMember == null) {
            newMember = instantiateNode(id, type, inherited);
            members.insert(newMember);

            isNewNode = true;
        } else if (newMember.getOwner() == null) {

            // the node exists but has not been registered to an owner yet
            isNewNode = true;
            // Only folders have their inherited flag updated in this case.
            if (newMember instanceof UdtFolderNode f) {
                f.setInherited(inherited);
            }
        } else if (inherited && newMember instanceof MemberTagDefinition member) {
            if (!member.isInheritedNode()) {
                member.setInherited(true);
            }
        }

        // if the parent tag can provide parameters,
        // configure our new node to act on the parent's parameters.
        if (isNewNode && id.isMember()) {
            // The owner is either this tag or another entry in the table. If the owner is missing,
            // or its model is not a complex executable model, no parameters are bound.
            NodeId ownerId = id.getOwner();
            TagNode owner = getId().equals(ownerId) ? this : getMembers().get(ownerId);
            if (owner != null && (owner.getPropertyModel() instanceof ComplexExecutableTagPropertyModel)) {
                newMember.getPropertyModel()
                    .setParameters(
                        ((ComplexExecutableTagPropertyModel) owner.getPropertyModel()).getParameterModel());
            }
        }

        // Stored overrides are applied first, then the inherited configuration, and local
        // configuration last. A local value passed in this call is therefore applied after the
        // others.
        if (inherited && existingOverride != null) {
            logger.debugf("[%s] Updated node for existing overrides.", id);
            newMember.configureTag(existingOverride);
        }

        if (inheritedConfig != null) {
            newMember.setInheritedConfiguration(inheritedConfig);
        }
        if (localConfig != null) {
            newMember.configureTag(localConfig);
        }

        // A partial node stays in the table but is not registered to a folder, announced or
        // started. For example, a null type with a blank name stays partial. On a UDT instance,
        // any local member without inherited configuration is partial too.
        boolean isPartialDefinition = type == null ||
            StringUtils.isBlank(newMember.getName());
        if (getCoreType() == TagObjectType.UdtInstance && !inherited && inheritedConfig == null) {
            // a local member on an instance without inherited configuration is treated as a partial definition
            isPartialDefinition = true;
        }
        if (isPartialDefinition) {
            logger.debugf("[%s] Preventing notification for partial definition.", getId());
        } else {
            // Can throw IllegalArgumentException when the folder id is already used by a
            // non-folder node.
            StructureNode owner = getOrCreateFolderNode(folder);
            registerNodeToFolder(owner, newMember);

            if (isNewNode) {
                getLogger().debugf("[%s] Finished creating node '%s' of type '%s'", getId(), id,
                    newMember.getClass().getSimpleName());
                // Dependants hear only about new nodes that report themselves valid.
                if (newMember.isValid()) {
                    notifyDependantsMembersChanged(Collections.singletonList(newMember), null, null);
                }
            } else {
                getLogger().debugf(
                    "[%s] Updated node type '%s' for existing child node '%s'",
                    getId(),
                    newMember.getClass().getSimpleName(),
                    id
                );
            }

            // A node is started here only if this tag is already started.
            if (isStarted()) {
                newMember.startup();
            }
        }

        // The result records whether a node was created or reused, so callers can tell the two
        // apart.
        return new TagConfigResult(newMember, isNewNode);
    }

    /**
     * Three runtime properties are computed from the tree and paths on each call; all others go to
     * the superclass. The unchecked casts depend on each property's declared type matching these
     * values.
     */
    @Override public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        if (RuntimeTagProps.TypeStructure.equals(prop)) {
            return (T) NodeUtil.buildUdtStructureTree(NodeUtil.findClosestTopLevelUdt(this));
        } else if (RuntimeTagProps.TopLevelPath.equals(prop)) {
            return (T) getPath();
        } else if (RuntimeTagProps.UdtRootPath.equals(prop)) {
            return (T) getDefinitionPath(this);
        } else {
            return super.getPropertyValue(prop);
        }
    }
}
