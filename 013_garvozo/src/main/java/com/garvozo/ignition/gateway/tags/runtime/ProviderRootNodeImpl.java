/*
 * Acts as the root of one tag provider's node tree. It keeps a flat, concurrent id-to-node map
 * beside the folder hierarchy and fills both from two kinds of input. Id-based definitions go
 * through loadDefinition, loadOwner and loadToOwner into configureChild, and UDT members are
 * loaded after their root. Path-based configuration trees go through loadConfiguration, which
 * finds or creates parent folders, overrides existing nodes or creates new ones, recurses into
 * children and can prune children the configuration no longer lists. The map also serves tag
 * counting, restarts, removal and reinitialization, while UdtContext derives member ids for nodes
 * loaded inside UDTs.
 */
package com.garvozo.ignition.gateway.tags.runtime;

import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;
import com.garvozo.ignition.gateway.tags.config.UdtConfigDefinition;
import com.garvozo.ignition.gateway.tags.config.storage.DeletionDescriptor;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagConfiguration;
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
import com.garvozo.ignition.gateway.tags.runtime.nodes.resource.FolderResources;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The root's path holds only the provider name. Nodes are reachable both through the folder tree,
 * via registerChild, and by id through rootNodes.
 */
public class ProviderRootNodeImpl extends FolderNode implements ProviderRootNode {
    protected static final LoggerEx logger = LoggerEx.newBuilder()
        .build(TagLoggers.EXEC_CORE.getName() + ".providerroot");

    /**
     * Core type reported by getCoreType, and forced into every property set the root configures
     * itself with.
     */
    private static TagObjectType TYPE = TagObjectType.Provider;

    /**
     * Holds the nodes configured through this root, the placeholder folders made by
     * registerNodeToFolder, and the types folder. Lookups for member ids go through getEntityId
     * and then through the owning structure.
     */
    private final Map<NodeId, TagNode> rootNodes = new ConcurrentHashMap<>();
    private final TagPath rootPath;
    private final GatewayProviderContext context;
    private final TypesFolder types;
    /**
     * Supplies newId() when configureChild gets no id, and newPathId(path) for path-based loading,
     * folder creation and UdtContext.
     */
    private final NodeId.NodeIdFactory idFactory;

    @SuppressWarnings("DataFlowIssue")
    public ProviderRootNodeImpl(GatewayProviderContext context) {
        // The root itself is built with a null id, which is why getChildTag(null) answers with
        // this and a top-level folderId can be null.
        super(null, context, new FolderResources());
        this.rootPath = new BasicTagPath(context.getName());
        this.context = context;
        idFactory = context.getStorageManager().getNodeIdFactory();

        // The types folder exists only when the provider allows the UDT type. Otherwise types
        // stays null, getTypeManager returns null, type paths are skipped in loadConfiguration and
        // loadNewTag refuses UDT contexts.
        if (context.getProperties().getAllowedTypes().contains(TagTypeDescriptor.UDT_TYPE)) {
            types = new TypesFolder(context);
            registerChild(types);
            rootNodes.put(types.getId(), types);
        } else {
            types = null;
        }

        // sets the provider tag type; the name comes from the root path
        var props = new BasicBoundPropertySet();
        ensureProviderProps(props);
        configureTag(props);
    }

    @Override
    public @NonNull String getName() {
        // The source of the root path is the provider name taken from the context.
        return rootPath.getSource();
    }

    @Override
    protected boolean calculateValidity() {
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

    @SuppressWarnings("DataFlowIssue")
    @Override
    public TypeManager getTypeManager() {
        // Returns null when the provider was built without UDT support.
        return types;
    }

    @Override
    public void notifyChildDeleted(TagNode node) {
        logger.debugf("Root node deleted: %s", node);
        // Only the id entry is dropped here; the node's place in its parent folder is not touched
        // by this method.
        rootNodes.remove(node.getId());
    }

    @Override
    public GatewayProviderContext getProviderContext() {
        return context;
    }

    @Override
    public @NonNull TagObjectType getCoreType() {
        return TYPE;
    }

    @Override
    public BasicTagConfigurationModel getEditModel(boolean localOnly) {
        var m = super.getEditModel(localOnly);
        // The provider root is reported as not editable, whatever the inherited model says.
        m.setEditable(false);
        return m;
    }

    /**
     * Instantiates new nodes.
     */
    protected TagNode instantiateNode(NodeId id, TagObjectType type, @Nullable ResourceTagConfiguration resourceConfig) {
        return context.getTagNodeFactory().instantiateNode(context, id, type, resourceConfig);
    }

    @Override
    public boolean configureTag(@Nullable BoundPropertySet newConfig) {
        // Any config applied to the root loses its Name and gets the Provider tag type, so the
        // name always comes from rootPath. A null config passes through unchanged.
        ensureProviderProps(newConfig);
        return super.configureTag(newConfig);
    }

    @SuppressWarnings("DataFlowIssue")
    @Override
    public TagConfigResult configureChild(NodeId id, NodeId folder, TagObjectType type, BoundPropertySet config, @Nullable ResourceTagConfiguration resourceConfig) {
        // A missing id is replaced by a fresh one from idFactory before the map lookup.
        id = id == null ? idFactory.newId() : id;
        TagNode target = rootNodes.get(id);

        boolean isNew = false;
        if (target == null) {
            // Members cannot be created from scratch here; their root must already be in the map,
            // otherwise the call returns Bad_NotFound.
            if (id.isMember()) {
                return new TagConfigResult(QualityCode.Bad_NotFound.derive(String.format("Cannot configure tag '%s', root definition not found.", id)));
            } else if (folder == null && "_types_".equalsIgnoreCase(config.getOrDefault(WellKnownTagProps.Name))) {
                return new TagConfigResult(QualityCode.Bad_Unsupported.derive("Cannot redefine types folder"));
            }
            target = instantiateNode(id, type, resourceConfig);
            isNew = true;
            logger.debugf("Instantiated node '%s', id='%s' of type '%s'", target.getName(), id, target.getClass().getSimpleName());
        } else {
            // A node whose core type changed is shut down, taken out of its folder and replaced by
            // a new node, which is then configured under the same id.
            if (target.getCoreType() != type) {
                logger.debugf("Recreating child node '%s'", getId());
                target.shutdown(ShutdownReason.Invalid);
                // Clearing the old node's owner detaches it. The replacement is flagged new, so
                // loadDefinition will start it.
                target.setOwner(null);
                target = instantiateNode(id, type, resourceConfig);
                isNew = true;
            }
            if (target.getOwner() == null) {
                // a node without an owner has not been registered yet
                isNew = true;
            }
        }

        // Stored before configuring, so a recreated node overwrites the old entry under the same
        // id.
        rootNodes.put(id, target);
        target.configureTag(config);

        // Folder placement happens after the node is configured.
        registerNodeToFolder(folder, target);

        // isNew lets callers decide whether the node still needs startup.
        return new TagConfigResult(target, isNew);
    }

    /**
     * A null folder id means the provider root. An unknown id gets a bare FolderNode placeholder,
     * which is added to rootNodes only. When that folder is configured later, configureChild finds
     * it in the map with no owner and registers it in its own parent.
     */
    protected void registerNodeToFolder(@Nullable NodeId folderId, TagNode node) {
        StructureNode parentFolder = this;

        if (folderId != null) {
            TagNode tn = rootNodes.get(folderId);

            if (tn == null) {
                // target folder didn't exist -- create it
                tn = new FolderNode(folderId, context, new FolderResources());
                rootNodes.put(folderId, tn);
            } else if (!(tn instanceof StructureNode)) {
                // folder ID matched a non-folder, abort
                logger.error(String.format("Error configuring tag '%s'. Folder id '%s' already exists as a non-folder tag.",
                    node.getId(), folderId));
                // The node stays in rootNodes and configured, but gets no parent folder.
                return;
            }

            parentFolder = (StructureNode) tn;
        }

        // Skips registration when the node already sits in this folder, so a repeated
        // configuration does not register it twice.
        if (node.getOwner() != parentFolder) {
            parentFolder.registerChild(node);
        }
    }

    /**
     * Walks name components from the root, descending only through StructureNodes. An empty path
     * returns the root. For example, "A/B", where A is a folder and B a plain tag, returns null.
     */
    public @Nullable StructureNode locateStructure(TagPath path) {
        StructureNode curTag = this;
        boolean found = true;

        for (int i = 0; i < path.getPathLength(); i++) {
            Node candidate = curTag.getChildNode(path.getPathComponent(i));
            if (candidate instanceof StructureNode structure) {
                curTag = structure;
            } else {
                found = false;
                break;
            }
        }
        return found ? curTag : null;
    }

    /**
     * Same walk as locateStructure, but any TagNode may be the next step, so the final component
     * can be a leaf tag. A missing component returns null.
     */
    public @Nullable TagNode locateNode(TagPath path) {
        TagNode curTag = this;
        boolean found = true;

        for (int i = 0; i < path.getPathLength(); i++) {
            Node candidate = curTag.getChildNode(path.getPathComponent(i));

            if (candidate instanceof TagNode tag) {
                curTag = tag;
            } else {
                found = false;
                break;
            }
        }
        return found ? curTag : null;
    }

    /**
     * Resolves the parent tag for the id, returns the provider if this is a top-level id.
     * Might be a UdtTag node, a UdtMember node.
     */
    protected StructureNode loadOwner(NodeId memberId) {
        // Null or top-level ids belong to the root. A member id resolves to its entity root, and
        // gives null if that entity is not loaded; loadToOwner then throws.
        if (memberId == null || !memberId.isMember()) {
            return this;
        }

        TagNode n = rootNodes.get(memberId.getEntityId());

        if (n != null && !(n instanceof StructureNode)) {
            throw new IllegalArgumentException(String.format("Invalid parent specification. Cannot add children to node '%s'. [child id=%s]", n.getPath(), memberId));
        }

        return (StructureNode) n;
    }

    @SuppressWarnings("DataFlowIssue")
    @Override
    public TagNode getChildTag(NodeId nodeId) {
        // A null id names the root itself. A member id is resolved by asking its entity structure
        // for the child.
        if (nodeId == null) return this;

        TagNode n = rootNodes.get(nodeId.getEntityId());

        if (n != null && nodeId.isMember() && (n instanceof StructureNode)) {
            n = ((StructureNode) n).getChildTag(nodeId);
        }
        return n;
    }

    @Override
    public void loadDefinition(TagConfigDefinition d) {
        // Top-level ids are configured on the root; member ids are configured on their entity
        // structure.
        StructureNode owner = loadOwner(d.getId());
        TagConfigResult rootRes = loadToOwner(owner, d);

        // Members are loaded only after the UDT root itself loaded successfully. They are loaded
        // onto the new root node, not onto the original owner.
        if (rootRes.getResult().isGood() && d instanceof UdtConfigDefinition udtDef && rootRes.getNode() instanceof StructureNode) {
            owner = (StructureNode) rootRes.getNode();

            for (TagConfigDefinition member : udtDef.getMembers()) {
                loadToOwner(owner, member);
            }
        }

        // Starts only nodes that are both new and not yet started, and only after the members are
        // in place. A reconfigured existing node is not restarted here.
        if (rootRes.getResult().isGood() && rootRes.isNew() && !rootRes.getNode().isStarted()) {
            logger.debugf("Starting tag '%s' [id=%s]", rootRes.getNode().getName(), rootRes.getNode().getId());
            rootRes.getNode().startup();
        }
    }

    protected TagConfigResult loadToOwner(StructureNode owner, TagConfigDefinition d) {
        // Reached when loadOwner found no loaded entity for a member id.
        if (owner == null) {
            throw new IllegalArgumentException(String.format("Cannot configure tag '%s', could not locate root node", d.getId()));
        }

        logger.debugf("Loading configuration: %s to owner %s", d, owner);

        // Id-based definitions carry no resource configuration, so null is passed.
        TagConfigResult res = owner.configureChild(d.getId(), d.getFolder(), d.getType(), d.getConfig(), null);

        // A failed result is logged but still returned; callers check isGood themselves.
        if (!res.getResult().isGood()) {
            logger.errorf("Unable to register node '%s', resulting code: %s", d.getId(), res);
        }
        return res;
    }

    @Override
    public void loadConfiguration(TagConfiguration configuration) {
        TagPath path = configuration.getPath();
        // The owner is null when some parent component does not yet exist as a structure. The
        // private overload then creates the missing folders.
        StructureNode owner = locateStructure(path.getParentPath());
        @SuppressWarnings("DataFlowIssue") NodeId folderId = owner != null ? owner.getId() : null;

        // Startup is called once on the top node of the loaded subtree. A null result means the
        // load was skipped or failed.
        TagNode rootNode = loadConfiguration(owner, folderId, null, path, configuration, false);
        if (rootNode != null) {
            rootNode.startup();
        }
    }

    @Override
    public void loadFolderConfiguration(ResourceTagConfiguration configuration) {
        TagPath path = configuration.getPath();
        StructureNode owner = locateStructure(path.getParentPath());
        @SuppressWarnings("DataFlowIssue") NodeId folderId = owner != null ? owner.getId() : null;

        // completeFolder is true here, so children absent from this configuration are pruned at
        // every level loaded.
        TagNode rootNode = loadConfiguration(owner, folderId, null, path, configuration, true);
        if (rootNode != null) {
            rootNode.startup();
        }
    }

    /**
     * Loads one configuration node and then recurses into its children. Each level reuses or
     * creates its target, and returns the target or null.
     */
    private @Nullable TagNode loadConfiguration(
        @Nullable StructureNode owner,
        @Nullable NodeId folderId,
        @Nullable UdtContext context,
        TagPath path,
        TagConfiguration configuration,
        boolean completeFolder
    ) {
        // Early exit if types is disabled
        if (TagConstants.isTypePath(path) && types == null) {
            // Type-definition paths are ignored entirely when the provider has no types folder.
            return null;
        }

        // If a parent node was not provided, create any necessary parent folders
        owner = owner == null ? createFoldersToPath(path.getParentPath(), configuration) : owner;
        if (owner == null) {
            logger.errorf("Failed to load tag '%s', could not create parent folder", path.toStringFull());
            return null;
        }

        // Without an explicit folder, the node is placed directly in its owner.
        folderId = folderId == null ? owner.getId() : folderId;

        // An empty path addresses the owner itself, for example the provider root's own
        // configuration.
        TagNode targetNode = path.getPathLength() == 0
            ? owner
            : findTarget(owner, path, folderId);

        // If a target was found, load onto it as an override
        if (targetNode != null) {
            if (context == null && targetNode.getCoreType().isComplexTag()) {
                // Existing complex tags start a UDT context at their own id, so nested children
                // get member ids under it.
                context = new UdtContext(targetNode.getId());
            }

            loadOverride(targetNode, configuration);
        } else {
            // Otherwise, create a child with tag configuration
            if (configuration.getType().isComplexTag()) {
                // A new complex tag starts a context from its path id. Inside an existing UDT it
                // becomes a nested root whose base is the member id of the current relative path.
                context = context == null
                    ? new UdtContext(idFactory.newPathId(path))
                    : context.createNewRoot();
            }

            try {
                targetNode = loadNewTag(owner, folderId, context, path, configuration);
            } catch (Exception e) {
                // The whole subtree is abandoned; its children are not loaded.
                logger.errorf("Unable to create tag at '%s': %s", path, e.getMessage());
                return null;
            }
        }

        final UdtContext parentContext = context;
        HashSet<String> configChildNames = completeFolder ? new HashSet<>() : null;
        // Children are placed in the target, so its id becomes their folder id.
        folderId = targetNode.getId();

        // Children of a UDT root are configured on the root itself rather than on the target
        TagNode newOwner = isUdtRoot(owner) ? owner : targetNode;
        for (var child : configuration.getChildren()) {
            String childName = child.get(WellKnownTagProps.Name);
            // Each child extends the parent's relative path by its name, keeping the same UDT
            // base.
            UdtContext childContext = parentContext != null ? parentContext.createChild(childName) : null;

            if (configChildNames != null) {
                configChildNames.add(childName);
            }

            loadConfiguration((StructureNode) newOwner, folderId, childContext, path.getChildPath(childName), child, completeFolder);
        }

        // Delete all children that were not present in the configuration
        if (configChildNames != null && targetNode instanceof StructureNode folderNode) {
            pruneChildren(folderNode, configChildNames);
        }

        return targetNode;
    }

    /**
     * Resolves an existing node at the target path under the given owner, or returns null so a new
     * one is created.
     */
    private @Nullable TagNode findTarget(StructureNode owner, TagPath targetPath, NodeId folderId) {
        TagPath ownerPath = owner.getPath();

        // The owner is the target's direct parent, so look the target up there
        if (ownerPath.getPathLength() == targetPath.getPathLength() - 1) {
            return owner.getChildTag(targetPath.getLastPathComponent());
            // We got a member of a member, so dive into an anonymous folder to find the target
        } else if (owner.getChildTag(folderId) instanceof StructureNode folder) {
            // Inside a UDT the folder node sits under the UDT root, so the name is looked up in
            // that folder.
            return folder.getChildTag(targetPath.getLastPathComponent());
        }

        return null;
    }

    private boolean isUdtRoot(TagNode node) {
        // True for a complex tag whose id is top-level, not a member id.
        return node.getCoreType().isComplexTag() && !node.getId().isMember();
    }

    /**
     * The config signature is cleared even for calls from the tag system. Deletion happens only
     * for other callers.
     */
    public void deleteFolder(TagPath folderPath, boolean tagsOnly, boolean fromTagSystem) {
        StructureNode folder = locateStructure(folderPath);

        if (folder != null) {
            folder.getFolderResources().clearConfigSignature();
        }

        if (!fromTagSystem && folder != null) {
            // Root node must not be dropped (ever), in case `tagsOnly` is false.
            boolean isProviderFolder = folder == this;
            boolean isTypesFolder = folder == types;

            // The provider root and types folder are never deleted themselves. In these cases only
            // non-folder direct children are deleted, and subfolders with their contents stay.
            if (tagsOnly || isProviderFolder || isTypesFolder) {
                int deletedChildCount = 0;

                for (TagNode child : folder.getChildren()) {
                    // Skips the types folder and every folder child.
                    if (child != types && child.getCoreType() != TagObjectType.Folder) {
                        child.delete(false);
                        deletedChildCount++;
                    }
                }
                logger.debugf("[%s] Destroying %d children", folder.getId(), deletedChildCount);
            } else {
                logger.debugf("[%s] Destroying folder and all children", folder.getId());
                // Otherwise the folder is deleted together with everything beneath it.
                folder.delete(false);
            }
        }
    }

    /**
     * Compares children by name against the configured set. Non-member folders are skipped.
     * Inherited nodes are reset to no local config and their subtrees pruned with an empty set;
     * every other child missing from the set is deleted.
     */
    private void pruneChildren(StructureNode folderNode, Collection<String> configChildNames) {
        // iterate over the node's children and remove any that were not present in the configuration
        for (TagNode child : folderNode.getChildren()) {
            if (child.getCoreType() == TagObjectType.Folder && !child.getId().isMember()) {
                continue; // anonymous folders are an internal detail, ignore them
            } else if (configChildNames.contains(child.getName())) {
                continue;
            }

            if (child.isInheritedNode()) {
                child.configureTag(null);
                if (child instanceof StructureNode structure) {
                    // An empty set means each descendant is reset if inherited, or deleted, except
                    // non-member folders.
                    pruneChildren(structure, List.of());
                }
            } else {
                child.delete(false);
            }
        }
    }

    private void loadOverride(TagNode node, TagConfiguration configuration) {
        // Folders loaded from a resource configuration update their resource before the tag
        // properties are applied.
        if (node instanceof FolderNode folder && configuration instanceof ResourceTagConfiguration resourceConfig) {
            folder.updateResource(resourceConfig);
        }
        node.configureTag(configuration.getTagProperties());
    }

    private TagNode loadNewTag(
        StructureNode owner,
        NodeId folderId,
        @Nullable UdtContext context,
        TagPath path,
        TagConfiguration configuration
    ) {
        // Only resource-backed configurations pass resource data to the new node.
        ResourceTagConfiguration resourceConfig = configuration instanceof ResourceTagConfiguration
            ? (ResourceTagConfiguration) configuration
            : null;

        if (context != null && types == null) {
            // Thrown to the caller, which logs it and skips the subtree.
            throw new IllegalArgumentException("Provider does not support UDTs");
        }

        // Outside a UDT the id comes from the path; inside one it is the context's member id.
        TagConfigResult result = owner.configureChild(
            context == null ? idFactory.newPathId(path) : context.getFullId(),
            folderId,
            configuration.getType(),
            configuration.getTagProperties(),
            resourceConfig
        );

        if (result.getResult().isGood()) {
            return result.getNode();
        }

        // A bad result becomes an exception carrying its diagnostic message, which
        // loadConfiguration catches and logs.
        throw new IllegalArgumentException(result.getResult().getDiagnosticMessage());
    }

    /**
     * Creates any missing folders along the path. Returns the deepest folder, or null if the path is empty or a
     * folder could not be created.
     */
    private synchronized @Nullable StructureNode createFoldersToPath(TagPath path, @Nullable TagConfiguration owner) {
        int pathLength = path.getPathLength();
        if (pathLength == 0) {
            return null;
        }

        StructureNode currentNode = this;
        TagPath currentPath = new BasicTagPath("");

        for (int part = 0; part < pathLength; part++) {
            String segment = path.getPathComponent(part);
            currentPath = currentPath.getChildPath(segment);

            Node child = currentNode.getChildNode(segment);
            if (child instanceof StructureNode childNode) {
                currentNode = childNode;
            } else if (child == null) {
                // The new folder is started as soon as it is created. A null or non-structure
                // result stops the walk.
                if (createFolder(currentNode, segment, owner) instanceof StructureNode newFolder) {
                    newFolder.startup();
                    currentNode = newFolder;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        return currentNode;
    }

    /**
     * Builds minimal Name and Folder type properties and a path-based id, and reuses the resource
     * configuration of the tag that needed the folder. Under the root, the parent's null id places
     * the folder at top level.
     */
    private TagNode createFolder(StructureNode parent, String name, TagConfiguration owner) {
        var folderConfig = new BasicBoundPropertySet();
        folderConfig.set(WellKnownTagProps.Name, name);
        folderConfig.set(WellKnownTagProps.TagType, TagObjectType.Folder);
        ResourceTagConfiguration resourceConfig = owner instanceof ResourceTagConfiguration
            ? (ResourceTagConfiguration) owner
            : null;

        return parent.configureChild(
            idFactory.newPathId(parent.getPath().getChildPath(name)),
            parent.getId(),
            TagObjectType.Folder,
            folderConfig,
            resourceConfig
        ).getNode();
    }

    /**
     * Each map entry counts as one, folders and the types folder included, and a top-level UDT
     * adds its members. For example, two folders plus a UDT with 3 members gives 2 + 4 = 6.
     */
    public int getTagCount() {
        int tagCount = 0;
        for (TagNode node : rootNodes.values()) {
            tagCount += node instanceof AbstractTopLevelUdtTag
                        ? ((AbstractTopLevelUdtTag) node).getMembers().size() + 1
                        : 1;
        }
        return tagCount;
    }

    /**
     * Ids that cannot be resolved are skipped after an error log when a member's entity is not a
     * UDT instance, or silently when the id is absent.
     */
    public void restartTags(List<NodeId> tagIds) {
        for (NodeId tagId : tagIds) {
            // A typed null so that var can infer TagNode.
            var node = (TagNode) null;

            if (tagId.isMember()) {
                TagNode entity = rootNodes.get(tagId.getEntityId());
                if (entity instanceof UdtInstanceNode instance) {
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

    /**
     * Paths that locateNode cannot resolve are skipped silently.
     */
    public void restartTagPaths(Set<TagPath> tagPaths) {
        for (TagPath path : tagPaths) {
            TagNode node = locateNode(path);
            if (node != null) {
                node.reinitialize();
            }
        }
    }

    @Override
    public void reinitialize() {
        // Reinitializes every non-folder entry of rootNodes; the root's inherited behaviour is not
        // invoked.
        for (TagNode node : rootNodes.values()) {
            if (node.getCoreType() != TagObjectType.Folder) {
                node.reinitialize();
            }
        }
    }

    @Override
    protected boolean shouldBeEnabled(PropertySet versionedConfig) {
        // The root keeps its current enabled state and ignores the versioned config.
        return isEnabled();
    }

    @Override
    protected BoundPropertySet getConfigurationToSave() {
        // The root has no properties of its own to persist.
        return new BasicBoundPropertySet();
    }

    /**
     * Member ids resolve only through top-level UDT tags. A missing parent is logged at debug
     * level and skipped, since it may already be gone.
     */
    public void removeTags(Collection<DeletionDescriptor> deletes) {
        for (var delete : deletes) {
            TagNode node = null;
            NodeId tagId = delete.getId();

            if (tagId.isMember()) {
                TagNode entity = rootNodes.get(tagId.getEntityId());
                if (entity instanceof AbstractTopLevelUdtTag udt) {
                    node = udt.getChildTag(tagId);
                } else {
                    logger.debugf( "Cannot remove tag with id '%s', parent tag was not found. The parent may have already been deleted", tagId.toString());
                }
            } else {
                node = rootNodes.get(tagId);
            }

            if (node != null) {
                node.delete();
            }
        }
    }

    /**
     * Dispatches a provider-level property change to its subscribers.
     */
    public <T> void fireProviderPropertyChange(Property<T> property, T value) {
        dispatchPropSubscription(property, value);
    }

    private void ensureProviderProps(@Nullable BoundPropertySet config) {
        if (config != null) {
            config.remove(WellKnownTagProps.Name);
            // Tolerates null, matching configureTag's nullable parameter.
            config.set(WellKnownTagProps.TagType, TYPE);
        }
    }

    /**
     * Tracks the nearest UDT root's id and the current node's path relative to it. Its methods use
     * the outer idFactory.
     */
    private class UdtContext {
        final NodeId baseId;
        final TagPath relativePath;

        private UdtContext(NodeId baseId, TagPath relativePath) {
            this.baseId = baseId;
            this.relativePath = relativePath;
        }

        private UdtContext(NodeId baseId) {
            this(baseId, new BasicTagPath(""));
        }

        /**
         * Example: base U with relative path "F/T" gives U's member id for the path id of "F/T".
         * An empty relative path gives U itself.
         */
        NodeId getFullId() {
            if (relativePath.getPathLength() == 0) {
                return baseId;
            } else {
                NodeId memberId = idFactory.newPathId(relativePath);
                return baseId.memberId(memberId);
            }
        }

        /** Creates a context for a new child target */
        UdtContext createNewRoot() {
            NodeId id = idFactory.newPathId(relativePath);
            return new UdtContext(baseId.memberId(id), new BasicTagPath(""));
        }

        /**
         * Keeps the same base and appends one path component.
         */
        UdtContext createChild(String name) {
            return new UdtContext(baseId, relativePath.getChildPath(name));
        }
    }
}
