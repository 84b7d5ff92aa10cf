/*
 * Maintains one provider's tag tree under a single ProviderRootNodeImpl and resolves lookups,
 * browsing, edits, moves, copies and deletions against it. locate walks a path one component at a
 * time and gathers the nearest read and write permissions and read-only flag on the way, and most
 * operations start from its LocateResult. An edit goes through processEditInternal, which removes
 * the node, creates it through processNewTag (using locateFolder to find the parent chain or
 * create it implicitly), or changes it in place through moveOrEditNode. It then recurses into the
 * edit's children with their paths rebased on the result. Created nodes are started before they
 * are saved, and startup and shutdown are forwarded to the root.
 */
package com.garvozo.ignition.gateway.tags.runtime;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySetDiff;
import com.garvozo.ignition.common.config.PropertySetDiff;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.model.values.QualityUtils;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.CloneUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.NameUtil;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.config.BatchConfigOperation;
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;
import com.garvozo.ignition.gateway.tags.config.storage.DeletionDescriptor;
import com.garvozo.ignition.gateway.tags.evaluation.LocateResult;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagEvaluationManager;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.BrowsableNode;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagConfigResult;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.UdtInstanceNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.util.NodeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Mutable state lives under rootFolder, since all three fields are final; the class itself only
 * routes requests into that tree.
 */
public class TagEvaluationManagerImpl implements TagEvaluationManager {

    /**
     * Public quality codes for callers. This one and the others built on QualityCode.Bad each pair
     * that base code with a fixed raw message.
     */
    public static final QualityCode BAD_TAG_NOT_FOUND =
        QualityUtils.derive(QualityCode.Bad, LocalizedString.createRaw("Tag not found"));

    /**
     * Unlike its neighbours, this code is derived from Bad_Unsupported rather than Bad.
     */
    public static final QualityCode BAD_EDIT_UNSUPPORTED =
            QualityUtils.derive(QualityCode.Bad_Unsupported, LocalizedString.createRaw("Target object does not support modification."));

    public static final QualityCode BAD_NEW_TAG_NOT_ALLOWED =
        QualityUtils.derive(QualityCode.Bad, LocalizedString.createRaw("Tag not found, and tag creation is not allowed."));

    public static final QualityCode BAD_TAG_IGNORED =
        QualityUtils.derive(QualityCode.Bad, LocalizedString.createRaw("Tag ignored"));

    public static final QualityCode BAD_UDT_DEF_NOT_FOUND =
        QualityUtils.derive(QualityCode.Bad, LocalizedString.createRaw("UDT definition not found"));

    /**
     * Root of the whole tree: locate, locateFolder and browse start here, and startup, shutdown,
     * loading and restarts are delegated to it.
     */
    private final ProviderRootNodeImpl rootFolder;
    /**
     * When false, removeTags refuses any node whose isInheritedNode is true, reporting an error
     * for that path instead of deleting it.
     */
    private final boolean canDeleteInherited;
    private final LoggerEx logger = TagLoggers.MGMT_PROVIDER;

    /**
     * Builds a fresh root from the provider context; nothing in the tree runs until startup is
     * called.
     */
    public TagEvaluationManagerImpl(GatewayProviderContext context, boolean canDeleteInherited) {
        rootFolder = new ProviderRootNodeImpl(context);
        this.canDeleteInherited = canDeleteInherited;
    }

    @Override
    public void startup() {
        rootFolder.startup();
    }

    @Override
    public void shutdown() {
        rootFolder.shutdown(ShutdownReason.Normal);
    }

    @Override
    public Results<NodeDescription> browse(TagPath root, BrowseFilter filter, SecurityContext securityContext) {
        // locate runs even for a null root because r is needed for the access check below; for a
        // null or empty path it returns the root with no permissions collected.
        LocateResult r = locate(root);
        BrowsableNode bn;

        if (root != null && root.getPathLength() > 0) {

            if (r == null || !r.isRequestedNode()) {
                return new Results<>(QualityCode.Bad_NotFound);
            } else if (!(r.getNode() instanceof BrowsableNode)) {
                return new Results<>(QualityCode.Bad_ReferenceNotFound);
            }
            bn = (BrowsableNode)r.getNode();
        }
        else {
            //root path was null or empty
            bn = rootFolder;
        }

        // Read access is judged on the permissions that locate inherited along the path; without
        // it the caller gets an empty list, not an error code.
        if (r.hasReadAccess(securityContext)) {
            return bn.browse(filter, securityContext);
        }
        else {
            //we don't have access
            return new Results<>(Collections.emptyList());
        }

    }

    /**
     * Walks the path from the root, descending into browsable children. Each TagNode on the way
     * replaces the inherited read permissions, write permissions and read-only flag only when it
     * defines them itself, so the nearest ancestor that sets a value wins. For example, if a/b/c
     * has read permissions set only on a, the result carries a's permissions. udtParent ends up as
     * the id of the deepest UdtInstanceNode passed through.
     */
    @Override
    public LocateResult locate(TagPath path) {

        // Remap path if needed.
        if(TagPropertyDirectory.getInstance().isRemappedPath(path)){
           path = TagPropertyDirectory.getInstance().remapPath(path);
        }


        BrowsableNode curTag = rootFolder;
        Node candidate = curTag;
        boolean found = true;
        NodeId udtParent = null;

        PermissionsConfig readPermissions = null;
        PermissionsConfig writePermissions = null;
        boolean readOnly = false;

        // A null path makes this loop run zero times, so the result is the root itself, marked
        // found.
        for (int i = 0; path != null && i < path.getPathLength(); i++) {

            candidate = curTag.getChildNode(path.getPathComponent(i));
            if(null == candidate) {
                found = false;
                break;
            }
            // Only browsable nodes become the new curTag, so curTag always stays the deepest node
            // that can have children or properties.
            if (candidate instanceof BrowsableNode) {
                curTag = (BrowsableNode) candidate;

                if (curTag instanceof TagNode) {
                    TagNode tagNode = (TagNode) curTag;
                    readPermissions = tagNode.getReadPermissions().orElse(readPermissions);
                    writePermissions = tagNode.getWritePermissions().orElse(writePermissions);
                    readOnly = tagNode.isReadOnly().orElse(readOnly);

                    if (tagNode instanceof UdtInstanceNode) {
                        udtParent = tagNode.getId();
                    }
                }

            }
            else if (i < path.getPathLength()-1){
                found = false;
                break;
            }
        }


        // On failure the node is dropped, but the permissions and udtParent gathered up to the
        // failing component are still returned.
        if (!found) {
            candidate = null;
        }

        // A property other than Value swaps the result for that property's node on curTag, the
        // deepest browsable node reached; Value and no property both keep the node itself.
        if (path != null && path.getProperty() != null && path.getProperty() != TagProp.Value && found) {
            candidate = curTag.getPropertyNode(path.getProperty());
        }

        // found doubles as the "requested node" flag that callers test through isRequestedNode.
        return new LocateResult(udtParent, candidate, found, readPermissions, writePermissions, readOnly);
    }

    /**
     * Builds a folder config holding only Name and TagType Folder, and asks curNode to configure
     * it as a child under its own id. The returned node is not started or saved here; locateFolder
     * does that.
     */
    protected TagConfigResult createImplicitFolder(StructureNode curNode, String folderName) {
        BoundPropertySet cfg = new BasicBoundPropertySet();
        cfg.set(WellKnownTagProps.Name, folderName);
        cfg.set(WellKnownTagProps.TagType, TagObjectType.Folder);

        return curNode.configureChild(null, curNode.getId(), TagObjectType.Folder, cfg);
    }

    /**
     * Walks the path from the root using getChildTag. A missing component is created only when
     * createFolders is true and every folder so far allows new children; otherwise it gives
     * Bad_NotFound. allowsNew stays false once any folder refuses new children. For example, for
     * a/b/c where b refuses and c is missing, c is not created, candidate stays null and the
     * Bad_Unsupported branch answers. An empty path returns the root with allowsNew true. The path
     * must be non-null.
     */
    protected FolderLocationResult locateFolder(TagPath path, boolean createFolders) {
        StructureNode curNode = rootFolder;
        boolean allowsNew = true;

        for (int i = 0; i < path.getPathLength(); i++) {
            final String folderName = path.getPathComponent(i);

            Node candidate = curNode.getChildTag(folderName);

            if (candidate == null && allowsNew) {
                if (createFolders) {
                    // Folder creation is logged only at debug level, so implicit folders appear
                    // quietly when a deep path is edited.
                    logger.debugf("Creating implicit folder '%s' under '%s'", folderName, curNode.getPath());
                    TagConfigResult r = createImplicitFolder(curNode, folderName);
                    // A failed creation stops the walk at once and passes that code up, so no
                    // deeper folders are attempted.
                    if (!r.getResult().isGood()) {
                        logger.warnf("Failed to create implicit folder. Result code: %s", r);
                        return new FolderLocationResult(r.getResult());
                    }
                    // The new folder is started and then saved at once, so it is live and
                    // persisted before anything deeper is created under it.
                    r.getNode().startup();

                    r.getNode().save();

                    candidate = r.getNode();

                } else {
                    return new FolderLocationResult(QualityCode.Bad_NotFound);
                }
            }

            // Any non-structure node on the path, such as an atomic tag, or a missing one that was
            // not created, ends the walk as unable to take children.
            if (candidate instanceof StructureNode) {
                curNode = (StructureNode) candidate;
                // Once false, allowsNew cannot become true again deeper in the path.
                allowsNew = allowsNew && curNode.allowsNewChildren();
            } else {
                return new FolderLocationResult(QualityCode.Bad_Unsupported.derive(String.format("The target path '%s' " +
                        "cannot accept children tags.", path)));
            }
        }

        return new FolderLocationResult(curNode, allowsNew);
    }

    /**
     * With sortByRank the caller's list is sorted in place, so it must be mutable. Each definition
     * loads on its own: an exception is logged and the loop moves on, so one bad definition does
     * not stop the rest.
     */
    public void configureTags(List<TagConfigDefinition> definitions, boolean sortByRank) {

        if (sortByRank) {
            // Lower-rank definitions are processed first.
            definitions.sort(Comparator.comparingInt(TagConfigDefinition::getRank));
        }

        for (TagConfigDefinition d : definitions) {
            try {

                rootFolder.loadConfiguration(d);

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Returns one code per input path, in input order. Checks run as: not found, not a tag node,
     * root, a component named _types_, inherited with canDeleteInherited false. Only a path
     * passing all of them is deleted.
     */
    public List<QualityCode> removeTags(List<TagPath> paths, EditRights editRights, SecurityContext context) {

        // Rights are checked once for the whole batch; a system security context bypasses the
        // check.
        if (!editRights.canDelete() && !context.isSystem()) {
            // The denial is reported for every path, and the returned list cannot be modified.
            return Collections.nCopies(paths.size(), TagPermissionsUtil.EDIT_DENIED);
        }

        List<QualityCode> result = new ArrayList<>();

        int success = 0;
        // The start time only feeds the duration in the closing debug message.
        long start = System.currentTimeMillis();
        logger.debugf("Starting deletion of %d tags", paths.size());
        for (TagPath p : paths) {
            LocateResult r = locate(p);

            if (!r.isRequestedNode()) {
                result.add(QualityCode.Bad_NotFound);
            } else if (!r.isTagNode()) {
                result.add(QualityCode.Bad_Unsupported);
            }
            else if (p.getPathLength() == 0) {
                result.add(QualityCode.Error.derive("Cannot delete root node"));
            }
            else if ("_types_".equals(p.getLastPathComponent())) {
                result.add(QualityCode.Error.derive("Cannot delete _types_ folder"));
            }
            else {
                if (!canDeleteInherited && r.getAsTagNode().isInheritedNode()) {
                    result.add(QualityCode.Error.derive("Cannot remove inherited tag."));
                }
                else {
                    // Deletion acts on the located TagNode, which is the remapped target if locate
                    // remapped the path.
                    r.getAsTagNode().delete();
                    success++;
                    result.add(QualityCode.Good);
                }
            }
        }
        logger.debugf("Successfully deleted %d tags in %s", success, FormatUtil.formatDurationSince(start));
        return result;
    }

    /**
     * Bulk deletion by descriptor goes straight to the root, with no rights check or per-path
     * result in this class.
     */
    public void removeTags(Collection<DeletionDescriptor> deletes) {
        rootFolder.removeTags(deletes);
    }

    /**
     * Looks up the batch operation registered as "cfg" in the provider's batch context and pauses
     * it for at most pauseMillis; resumeBatchContext resumes that same operation.
     */
    @SuppressWarnings("SameParameterValue")
    public void pauseBatchContext(long pauseMillis) {
        logger.debugf("Pausing tag save batch operation for up to %d milliseconds", pauseMillis);
        rootFolder.getProviderContext().getBatchContext().getBatchOperation("cfg", BatchConfigOperation.class).pause(pauseMillis);
    }

    public void resumeBatchContext() {
        logger.debug("Resuming tag save batch operation");
        rootFolder.getProviderContext().getBatchContext().getBatchOperation("cfg", BatchConfigOperation.class).resume();
    }

    /**
     * Public entry that keeps only the quality code of processEditInternal and drops the node.
     */
    public QualityCode processEdit(TagConfiguration edit, boolean mergeFolders, CollisionPolicy collisionPolicy, EditRights editRights, SecurityContext securityContext)
            throws Exception {
        TagConfigResult res = processEditInternal(edit, mergeFolders, collisionPolicy, editRights, securityContext);
        return res.getResult();
    }

    /**
     * Picks one of four paths. The top-level _types_ folder is accepted without change. A removed
     * edit deletes the node through removeTags, or succeeds if there is nothing to delete. A
     * missing node, or a new edit under Abort, Rename or Ignore, is created through processNewTag.
     * Anything else is changed in place by moveOrEditNode. After a successful non-removal, each
     * child edit is processed recursively. An exception anywhere becomes Error_Exception.
     */
    protected TagConfigResult processEditInternal(TagConfiguration edit, boolean mergeFolders, CollisionPolicy collisionPolicy,
                                          EditRights editRights, SecurityContext securityContext) {
        if (edit == null) {
            logger.warnf("Received empty edit object for path=%s", edit == null ?
                "unknown" : edit.getPath());

            return new TagConfigResult(QualityCode.Bad);
        }
        
        TagConfigResult result = null;
        try {

            LocateResult lr = locate(edit.getPath());
            TagPath expectedPath = edit.getPath();

            // existing is set only when the path resolved exactly; a partial match counts as
            // absent and leads to creation.
            final TagNode existing = lr.isRequestedNode() ? lr.getAsTagNode() : null;
            TagPath updatedPath = null;

            TagObjectType editTagType = edit.get(WellKnownTagProps.TagType);

            // True only for the one-component _types_ path; deeper type paths are edited like any
            // other tag.
            boolean isTypeFolder = TagConstants.isTypePath(expectedPath) && expectedPath.getPathLength() == 1;

            if (isTypeFolder) {
                // The root _types_ folder itself is ignored
                result = new TagConfigResult(QualityCode.Good);
            } else if (edit.isRemoved()) {
                final TagPath path;
                if (existing != null) {
                    // Removal reuses the batch rules of removeTags, including rights, root,
                    // _types_ and inherited checks, and takes the code of its single entry.
                    result = new TagConfigResult(removeTags(Collections.singletonList(edit.getPath()), editRights, securityContext).get(0));
                    path = existing.getPath();
                } else {
                    result = new TagConfigResult(QualityCode.Good);
                    path = edit.getPath();
                }
                logger.debugf("Tag removal of '%s' through edit resulted in '%s'", path, result);
            } else if (existing == null || (edit.isNew() && ((collisionPolicy == CollisionPolicy.Abort)
                || (collisionPolicy == CollisionPolicy.Rename) || (collisionPolicy == CollisionPolicy.Ignore)))) {

                if (editRights.canCreate() || securityContext.isSystem()) {
                    // Check that, if it's an instance tag, that the type exists.
                    if (TagObjectType.UdtInstance == editTagType) {
                        // The type check runs only when TypeId is given; without it, creation goes
                        // ahead unchecked.
                        String typeId = edit.get(WellKnownTagProps.TypeId);
                        if(typeId != null) {
                            // The TypeId text is parsed as a path and moved under the type path,
                            // then must resolve exactly to a node, or the instance is refused with
                            // Bad_NotFound.
                            TagPath udtDefPath = TagConstants.makeTypePath(TagPathParser.parse(typeId));
                            LocateResult defLocate = locate(udtDefPath);
                            if (!defLocate.isRequestedNode()) {
                                String tagName = edit.get(WellKnownTagProps.Name);
                                result = new TagConfigResult(QualityCode.Bad_NotFound.derive(
                                        String.format("Cannot add data type instance tag '%s', the data type '%s'" +
                                                " was not found.", tagName, typeId)));
                            }
                        }
                    }

                } else {
                    result = new TagConfigResult(TagPermissionsUtil.EDIT_DENIED);
                }

                // result is still null only when create rights were present and no missing-type
                // error occurred.
                if (result == null) {
                    result = processNewTag(edit, mergeFolders, collisionPolicy);
                    // updatedPath follows the node actually created, which may differ from the
                    // requested path when the Rename policy chose a free name.
                    updatedPath = result.getNode() == null ? null : result.getNode().getPath();
                }

                logger.debugf("Attempt to add new tag '%s' resulted in '%s'", edit.getPath(), result);
            } else {
                // The destination is the node's current owner, so this branch never moves it to
                // another folder; a Name value differing from the current name makes it a rename,
                // and the tag properties are applied as config.
                result = moveOrEditNode(existing, edit.get(WellKnownTagProps.Name), existing.getOwner(), collisionPolicy, edit.getTagProperties(), editRights, securityContext);

                // moveOrEditNode normally returns no node, so the path is read back from the
                // existing node.
                updatedPath = (result.getNode() != null) ? result.getNode().getPath() : existing.getPath();

                logger.debugf("Attempt to edit tag '%s' resulted in '%s'", existing.getPath(), result);
            }

            // Children are skipped when the parent failed or was removed, so a failed parent
            // leaves its subtree untouched.
            if (!edit.isRemoved() && result.getResult().isGood()) {

                // For example, creating a/T under Rename while a/T exists makes processNewTag pick
                // another free name, so updatedPath differs and pathChanged becomes true.
                final boolean pathChanged = (updatedPath != null) && !expectedPath.equals(updatedPath);

                TagConfigResult badChildResult = null;

                if (!edit.getChildren().isEmpty()) {

                    for (TagConfiguration e : edit.getChildren()) {

                        // Child paths are relative to the parent; for example, child x under
                        // updatedPath a/T becomes a/T/x. With no updatedPath the child's path is
                        // left as given.
                        if (updatedPath != null) {
                            // prepend the updated path to the paths of children
                            e.setPath(BasicTagPath.append(updatedPath, e.getPath()));
                        }

                        // The child's isNew flag is overwritten with the parent's, which changes
                        // which branch of this method the child takes.
                        e.setNew(edit.isNew()); // inherit

                        // we're renaming: have to avoid collisions on child renames not explicitly specified
                        // has to be done on the children, otherwise the result tag path wouldn't have correctly
                        // reported conflicts
                        CollisionPolicy childPolicy = (collisionPolicy == CollisionPolicy.Rename)
                                                        && (pathChanged || editTagType != TagObjectType.Folder) ?
                            CollisionPolicy.Overwrite : collisionPolicy;

                        // Following the rule above: a folder kept at its own path under Rename
                        // passes Rename down, while any other type or a changed path passes
                        // Overwrite.
                        TagConfigResult childResult = processEditInternal(e, mergeFolders, childPolicy, editRights, securityContext);
                        logger.debugf("Child edit '%s' returned '%s'", e.getPath(), childResult.getResult());

                        // Only the first failing child is kept; later failures are logged but not
                        // returned.
                        if (childResult.getResult().isNotGood() && badChildResult == null) {
                            badChildResult = childResult;
                        }
                    }
                }

                // A child failure replaces the parent's good result; otherwise a changed path is
                // reported as Good carrying the new partial path text.
                if (badChildResult != null) {
                    result = badChildResult;
                } else if (pathChanged) {
                    // Report the changed path.
                    result = new TagConfigResult(QualityCode.Good.derive(updatedPath.toStringPartial()));
                }
            }
        } catch (Exception e) {
            // Exceptions thrown by child edits are caught in their own recursive calls, so this
            // catch covers only this level's work.
            logger.error("Error encountered processing tag edit", e);
            result = new TagConfigResult(QualityCode.Error_Exception.derive(e.getMessage()));
        }

        return result;
    }

    /**
     * Creates the tag, or handles a collision with an existing child. The parent folder is located
     * with implicit folder creation. With no existing child, the owner must allow new children,
     * the type must be Folder, AtomicTag, UdtInstance or UdtType, and the name must be valid. An
     * existing child is updated in place when it is inherited or the policy is Overwrite, fails
     * under Abort, and otherwise is returned unchanged with Good. A folder merge always takes that
     * last path.
     */
    protected TagConfigResult processNewTag(TagConfiguration edit, boolean mergeFolders, CollisionPolicy collisionPolicy) {

        TagObjectType type = edit.getOrDefault(WellKnownTagProps.TagType);
        TagPath folder = edit.getPath().getParentPath();

        if (type == TagObjectType.UdtType) {
            // a UDT can only be created in the _types_ folder; this enforces that.
            folder = TagConstants.makeTypePath(folder);
        }

        FolderLocationResult ownerLocation = locateFolder(folder, true);
        // Returning here means implicit parent folders created before the failure stay in place.
        if (!ownerLocation.getResult().isGood()) {
            return new TagConfigResult(ownerLocation.getResult());
        }

        String name = edit.getPath().getItemName();

        boolean isFolderMerge = mergeFolders && type == TagObjectType.Folder;

        // Under Rename, unless merging folders, the name becomes the first one NameUtil offers
        // that no child of the owner already uses.
        if (!isFolderMerge && collisionPolicy == CollisionPolicy.Rename) {
            name = NameUtil.nextName(edit.getPath().getItemName(), n -> ownerLocation.getNode().getChildTag(n) != null);
        }

        // The chosen name is written back into the edit so the configured node takes it.
        edit.set(WellKnownTagProps.Name, name);

        TagNode existing = ownerLocation.getNode().getChildTag(name);

        QualityCode result = QualityCode.Good;

        if (existing == null) {
            StructureNode owner = ownerLocation.getNode();

            // An owner that refuses new children can only override items it already has, so a
            // missing one is an error.
            if (!ownerLocation.getAllowsNew()) {
                result = QualityCode.Bad_Unsupported.derive(String.format("The target path '%s' " +
                    "does not have item '%s' for overrides, and cannot accept children tags.", edit.getPath().getParentPath(), edit.getPath().getLastPathComponent()));
            } else if (type == null) {
                result = QualityCode.Error_Configuration.derive("The tag type was not specified.");
            } else if (type != TagObjectType.Folder && type != TagObjectType.AtomicTag &&
                type != TagObjectType.UdtInstance && type != TagObjectType.UdtType) {

                result = QualityCode.Error_Configuration.derive(String.format("The tag type '%s' cannot be created at this location.", type));
            } else if (TagUtilities.isValidName(name)) {
                // The node is started and saved only when configuration succeeded; a failing
                // result is returned as is.
                TagConfigResult tcr = owner.configureChild(null, owner.getId(), type, edit.getTagProperties());
                if (tcr.getResult().isGood()) {
                    tcr.getNode().startup();
                    tcr.getNode().save();
                }
                return tcr;
            } else {
                result = QualityCode.Error_Configuration.derive(String.format("The name '%s' is not a valid tag name", name));
            }
        } else if (!isFolderMerge) {
            // Inherited nodes are always updated in place, whatever the policy; non-inherited ones
            // only under Overwrite.
            if (existing.isInheritedNode() || collisionPolicy == CollisionPolicy.Overwrite) {
                // Folders can be changed to UDT instances if it is not an inherited tag.
                // Check the typeId the edit is trying to set, not the persisted one.
                String typeId = edit.get(WellKnownTagProps.TypeId);
                String targetTypeId = existing.getEditModel(false).get(WellKnownTagProps.TypeId);

                TagPath existingPath = existing.getPath();

                // UDT definitions live under the _types_ path.
                boolean isUdt = TagConstants.isTypePath(existingPath);

                // Refuses a TypeId change, compared case-insensitively, unless the node sits under
                // the type path and is not inherited. For example, an instance with TypeId A
                // outside the type path, given B, is rejected, while a is accepted.
                if (typeId != null && !TypeUtilities.equalsIgnoreCase(targetTypeId, typeId) && (!isUdt || existing.isInheritedNode())) {
                    return new TagConfigResult(QualityCode.Bad_Unsupported.derive(String.format("Cannot change typeId of inherited tag. path=[%s]", existingPath)));
                }

                // configureTag reports whether anything changed, and only a change is saved.
                if(existing.configureTag(edit)) {
                    existing.save();
                }

                return new TagConfigResult(existing, false);
            }

            // Ignore and MergeOverwrite fall through here with Good and leave the existing node as
            // is.
            if (collisionPolicy == CollisionPolicy.Abort) {
                result = QualityCode.Bad_Failure.derive(String.format("Tag '%s' already exists, and 'abort' collision policy has been specified", edit.getPath()));
            }
        }

        // The existing node, possibly null, is attached so processEditInternal can take its path
        // and merge children into it.
        TagConfigResult ret = new TagConfigResult(result);
        ret.setNode(existing);

        return ret;

    }

    /**
     * Moves several tags into one folder, or renames one. When a single path has the same parent
     * as destination, equal paths give Good at once. If destination is not an existing folder, it
     * is treated as a rename: moving a/x to a/y with no folder a/y renames x to y inside a. If a/y
     * is a folder, x moves into it. Returns one code per path.
     */
    public List<QualityCode> moveTags(List<TagPath> paths, TagPath destination, CollisionPolicy policy, EditRights editRights, SecurityContext securityContext) {

        List<QualityCode> result = new ArrayList<>();
        TagPath destinationFolder = destination;

        boolean isRename = false;
        String renameName = null;

        // This branch handles renaming a singular tag by moving it to itself.
        if (paths.size() == 1 && paths.get(0).getParentPath().equals(destination.getParentPath())) {
            if (paths.get(0).equals(destination)) {
                // We aren't moving anything, just return.
                return Collections.singletonList(QualityCode.Good);
            } else {
                // If the destination isn't an existing folder, treat this as a rename of the single node.
                FolderLocationResult destFolder = locateFolder(destinationFolder, false);
                if (!destFolder.getResult().isGood()) {
                    isRename = true;
                    destinationFolder = destination.getParentPath();
                    renameName = destination.getItemName();
                }
            }
        }

        // If we are renaming a node, we don't want to generate new implicit folders on the path.
        FolderLocationResult ownerLocation = locateFolder(destinationFolder, !isRename);
        if (!ownerLocation.getResult().isGood()) {
            logger.debugf("Tag move operation failed because folder location for '%s' returned: %s", destinationFolder, ownerLocation.getResult());
            // A failed destination is reported once for every path, and nothing is moved.
            return Collections.nCopies(paths.size(), ownerLocation.getResult());
        } else if (!ownerLocation.getAllowsNew()) {
            logger.debugf("Tag move operation failed because folder '%s' cannot accept new tags", destinationFolder);
            return Collections.nCopies(paths.size(), QualityCode.Bad_Unsupported.derive(String.format("The path '%s' cannot accept tags.", destinationFolder)));
        }

        for (TagPath tag : paths) {
            // renameName is non-null only in the single-tag rename case, so ordinary moves keep
            // each tag's name.
            result.add(moveTag(tag, renameName, ownerLocation.getNode(), policy, editRights, securityContext));
        }

        return result;
    }

    /**
     * Passes no config to moveOrEditNode, so only the owner and name can change, and the rights
     * check asks for rename or create rights only.
     */
    protected QualityCode moveTag(TagPath source, String renameName, StructureNode destination, CollisionPolicy collisionPolicy, EditRights editRights, SecurityContext securityContext) {

        LocateResult lr = locate(source);
        if (!lr.isRequestedNode()) {
            return QualityCode.Bad_NotFound;
        } else if (!lr.isTagNode()) {
            return QualityCode.Bad_Unsupported;
        }

        TagNode target = lr.getAsTagNode();
        return moveOrEditNode(target, renameName, destination, collisionPolicy, null, editRights, securityContext).getResult();
    }

    public QualityCode copyTag(TagConfigurationModel targetNode, TagPath targetFolder, CollisionPolicy policy) {
        TagConfigResult res = copyTagInternal(targetNode, targetFolder, policy);
        return res.getResult();
    }
    
    /**
     * Copies the node's local configuration by serialization, creates it under targetFolder with
     * the same name through processNewTag, then copies each child under the path actually created,
     * which may differ under Rename. A child failure marks the whole copy Bad_Failure, but the
     * remaining siblings are still copied and the created parent stays in place.
     */
    protected TagConfigResult copyTagInternal(TagConfigurationModel targetNode, TagPath targetFolder, CollisionPolicy policy) {
        
        final TagConfiguration orig = targetNode.getLocalConfiguration();

        // Naive clone... create the top-level tag, then recurse for children
        BoundPropertySet clonedProps = CloneUtil.cloneBySerialization(orig);

        TagPath newPath = targetFolder.getChildPath(targetNode.getName());
        // Folder merging is off, so an existing folder with the same name is handled by the
        // collision policy like any other tag.
        TagConfigResult result = processNewTag(BasicTagConfiguration.createNew(newPath, clonedProps), false, policy);

        if (result.getResult().isGood()) {
            // The created node's path is used, not newPath, so children land under any name Rename
            // chose.
            TagPath nextParent = result.getNode().getPath();
            if (logger.isDebugEnabled()) {
                logger.debugf("Tag '%s' copied to path '%s'", targetNode.getPath(), nextParent);
            }

            for (TagConfigurationModel child : targetNode.getChildren()) {
                TagConfigResult childRes = copyTagInternal(child, nextParent, policy);

                if (!childRes.getResult().isGood()) {
                    result.setResult(QualityCode.Bad_Failure.derive("Some of the children tags failed to copy. See gateway logs for more details."));
                }
            }
        } else {
            logger.warnf("Copy of tag '%s' failed with message: %s", targetNode.getPath(), result.getResult());
        }
        
        return result;
    }


    /**
     * Moves, renames or edits targetNode. It checks rights, resolves the final name and collisions
     * in destination, applies config, then re-parents the node if the owner changed. The node is
     * saved only if something changed. On success it returns Good with no node attached, unless a
     * core type change recreated the tag through processNewTag.
     */
    protected TagConfigResult moveOrEditNode(TagNode targetNode, String renameName, StructureNode destination,
                              CollisionPolicy collisionPolicy, BoundPropertySet config, EditRights editRights, SecurityContext securityContext) {
        
        boolean differentOwner = targetNode.getOwner() != destination;
        boolean isRename = renameName != null && !renameName.equals(targetNode.getName());
        boolean isMove = differentOwner || isRename;
        
        // Neither a move nor a config means there is nothing to do.
        if (!isMove && config == null) {
            return new TagConfigResult(QualityCode.Good);
        }

        if (!securityContext.isSystem()) {
            // Rename needs canRename, and a new owner needs canCreate. canModify is needed for an
            // in-place edit, or when config holds more than a Name. For example, config {Name,
            // Value} counts 2, more than 1, so it needs canModify; {Name} alone on a move counts 1
            // and does not.
            if ((isRename && !editRights.canRename()) || (differentOwner && !editRights.canCreate())
                    || ((!isMove || config != null && config.getCount() > (config.contains(WellKnownTagProps.Name) ? 1 : 0))
                        && !editRights.canModify())) {
                return new TagConfigResult(TagPermissionsUtil.EDIT_DENIED);
            }
        }

        String name = (renameName == null) ? targetNode.getName() : renameName;

        // Special case to handle renaming tags when a move or edit is requested.
        if (isMove && collisionPolicy == CollisionPolicy.Rename) {
            // Rename picks a free name in destination, but only for a move; an in-place edit keeps
            // its name.
            name = NameUtil.nextName(name, n -> destination.getChildTag(n) != null);
        }

        if (config != null) {
            // The resolved name is written into config so configureTag applies the same name that
            // collisions were checked against.
            config.set(WellKnownTagProps.Name, name);
        }
        TagNode existing = destination.getChildTag(name);

        // A different node already holds the name. Ignore reports Good and changes nothing, Abort
        // fails, and Overwrite with a full config deletes the holder first; a PropertySetDiff
        // config skips that delete.
        if (existing != null && existing != targetNode) {
            //we're overwriting
            if (collisionPolicy == CollisionPolicy.Ignore) {
                return new TagConfigResult(QualityCode.Good);
            } else if (collisionPolicy == CollisionPolicy.Abort) {
                return new TagConfigResult((QualityCode.Bad_Unsupported.derive(String.format(
                        "The tag '%s' already exists, and 'overwrite' was not specified.", destination.getPath().getChildPath(name)))));
            } else if (collisionPolicy == CollisionPolicy.Overwrite && !(config instanceof PropertySetDiff)) {
                //we're doing a full overwrite, delete existing first
                existing.delete();
            }
        } else if (existing != null && config != null && collisionPolicy == CollisionPolicy.Overwrite) {
            // the TagType property is for new tag construction. We're not overwriting a tag, we're updating one.
            // So, if the new config has a TagType property set and it doesn't match the existing tag's type, that's bad.
            TagObjectType newType = (TagObjectType) config.get(WellKnownTagProps.TagType);

            boolean coreTypeChanged = newType != null && newType != existing.getCoreType();

            if (coreTypeChanged && existing.isInheritedNode()) {
                return new TagConfigResult(QualityCode.Bad_Unsupported.derive(String.format(
                        "Cannot change TagType of inherited tag. path=[%s]", existing.getPath())));
            } else if (coreTypeChanged && existing.getCoreType() == TagObjectType.UdtType ){
                return new TagConfigResult(QualityCode.Bad_Unsupported.derive(String.format(
                        "Cannot change TagType of UDT Definition. path=[%s]", existing.getPath())));
            } else if (coreTypeChanged) {
                // we're overwriting an existing tag with a new one, but the existing one is not the same type.
                // so, delete it, and then configure a new one in its place
                TagPath existingPath = existing.getPath();

                // A core type change on a node that is neither inherited nor a UDT definition
                // deletes it and creates a new one at the same path from config.
                existing.delete();
                return processNewTag(BasicTagConfiguration.createNew(existingPath, config), false, collisionPolicy);
            }
        }

        // MergeOverwrite applies config as a BoundPropertySetDiff with TagType removed, so the
        // tag's type is never changed by a merge.
        if (config != null && collisionPolicy == CollisionPolicy.MergeOverwrite) {
            // a merge never changes the TagType property, so drop it
            config.remove(WellKnownTagProps.TagType);
            // and then diff the config and save
            config = new BoundPropertySetDiff(config);
        }

        boolean nameChanged = false;
        boolean configChange = false;

        // The comparison ignores case, so renaming Tag to tag does not set nameChanged and is not
        // refused for inherited nodes.
        if (!TypeUtilities.equalsIgnoreCase(name, targetNode.getName())) {
            nameChanged = true;

            if (targetNode.isInheritedNode()) {
                return new TagConfigResult(QualityCode.Bad_Unsupported.derive("Cannot move/rename inherited tag."));
            }

            // A move or rename with no config still needs a Name change, so a minimal diff holding
            // only the new name is built.
            if (config == null) {
                config = new BoundPropertySetDiff();
                config.set(WellKnownTagProps.Name, name);
            }
        }

        if (config != null) {
            // Disallow changing the type id for children nodes with an inheritance ancestor
            // But allow changing typeId for a UDT Definition.
            if (config.contains(WellKnownTagProps.TypeId)) {
                // Same TypeId rule as processNewTag, except it is skipped when the target has no
                // TypeId yet.
                String targetTypeId = targetNode.getEditModel(false).get(WellKnownTagProps.TypeId);
                String configTypeId = config.get(WellKnownTagProps.TypeId);

                TagPath targetPath = targetNode.getPath();

                // UDT definitions live under the _types_ path.
                boolean isUdt = TagConstants.isTypePath(targetPath);

                if (targetTypeId != null && !TypeUtilities.equalsIgnoreCase(targetTypeId, configTypeId) && (!isUdt || targetNode.isInheritedNode())) {
                    return new TagConfigResult(QualityCode.Bad_Unsupported.derive(String.format(
                            "Cannot change typeId of inherited tag. path=[%s]", targetPath)));
                }
            }
            configChange = targetNode.configureTag(config);
        }

        boolean ownerChanged = false;

        // Config has already been applied by this point, so an inherited node refused here keeps
        // any property change made above.
        if (destination != targetNode.getOwner()) {
            ownerChanged = true;

            if (targetNode.isInheritedNode()) {
                return new TagConfigResult(QualityCode.Bad_Unsupported.derive("Cannot move/rename inherited tag."));
            }

            //different owner structure nodes can only have different paths, but the same id, if they're in the same top-level namespace
            StructureNode tlSrc = NodeUtil.getTopLevelOwner(targetNode.getOwner());
            StructureNode tlDst = NodeUtil.getTopLevelOwner(destination);

            // Within the same top-level owner the node is re-registered as is, keeping its
            // identity.
            if (tlSrc == tlDst) {
                //same top level, less work
                destination.registerChild(targetNode);
            } else {
                //different top level: delete and recreate under the new owner
                logger.debugf("Moving tag '%s' to a new owner- deleting and recreating.", targetNode.getName());

                // Across top-level owners the local configuration is captured first, because the
                // node is deleted before being rebuilt under destination with its member node id
                // and core type.
                TagConfiguration m = targetNode.getEditModel(true).getLocalConfiguration();
                BoundPropertySet bps = new BasicBoundPropertySet(m);

                targetNode.delete();

                TagConfigResult tcr = destination.configureChild(targetNode.getId().getMemberNodeId(), destination.getId(), targetNode.getCoreType(), bps);

                if (tcr.getResult().isGood()) {
                    tcr.getNode().startup();
                    // From here targetNode is the new node, so the save below applies to it.
                    targetNode = tcr.getNode();
                } else {
                    logger.warnf("Failure attempting to move tag node '%s', result code=%s", targetNode.getName(), tcr.getResult());
                    return new TagConfigResult(tcr.getResult());
                }
            }
        }

        if (targetNode != null) {
            // Saving happens only if the owner, the name (ignoring case) or the config changed.
            if (!ownerChanged && !nameChanged && !configChange) {
                logger.tracef("[%s] Target node modification had no effect- won't save", targetNode.getId());
            } else {
                logger.tracef("[%s] Target node modified. Owner changed=%s, name changed=%s, config changed=%s",
                        targetNode.getId(), ownerChanged, nameChanged, configChange);
                targetNode.save();
            }
        }

        // No node is attached on this path, so processEditInternal falls back to the existing
        // node's path.
        return new TagConfigResult(QualityCode.Good);
    }


    public ProviderRootNodeImpl getProviderRoot() {
        return rootFolder;
    }

    /**
     * Delegated to the root, which does the counting.
     */
    public int getTagCount() {
        return rootFolder.getTagCount();
    }

    /**
     * Restarting by id is delegated to the root; this class does no lookup of its own.
     */
    public void restartTags(List<NodeId> tagIds) {
        getProviderRoot().restartTags(tagIds);
    }

    /**
     * Restarting all executable tags is done by reinitializing the root.
     */
    public void restartAllExecutableTags() {
        getProviderRoot().reinitialize();
    }

    /**
     * Either a failure code with no node, or Good with the folder found and whether new children
     * are allowed along the path; allowsNew stays true in the failure form.
     */
    public static class FolderLocationResult {

        QualityCode result;
        StructureNode node;
        boolean allowsNew = true;

        public FolderLocationResult(QualityCode result) {
            this.result = result;
        }

        public FolderLocationResult(StructureNode node, boolean allowsNewChildren) {
            this.result = QualityCode.Good;
            this.node = node;
            this.allowsNew = allowsNewChildren;
        }

        public QualityCode getResult() {
            return result;
        }

        public StructureNode getNode() { return node; }

        public boolean getAllowsNew() {
            return allowsNew;
        }
    }
}
