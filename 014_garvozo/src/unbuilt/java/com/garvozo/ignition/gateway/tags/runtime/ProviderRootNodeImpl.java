/*
 * Acts as the top folder of one tag provider's hierarchy and keeps a synchronized id-to-node index
 * of the provider's non-member nodes. configureChild, registerNodeToFolder, getChildTag,
 * restartTags and removeTags all look nodes up in that index. Configuration enters through
 * loadConfiguration, which finds the owner from the definition id. configureChild then creates or
 * replaces the node through the provider's node factory and files it under its folder, building a
 * missing folder if needed. UDT members are loaded into the new node, and a new root is then
 * started. Member ids are resolved through their owning entity, and locate walks a path from the
 * root, inheriting permissions and the read-only flag along the way.
 */
package com.garvozo.ignition.gateway.tags.runtime;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;
import com.garvozo.ignition.gateway.tags.config.UdtConfigDefinition;
import com.garvozo.ignition.gateway.tags.config.storage.DeletionDescriptor;
import com.garvozo.ignition.gateway.tags.evaluation.LocateResult;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.runtime.nodes.FolderNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagConfigResult;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.AbstractTopLevelUdtTag;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.TypeManager;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.TypesFolder;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.UdtInstanceNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ProviderRootNodeImpl extends FolderNode implements ProviderRootNode {

    protected static final LoggerEx logger =
            LoggerEx.newBuilder().build(TagLoggers.EXEC_CORE.getName() + ".providerroot");

    private static final String LICENSE_KEY = "tags";
    private static final String SYSTEM_TAG_PROVIDER = "System";

    /**
     * Non-member nodes of the provider (tags and folders), keyed by id. UDT members are reached through their
     * owning nodes.
     */
    private final Map<NodeId, TagNode> rootNodes = Collections.synchronizedMap(new HashMap<NodeId, TagNode>());

    /**
     * The path to the provider root
     */
    private final TagPath rootPath;

    private final GatewayProviderContext context;

    /**
     * Set only when the provider allows UDT types; otherwise it stays null and getTypeManager
     * returns null.
     */
    private final TypesFolder types;

    public ProviderRootNodeImpl(GatewayProviderContext context) {
        // The root itself is built with a null id, so lookups by a null id (getChildTag) resolve
        // to this node.
        super(null, context);
        this.rootPath = new BasicTagPath(context.getName());
        this.context = context;
        if (context.getProperties().getAllowedTypes().contains(TagTypeDescriptor.UDT_TYPE)) {
            this.types = new TypesFolder(context);
            // The types folder is both attached as a child and indexed, so id lookups find it like
            // any other root-level node.
            registerChild(types);
            rootNodes.put(types.getId(), types);
        } else {
            this.types = null;
        }
    }

    @NotNull
    @Override
    public String getName() {
        return rootPath.getSource();
    }

    @Override
    protected boolean calculateValidity() {
        // The root does not derive validity from configuration; it always reports itself valid.
        return true;
    }

    @Override
    public boolean isPathValid() {
        return true;
    }

    @Override
    public TagPath getPath() {
        return rootPath;
    }

    @Override
    protected Property<?> getDefaultTagSubscriptionProp() {
        return RuntimeTagProps.Browse_Value;
    }

    @Override
    public TypeManager getTypeManager() {
        return types;
    }

    @Override
    public void notifyChildDeleted(TagNode node) {
        logger.debugf("Root node deleted: %s", node);
        // Dropping the id from the index keeps later lookups, getTagCount and reinitialize from
        // seeing the deleted node.
        rootNodes.remove(node.getId());
    }

    @Override
    public GatewayProviderContext getProviderContext() {
        return context;
    }

    @NotNull
    @Override
    public TagObjectType getCoreType() {
        return TagObjectType.Provider;
    }

    @Override
    public BasicTagConfigurationModel getEditModel(boolean localOnly) {
        BasicTagConfigurationModel m = super.getEditModel(localOnly);
        // The provider root is presented as read-only in edit models, whatever the folder base
        // class allows.
        m.setEditable(false);
        return m;
    }

    /**
     * Instantiate a new node without any configuration whose root is an instance of the given type.
     *
     * @param tagType type of the root node
     * @return a new node
     */
    protected TagNode instantiateNode(NodeId id, TagObjectType tagType) {
        return context.getTagNodeFactory().instantiateNode(context, id, tagType);
    }

    @Override
    public TagConfigResult configureChild(NodeId id, NodeId folder, TagObjectType type, BoundPropertySet config) {
        // A missing id is replaced by a fresh one, so the node is treated as new below.
        if (id == null) {
            id = NodeId.newId();
        }

        TagNode target = rootNodes.get(id);

        boolean isNew = false;

        // if null, this is a new node. create it
        if (target == null) {

            // if this is a member of an existing UDT, report the error - this should exist in a previous step
            boolean isTypeMember = id.isMember();
            // Member ids are not created here; their owning UDT must already have been configured,
            // so an unknown member is reported as Bad_NotFound.
            if (isTypeMember) {
                return new TagConfigResult(
                        QualityCode.Bad_NotFound.derive(String.format(
                                "Cannot configure tag '%s', root definition not found.",
                                id
                        )));
            }

            // Only applies at root level (null folder) and ignores case, so a root tag named
            // "_TYPES_" is refused as well.
            if (folder == null && "_types_".equalsIgnoreCase(config.getOrDefault(WellKnownTagProps.Name))) {
                return new TagConfigResult(
                        QualityCode.Bad_Unsupported.derive("Cannot redefine types folder")
                );
            }

            // The factory throws for unsupported types, and the exception propagates to the
            // caller.
            target = instantiateNode(id, type);
            isNew = true;
            logger.debugf(
                    "Instantiated node '%s', id='%s' of type '%s'",
                    target.getName(),
                    id,
                    target.getClass().getSimpleName()
            );

        } else {

            // if the types are different, shut the existing tag down and replace it
            if (target.getCoreType() != type) {
                logger.debugf("Recreating child node '%s'", id);
                // The existing node is shut down, taken out of its folder and replaced by a node of
                // the new type, which is then configured with the new config.
                target.shutdown(ShutdownReason.Invalid);
                // Clearing the owner detaches the old node, and it makes the owner check below
                // mark the replacement as new so it gets started.
                target.setOwner(null);
                target = instantiateNode(id, type);
                isNew = true;
            }

            // An existing node that currently has no owner is also treated as new, so
            // loadConfiguration will start it if it is not already running.
            if (target.getOwner() == null) {
                isNew = true;
            }

        }

        // Indexing happens before configuring and filing, so registerNodeToFolder and later
        // lookups already see the node by its id.
        rootNodes.put(id, target);
        target.configureTag(config);
        registerNodeToFolder(folder, target);
        return new TagConfigResult(target, isNew);
    }

    /**
     * A null folder id means the root. An unknown folder id yields a bare FolderNode that is
     * indexed under that id. Later configuring that id finds the existing node and applies its
     * real config to it.
     */
    protected void registerNodeToFolder(NodeId folderId, TagNode node) {

        StructureNode parentFolder = this;
        if (folderId != null) {
            TagNode tn = rootNodes.get(folderId);
            if (tn == null) {
                // New parent folder, need to construct it.
                tn = new FolderNode(folderId, context);
                rootNodes.put(folderId, tn);
            } else if (!(tn instanceof StructureNode)) {
                logger.error(String.format(
                        "Error configuring tag '%s'. Folder id '%s' already exists as a non-folder tag.",
                        node.getId(),
                        folderId
                ));
            }
            parentFolder = (StructureNode) tn;
        }

        // Don't re-register the node if it didn't move.
        if (node.getOwner() == parentFolder) {
            return;
        }

        parentFolder.registerChild(node);
    }

    /**
     * Walks the path one component at a time and stops at the first component that is not a tag
     * node. found is then false, and the result holds the last node matched. A level with its own
     * permission or read-only setting overrides what was inherited. For example, A setting read
     * permissions P and C setting read-only on path A/B/C yields read permissions P and readOnly
     * true. udtParent ends up as the id of the deepest UDT instance crossed.
     */
    public LocateResult locate(TagPath path) {
        TagNode curTag = this;
        boolean found = true;
        NodeId udtParent = null;
        PermissionsConfig readPermissions = null;
        PermissionsConfig writePermissions = null;
        boolean readOnly = false;

        Node candidate;
        for (int i = 0; i < path.getPathLength(); i++) {
            candidate = curTag.getChildNode(path.getPathComponent(i));
            if (!(candidate instanceof TagNode)) {
                found = false;
                break;
            } else {
                curTag = (TagNode) candidate;
            }

            readPermissions = curTag.getReadPermissions().orElse(readPermissions);
            writePermissions = curTag.getWritePermissions().orElse(writePermissions);
            readOnly = curTag.isReadOnly().orElse(readOnly);

            if (curTag instanceof UdtInstanceNode) {
                udtParent = curTag.getId();
            }
        }

        return new LocateResult(udtParent, curTag, found, readPermissions, writePermissions, readOnly);
    }

    /**
     * Retrieves the parent node for a path for which the parent is specified by id. If the specified id is null or an
     * entity id, then this node is returned (as the root is the parent of entities)
     *
     * @param memberId id of a configuration detailing a member
     * @return the parent node, or null if no such parent is found
     */
    protected StructureNode locateParentNode(NodeId memberId) {
        // A member id is resolved to its entity from the index. If the entity is absent, null is
        // returned, and loadToOwner then throws.
        if (memberId == null || !memberId.isMember()) {
            return this;
        }
        TagNode n = rootNodes.get(memberId.getEntityId());
        if (n == null || n instanceof StructureNode) {
            return (StructureNode) n;
        } else {
            throw new IllegalArgumentException(String.format(
                    "Invalid parent specification. Cannot add children to node '%s'. [child id=%s]",
                    n.getPath(),
                    memberId
            ));
        }
    }

    @Override
    public TagNode getChildTag(NodeId nodeId) {
        if (nodeId == null) {
            return this;
        }
        // Lookup always goes by entity id; for member ids the entity (a structure node) is then
        // asked for the member itself.
        TagNode n = rootNodes.get(nodeId.getEntityId());
        if (n != null && nodeId.isMember() && n instanceof StructureNode) {
            n = ((StructureNode) n).getChildTag(nodeId);
        }
        return n;
    }

    @Override
    public void loadConfiguration(TagConfigDefinition definition) {
        // Roots go to this node; members go to their owning entity, found by the entity part of
        // the id.
        StructureNode owner = locateParentNode(definition.getId());
        TagConfigResult rootRes = loadToOwner(owner, definition);
        // Members are loaded only when the root loaded successfully and is a structure node. A
        // failing member is logged by loadToOwner but does not stop the others or the root's
        // startup.
        if (rootRes.getResult().isGood() &&
                definition instanceof UdtConfigDefinition &&
                rootRes.getNode() instanceof StructureNode) {
            UdtConfigDefinition udtDef = (UdtConfigDefinition) definition;
            owner = (StructureNode) rootRes.getNode();
            for (TagConfigDefinition member : udtDef.getMembers()) {
                loadToOwner(owner, member);
            }
        }

        // Only a newly created or re-attached root that is not yet running is started.
        // Reconfiguring a running node does not restart it.
        if (rootRes.getResult().isGood() && rootRes.isNew() && !rootRes.getNode().isStarted()) {
            logger.debugf("Starting tag '%s' [id=%s]", rootRes.getNode().getName(), rootRes.getNode().getId());
            rootRes.getNode().startup();
        }

    }

    protected TagConfigResult loadToOwner(StructureNode owner, TagConfigDefinition d) {
        // A null owner means the member's entity is not in the index; this is reported as an
        // exception rather than a result code.
        if (owner == null) {
            throw new IllegalArgumentException(String.format(
                    "Cannot configure tag '%s', could not locate root node",
                    d.getId()
            ));
        }
        logger.debugf("Loading configuration: %s to owner %s", d, owner);
        TagConfigResult res = owner.configureChild(d.getId(), d.getFolder(), d.getType(), d.getConfig());
        // A bad result is logged and still returned, so callers decide whether to continue.
        if (!res.getResult().isGood()) {
            logger.errorf("Unable to register node '%s', resulting code: %s", d.getId(), res);
        }
        return res;
    }

    /**
     * Each indexed node counts once, and a top-level UDT adds one for each member. For example, a
     * folder plus a UDT with 3 members gives 1 + (3 + 1) = 5. The types folder and plain folders
     * are counted too.
     */
    public int getTagCount() {
        int tagCount = 0;
        for (TagNode node : rootNodes.values()) {
            tagCount += (node instanceof AbstractTopLevelUdtTag) ? ((AbstractTopLevelUdtTag) node).getMembers().size() + 1 : 1;
        }
        return tagCount;
    }

    public void restartTags(List<NodeId> tagIds) {
        for (NodeId tagId : tagIds) {
            // Member tags are looked up through their owning UDT instance
            TagNode node = null;
            // Member ids are resolved only through a UDT instance; a missing entity or another
            // node kind is logged and skipped.
            if (tagId.isMember()) {
                TagNode entity = rootNodes.get(tagId.getEntityId());
                if (entity instanceof UdtInstanceNode) {
                    UdtInstanceNode instance = (UdtInstanceNode) entity;
                    node = instance.getChildTag(tagId);
                } else {
                    logger.errorf(
                            "Cannot start tag, its parent '%s' is not a UDT instance",
                            entity == null ? tagId.getEntityId() : entity.getPath().toStringFull()
                    );
                }
            } else {
                node = rootNodes.get(tagId);
            }

            if (node != null) {
                node.reinitialize();
            }
        }
    }

    @Override
    public void reinitialize() {
        // Nodes whose core type is Folder are skipped; the nodes inside them are indexed
        // themselves and are reinitialized directly.
        for (TagNode node : rootNodes.values()) {
            if (node.getCoreType() != TagObjectType.Folder) {
                node.reinitialize();
            }
        }
    }

    @Override
    protected boolean shouldBeEnabled(PropertySet versionedConfig) {
        // The root's enabled state follows its current isEnabled value and ignores the versioned
        // config.
        return isEnabled();
    }

    public void removeTags(Collection<DeletionDescriptor> deletes) {
        for (DeletionDescriptor delete : deletes) {
            TagNode node = null;
            NodeId tagId = delete.getId();

            // Member tags are looked up through their owning UDT
            if (tagId.isMember()) {
                TagNode entity = rootNodes.get(tagId.getEntityId());
                if (entity instanceof AbstractTopLevelUdtTag) {
                    AbstractTopLevelUdtTag udt = (AbstractTopLevelUdtTag) entity;
                    node = udt.getChildTag(tagId);
                } else {
                    logger.debugf(
                            "Cannot remove tag with id '%s', parent tag was not found. " +
                            "The parent may have already been deleted",
                            tagId.toString()
                    );
                }
            } else {
                node = rootNodes.get(tagId);
            }

            // Ids that resolve to no node are silently ignored.
            if (node != null) {
                node.delete();
            }
        }
    }

    public <T> void fireProviderPropertyChange(Property<T> property, T value) {
        // Pushes a provider-level property value to subscribers of that property on the root node.
        dispatchPropSubscription(property, value);
    }
}
