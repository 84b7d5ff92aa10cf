package com.garvozo.ignition.gateway.tags.runtime;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.ExtendedAlarmConfiguration;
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
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.NameUtil;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;
import com.garvozo.ignition.gateway.tags.config.storage.DeletionDescriptor;
import com.garvozo.ignition.gateway.tags.evaluation.LocateResult;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class TagEvaluationManagerImpl implements TagEvaluationManager {

    public static final QualityCode BAD_EDIT_UNSUPPORTED = QualityUtils.derive(
        QualityCode.Bad_Unsupported,
        LocalizedString.createRaw("Target object does not support modification.")
    );

    private final LoggerEx logger = TagLoggers.MGMT_PROVIDER;

    private final ProviderRootNodeImpl rootFolder;
    private final boolean canDeleteInherited;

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
    public ProviderRootNode getRootNode() {
        return rootFolder;
    }

    // ========================== TagEvaluationManager Implementation ==========================

    @Override
    public Results<NodeDescription> browse(TagPath root, BrowseFilter filter, SecurityContext securityContext) {
        // Null or empty roots browse the root folder. In that case r is still the root locate
        // result and holds its access rules.
        LocateResult r = locate(root);

        final BrowsableNode bn;

        if (root != null && root.getPathLength() > 0) {
            if (r == null || !r.isRequestedNode()) {
                return new Results<>(QualityCode.Bad_NotFound);
            }
            if (!(r.getNode() instanceof BrowsableNode)) {
                return new Results<>(QualityCode.Bad_ReferenceNotFound);
            }
            bn = (BrowsableNode) r.getNode();
        } else {
            bn = rootFolder;
        }

        // without read access the browse returns an empty result
        if (r.hasReadAccess(securityContext)) {
            return bn.browse(filter, securityContext);
        } else {
            return new Results<>(Collections.emptyList());
        }
    }

    @Override
    public LocateResult locate(TagPath path) {
        return locate(path, false);
    }

    public LocateResult locate(TagPath path, boolean onlyValid) {

        // Remapped property paths are rewritten before the walk, so both spellings resolve to the
        // same node.
        if (TagPropertyDirectory.getInstance().isRemappedPath(path)) {
            path = TagPropertyDirectory.getInstance().remapPath(path);
        }

        BrowsableNode curTag = rootFolder;
        Node candidate = curTag;
        boolean found = true; // assume this is the true intended target

        // keep track of the nearest enclosing UDT instance
        NodeId udtParent = null;

        PermissionsConfig readPermissions = null;
        PermissionsConfig writePermissions = null;
        boolean readOnly = false;
        for (int i = 0; (path != null) && (i < path.getPathLength()); i++) {
            candidate = curTag.getChildNode(path.getPathComponent(i));
            // With onlyValid set, an inherited node that is not valid counts as missing.
            if (candidate == null || onlyValid && isInvalidInheritedNode(candidate)) {
                found = false; // the path target wasn't found
                break;
            } else if (candidate instanceof BrowsableNode) {
                curTag = (BrowsableNode) candidate; // we'll ask this next time in the loop
                if (curTag instanceof TagNode tagNode) {
                    // Permissions and the read-only flag are inherited downward. The deepest node
                    // that defines a value wins.
                    readPermissions = tagNode.getReadPermissions().orElse(readPermissions);
                    writePermissions = tagNode.getWritePermissions().orElse(writePermissions);
                    readOnly = tagNode.isReadOnly().orElse(readOnly);

                    if (tagNode instanceof UdtInstanceNode) {
                        udtParent = tagNode.getId();
                    }
                }
            } else {
                // A leaf before the last path component means the path continues past a tag, so
                // the path is not found.
                if (i < path.getPathLength() - 1) { // we're not at the end of the list yet
                    found = false;
                    break;
                }
            }
        }

        if (!found) {
            candidate = null;
        }

        // The Value property is the node itself. Other properties resolve to a property node of
        // the final browsable node.
        if (path != null
            && path.getProperty() != null
            && path.getProperty() != TagProp.Value) {
            if (found) {
                candidate = curTag.getPropertyNode(path.getProperty());
            }
        }

        // if we didn't find an explicit node, don't return the containing node
        if (candidate == null) {
            found = false;
        }

        // the flag tells callers whether the final node was actually found
        return new LocateResult(udtParent, candidate, found, readPermissions, writePermissions, readOnly);
    }

    private boolean isInvalidInheritedNode(Node node) {
        return (node instanceof TagNode tagNode)
            && (!tagNode.isValid() && tagNode.isInheritedNode());
    }

    // ========================== Management Protocol Implementation ==========================

    protected TagConfigResult createImplicitFolder(StructureNode curNode, String folderName) {
        BoundPropertySet cfg = new BasicBoundPropertySet();
        cfg.set(WellKnownTagProps.Name, folderName);
        cfg.set(WellKnownTagProps.TagType, TagObjectType.Folder);

        // Names of 256 or more characters are refused. Note that the check runs after cfg is
        // filled, but before anything is configured.
        if (folderName.length() > 255) {
            return new TagConfigResult(QualityCode.Bad_Unsupported.derive(String.format(
                "Unable to configure folder. Name must be less than 255 characters. path=%s", curNode.getPath())));
        }

        return curNode.configureChild(null, curNode.getId(), TagObjectType.Folder, cfg, null);
    }

    /**
     * This finds a folder capable of hosting children tags at the requested path. If intermediate path
     * components are missing and createFolders is set, they are automatically created. Nodes implementing
     * StructureNode will allow children (folders, UDT instances), but other nodes (tags) will not.
     */
    protected FolderLocationResult locateFolder(TagPath path, boolean createFolders) {
        StructureNode curNode = rootFolder;

        NodeId udtParent = null;

        boolean allowsNew = true;

        for (int i = 0; i < path.getPathLength(); i++) {
            String folderName = path.getPathComponent(i);
            TagNode candidate = curNode.getChildTag(folderName);

            // The id of the deepest complex tag on the path is recorded as the UDT parent.
            if (candidate != null && candidate.getCoreType().isComplexTag()) {
                udtParent = candidate.getId();
            }

            // if the folder isn't present *and* we're able to create new children
            // then create the one we needed
            if (candidate == null && allowsNew) {
                if (!createFolders) {
                    return new FolderLocationResult(QualityCode.Bad_NotFound);
                }

                logger.debugf(
                    "Creating implicit folder '%s' under '%s'",
                    folderName,
                    curNode.getPath()
                );

                TagConfigResult r = createImplicitFolder(curNode, folderName);
                if (!r.getResult().isGood()) {
                    logger.warnf("Failed to create implicit folder. Result code: %s", r);
                    return new FolderLocationResult(r.getResult());
                }

                // An implicit folder is started and saved at once, so later path components can be
                // created under it.
                r.getNode().startup();
                r.getNode().save();

                candidate = r.getNode();
            }

            if (candidate instanceof StructureNode) {
                curNode = (StructureNode) candidate;
                // Once any ancestor disallows new children, the flag stays false for all deeper
                // levels.
                allowsNew = allowsNew && curNode.allowsNewChildren();
            } else {
                return new FolderLocationResult(QualityCode.Bad_Unsupported.derive(String.format(
                    "The target path '%s' cannot accept children tags.", path)));
            }
        }

        return new FolderLocationResult(curNode, allowsNew, udtParent);
    }

    public void loadDefinitions(List<TagConfigDefinition> definitions, boolean sortByRank) {
        if (sortByRank) {
            // Rank sorting changes the caller's list in place, with lower ranks loaded first.
            definitions.sort(Comparator.comparingInt(TagConfigDefinition::getRank));
        }
        for (TagConfigDefinition d : definitions) {
            try {
                rootFolder.loadDefinition(d);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    public List<QualityCode> removeTags(List<TagPath> paths, EditRights editRights, SecurityContext context) {
        // Without delete rights, every path gets the same denied code, one per entry, and nothing
        // is attempted.
        if (!editRights.canDelete() && !context.isSystem()) {
            return Collections.nCopies(paths.size(), TagPermissionsUtil.TAG_PROVIDER_EDIT_DENIED);
        }

        // Paths are sorted shortest first, so ancestors are deleted before their descendants.
        // Descendants then count as Good without a second delete. The caller's list is sorted in
        // place.
        paths.sort(Comparator.comparing(Path::getPathLength));

        List<QualityCode> result = new ArrayList<>();
        int success = 0;

        long start = System.currentTimeMillis();
        logger.debugf("Starting deletion of %d tags", paths.size());

        List<TagPath> deletedPaths = new ArrayList<>(paths.size());

        for (TagPath p : paths) {
            boolean foundParent = false;
            for (TagPath deletedPath : deletedPaths) {
                if (deletedPath.isAncestorOf(p)) {
                    result.add(QualityCode.Good);
                    foundParent = true;
                    break;
                }
            }
            if (foundParent) {
                continue;
            }

            LocateResult r = locate(p);

            if (!r.isRequestedNode()) {
                result.add(QualityCode.Bad_NotFound);
            } else if (!r.isTagNode()) {
                result.add(QualityCode.Bad_Unsupported);
            } else if (p.getPathLength() == 0) {
                result.add(QualityCode.Error.derive("Cannot delete root node"));
            } else if ("_types_".equals(p.getLastPathComponent()) && p.getPathLength() == 1) {
                result.add(QualityCode.Error.derive("Cannot delete _types_ folder"));
            } else if (!canDeleteInherited && r.getAsTagNode().isInheritedNode()) {
                result.add(QualityCode.Error.derive(String.format("Cannot remove inherited tag. path=[%s]", r.getAsTagNode().getPath())));
            } else {
                r.getAsTagNode().delete();
                success += 1;
                result.add(QualityCode.Good);

                deletedPaths.add(p);
            }
        }

        logger.debugf("Successfully deleted %d tags in %s", success, FormatUtil.formatDurationSince(start));

        return result;
    }

    public void removeTags(Collection<DeletionDescriptor> deletes) {
        rootFolder.removeTags(deletes);
    }

    // ========================== TagConfiguration Interface =================================

    public QualityCode processEdit(
        TagConfiguration edit,
        boolean mergeFolders,
        CollisionPolicy collisionPolicy,
        EditRights editRights,
        SecurityContext securityContext
    ) throws Exception {
        TagConfigResult res;

        res = processEditInternal(
            edit,
            mergeFolders,
            collisionPolicy,
            editRights,
            securityContext,
            false,
            true
        );

        return res.getResult();
    }

    // This is a recursive call for folder structures
    protected TagConfigResult processEditInternal(
        TagConfiguration edit,
        boolean mergeFolders,
        CollisionPolicy collisionPolicy,
        EditRights editRights,
        SecurityContext securityContext,
        boolean deleteMissingChildren,
        boolean rootCall
    ) {
        // The log call is reached only when edit is null, so the message always reads "unknown".
        if (edit == null) {
            logger.warnf(
                "Received empty edit object for path=%s",
                edit == null ? "unknown" : edit.getPath()
            );
            return new TagConfigResult(QualityCode.Bad);
        }

        TagConfigResult result = null;
        TagNode nodeToStartAndSave = null;

        try {
            LocateResult lr = locate(edit.getPath());
            TagPath expectedPath = edit.getPath();
            final TagNode existing = lr.isRequestedNode() ? lr.getAsTagNode() : null;
            TagPath updatedPath = null;

            TagObjectType editTagType = edit.get(WellKnownTagProps.TagType);

            // the top-level _types_ folder itself is never created or edited
            boolean isTypeFolder = TagConstants.isTypePath(expectedPath) && expectedPath.getPathLength() == 1;

            if (isTypeFolder) {
                result = new TagConfigResult(QualityCode.Good);
            } else if (edit.isRemoved()) {
                // this is a removal request

                TagPath path;
                if (existing != null) {
                    // Deletion goes through removeTags, so the same rights and inherited-node
                    // rules apply. Removing a path that does not exist is reported as Good.
                    result = new TagConfigResult(removeTags(
                        Collections.singletonList(edit.getPath()),
                        editRights,
                        securityContext
                    ).get(0));
                    path = existing.getPath();
                } else {
                    result = new TagConfigResult(QualityCode.Good);
                    path = edit.getPath();
                }

                logger.debugf("Tag removal of '%s' through edit resulted in '%s'", path, result);
            } else if (existing != null && (!edit.isNew() || collisionPolicy != CollisionPolicy.Abort && collisionPolicy != CollisionPolicy.Rename)) {
                // a new edit against an existing node with the Abort or Rename policy
                // follows the new-tag codepath below instead

                if (collisionPolicy == CollisionPolicy.Ignore) {
                    result = new TagConfigResult(QualityCode.Good.derive(
                            "Ignored: Tag already present. collisionPolicy=%s, path=%s".formatted(
                                    collisionPolicy, edit.getPath())));
                    updatedPath = existing.getPath();
                } else {
                    // edit the existing tag in place under its current owner, renaming it if the name changed
                    result = moveOrEditNode(
                        existing,
                        edit.get(WellKnownTagProps.Name),
                        existing.getOwner(),
                        collisionPolicy,
                        edit.getTagProperties(),
                        editRights,
                        securityContext,
                        true
                    );
                    updatedPath = result.getNode() == null ? existing.getPath() : result.getNode().getPath();
                    logger.debugf("Attempt to edit tag '%s' resulted in '%s'", existing.getPath(), result);
                }
            } else {
                if (!editRights.canCreate() && !securityContext.isSystem()) {
                    result = new TagConfigResult(TagPermissionsUtil.TAG_PROVIDER_EDIT_DENIED);
                } else if (TagObjectType.UdtInstance == editTagType) {
                    // verify that udtDefinition the instance is based on exists
                    String typeId = edit.get(WellKnownTagProps.TypeId);
                    if (typeId != null) {
                        TagPath udtDefPath = TagConstants.makeTypePath(TagPathParser.parse(typeId));
                        // An instance whose TypeId names a missing definition is refused before
                        // anything is created. A null TypeId skips this check.
                        LocateResult defLocate = locate(udtDefPath);
                        if (!defLocate.isRequestedNode()) {
                            String tagName = edit.get(WellKnownTagProps.Name);
                            result = new TagConfigResult(
                                QualityCode.Bad_NotFound.derive(String.format(
                                    "Cannot add data type instance tag '%s', the data type '%s' was not found.",
                                    tagName,
                                    typeId)
                                )
                            );
                        }
                    }
                }

                // processNewTag either creates a new tag or reports the existing one it found
                if (result == null) {
                    result = processNewTag(edit, mergeFolders, collisionPolicy);
                    updatedPath = result.getNode() == null ? null : result.getNode().getPath();

                    if (result.getNode() != null) {
                        nodeToStartAndSave = result.getNode();
                    }
                }

                logger.debugf("Attempt to add new tag '%s' resulted in '%s'", edit.getPath(), result);
            }

            if (!edit.isRemoved() && result.getResult().isGood()) {
                boolean pathChanged = updatedPath != null && !expectedPath.equals(updatedPath);

                // kick off recursive differential processing of child nodes. If a single one fails, save off
                // the result and continue processing.  Only report this failing result if the parent has succeeded.
                TagConfigResult badChildResult = null;

                // names of existing children that are not present in the edit
                Set<String> removedChildren = new HashSet<>();

                // a full overwrite only applies when the edit is not a diff set
                boolean actualOverwrite = (collisionPolicy == CollisionPolicy.Overwrite && !(edit.getTagProperties() instanceof PropertySetDiff));

                // On a full Overwrite, every existing child starts on the removal list. Children
                // named in the edit are taken off it below, and the rest are deleted or reset
                // afterwards.
                if (existing instanceof StructureNode structureNode && actualOverwrite) {
                    structureNode.getChildren().forEach(n -> removedChildren.add(n.getName()));

                    // remove missing children of complex tags on overwrite
                    if (existing.getCoreType().isComplexTag()) {
                        // For complex tags, Overwrite forces deletion of missing children, and
                        // this flag passes down to every recursive call below.
                        deleteMissingChildren = true;
                    }
                }

                if (!edit.getChildren().isEmpty()) {
                    for (TagConfiguration e : edit.getChildren()) {
                        if (updatedPath != null) {
                            // the parent path may have changed, so rebase the child path on it
                            e.setPath(BasicTagPath.append(updatedPath, e.getPath()));
                        }

                        // presence in this list is the opposite of missing children, so don't delete this one
                        removedChildren.remove(e.getName());

                        // Children inherit the parent's new flag, so collision handling for a
                        // child follows the parent's create-or-edit path.
                        e.setNew(edit.isNew());

                        TagConfigResult childResult;

                        // If we detected a tag path change and this is anything other than a straight edit, we need
                        // to force the diff propagation to all descendents
                        CollisionPolicy childPolicy = collisionPolicy == CollisionPolicy.Rename
                                                && (pathChanged || editTagType != TagObjectType.Folder)
                            ? CollisionPolicy.Overwrite
                            : collisionPolicy;

                        childResult = processEditInternal(
                            e,
                            mergeFolders,
                            childPolicy,
                            editRights,
                            securityContext,
                            deleteMissingChildren,
                            false
                        );

                        logger.debugf("Child edit '%s' returned '%s'", e.getPath(), childResult.getResult());
                        if (childResult.getResult().isNotGood() && badChildResult == null) {
                            badChildResult = childResult;
                        }
                    }
                }

                // A new node is started and saved only after its children are configured. Member
                // nodes are skipped unless this is the top-level call.
                if (nodeToStartAndSave != null && (rootCall || !nodeToStartAndSave.getId().isMember())) {
                    // We can start the new tag now that all of it's children are in
                    nodeToStartAndSave.startup();
                    nodeToStartAndSave.save();
                }

                // A failed child replaces an otherwise good parent result. Only the first failure
                // is kept, and processing continues for the remaining children.
                if (badChildResult != null) {
                    result = badChildResult;
                } else if (pathChanged) {
                    // On success with a changed path, the new partial path is reported in the Good
                    // result.
                    result = new TagConfigResult(QualityCode.Good.derive(updatedPath.toStringPartial()));
                }

                if (!removedChildren.isEmpty() && deleteMissingChildren) {
                    // Delete children tags/folders in the list that are still remaining
                    StructureNode sn = (StructureNode) existing;

                    for (String name : removedChildren) {
                        TagNode n = sn.getChildTag(name);
                        if (n != null) {
                            // An inherited child cannot be deleted, so its local overrides are
                            // cleared with an empty property set instead.
                            if (n.isInheritedNode()) {
                                // inherited children are reset to an empty local configuration
                                n.configureTag(new BasicBoundPropertySet());
                                n.save();
                            } else {
                                n.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error encountered processing tag edit", e);
            result = new TagConfigResult(QualityCode.Error_Exception.derive(e.getMessage()));
        }

        return result;
    }

    // Creation of a new tag
    protected TagConfigResult processNewTag(
        TagConfiguration edit,
        boolean mergeFolders,
        CollisionPolicy collisionPolicy
    ) {
        TagObjectType type = edit.getOrDefault(WellKnownTagProps.TagType);

        // find or create the parent folder of the new tag
        TagPath folder = edit.getPath().getParentPath();
        if (type == TagObjectType.UdtType) {
            // UDT definitions are placed under the types folder
            folder = TagConstants.makeTypePath(folder);
        }

        FolderLocationResult ownerLocation = locateFolder(folder, true);
        if (!ownerLocation.getResult().isGood()) {
            // path problem preventing us from creating this tag
            return new TagConfigResult(ownerLocation.getResult());
        }

        String name = edit.getPath().getItemName();
        boolean isFolderMerge = mergeFolders && type == TagObjectType.Folder;
        if (!isFolderMerge && collisionPolicy == CollisionPolicy.Rename) {
            // Under Rename the item name becomes the first one not already used in the owner,
            // unless this is a folder merge. A merge deliberately reuses the existing folder.
            name = NameUtil.nextName(edit.getPath().getItemName(), n -> ownerLocation.getNode().getChildTag(n) != null);
        }

        edit.set(WellKnownTagProps.Name, name);

        // Next, check for a preexisting tag with the same path
        TagNode existing = ownerLocation.getNode().getChildTag(name);

        QualityCode result = QualityCode.Good;

        // outside of a UDT definition, only folders and UDT definitions are allowed under _types_
        boolean isTypePath = TagConstants.isTypePath(edit.getPath());

        // Under _types_, anything other than a folder or UDT definition is refused unless it sits
        // inside a UDT definition, meaning a UDT parent was found on the way.
        if (isTypePath
            && ownerLocation.getUdtParentId() == null
            && edit.getType() != TagObjectType.Folder
            && edit.getType() != TagObjectType.UdtType) {
            return new TagConfigResult(
                QualityCode.Bad_Unsupported.derive(
                    String.format("Only folders and UDT definitions are allowed in types folder. path=[%s]", edit.getPath())
                )
            );
        }

        if (existing == null) {
            StructureNode owner = ownerLocation.getNode();

            // Owner does not accept new children
            if (ownerLocation.getPreventsNew()) {
                result = QualityCode.Bad_Unsupported.derive(String.format("The target path '%s' " +
                        "does not have item '%s' for overrides, and cannot accept children tags.",
                    edit.getPath().getParentPath(), edit.getPath().getLastPathComponent()));

                // Invalid type
            } else if (type == null) {
                result = QualityCode.Error_Configuration.derive("The tag type specified is not valid.");

                // Only allow folders, atomic tags, UDT instances and UDT definitions at this point.
            } else if (type != TagObjectType.Folder &&
                type != TagObjectType.AtomicTag &&
                type != TagObjectType.UdtInstance &&
                type != TagObjectType.UdtType) {
                result = QualityCode.Error_Configuration.derive(String.format(
                    "The tag type '%s' cannot be created at this location.",
                    type));

                // Name is not valid
            } else if (!TagUtilities.isValidName(name)) {
                result = QualityCode.Error_Configuration.derive(String.format(
                    "The name '%s' is not a valid tag name", name));

                // Target owner is valid and nothing else would prevent us from adding this tag
            } else {
                // nodes inside complex tags or member nodes are treated as members
                NodeId ownerId = owner.getId();
                // Children of complex tags, or of members, count as members for permission
                // upgrade.
                boolean isMember = owner.getCoreType().isComplexTag() || (ownerId != null && ownerId.isMember());
                TagPermissionsUtil.upgradePermissionModel(edit, isMember);

                TagConfigResult tcr = owner.configureChild(null, owner.getId(), type, edit.getTagProperties(), null);
                if (tcr.getResult().isGood()) {
                    TagNode newNode = tcr.getNode();
                    // Members and complex tags are not started here. Complex tags are started by
                    // processEditInternal once their children exist.
                    if (!newNode.getId().isMember() && !newNode.getCoreType().isComplexTag()) {
                        tcr.getNode().startup();
                        tcr.getNode().save();
                    }
                }

                return tcr;
            }

            // An existing node is reconfigured if it is inherited or the policy is overwrite,
            // unless this is a folder merge
        } else if (!isFolderMerge) {
            // Inherited nodes are always reconfigured in place, whatever the policy. Other
            // existing nodes are reconfigured only under Overwrite.
            if (existing.isInheritedNode() || collisionPolicy == CollisionPolicy.Overwrite) {
                // the typeId of an inherited tag can't be changed

                String typeId = edit.get(WellKnownTagProps.TypeId);
                String targetTypeId = existing.getEditModel(false).get(WellKnownTagProps.TypeId);

                TagPath existingPath = existing.getPath();

                TagPermissionsUtil.upgradePermissionModel(edit, true);

                if (typeId != null && !TypeUtilities.equalsIgnoreCase(targetTypeId, typeId) && existing.isInheritedNode()) {
                    return new TagConfigResult(QualityCode.Bad_Unsupported.derive(String.format("Cannot change typeId of inherited tag. path=[%s]", existingPath)));
                }

                if (existing.configureTag(edit)) {
                    // Only started, non-member nodes are saved here. Others are saved later with
                    // their owner.
                    if (existing.isStarted() && !existing.getId().isMember()) {
                        // only started, non-member nodes are saved here
                        existing.save();
                    }
                }

                return new TagConfigResult(existing, false);
            } else {
                // Otherwise, we won't be able to process the set.
                if (collisionPolicy == CollisionPolicy.Abort) {
                    result = QualityCode.Bad_Failure.derive(String.format("Tag '%s' already exists, and 'abort' collision policy has been specified", edit.getPath()));
                }
            }
        }

        // Report the result along with any existing node
        TagConfigResult ret = new TagConfigResult(result);
        ret.setNode(existing);
        return ret;
    }

    public List<QualityCode> moveTags(
        List<TagPath> paths,
        TagPath destination,
        CollisionPolicy policy,
        EditRights editRights,
        SecurityContext securityContext
    ) {
        List<QualityCode> result = new ArrayList<>();
        TagPath destinationFolder = destination;

        boolean isRename = false;
        String renameName = null;

        // Only a single path that stays under the same parent can be a rename. Moving several
        // paths is always a plain move.
        if (paths.size() == 1 && paths.get(0).getParentPath().equals(destination.getParentPath())) {
            if (paths.get(0).equals(destination)
                && Objects.equals(paths.get(0).getItemName(), destination.getItemName())) {
                return Collections.singletonList(QualityCode.Good);
            }

            // this operation could either be a rename/move single attempt
            // if the destination resolves as a folder, it's just a move
            // if it does not resolve as a folder, or source and destination resolve to the same node,
            // it's a request to rename the original node

            FolderLocationResult destFolder = locateFolder(destinationFolder, false);
            TagNode from = locate(paths.get(0)).getAsTagNode();
            TagNode to = locate(destination).getAsTagNode();

            boolean sameNode = from != null && from == to;

            // If the destination is not an existing folder, or resolves to the source itself, it
            // is read as a rename. The parent becomes the folder, and the last component becomes
            // the new name.
            if (!destFolder.getResult().isGood() || sameNode) {
                if (sameNode && from.isInheritedNode()) {
                    return Collections.singletonList(moveRenameInheritedError(from));
                }
                isRename = true;
                destinationFolder = destination.getParentPath();

                // this name must be used to rename the paths (if provided) during moves
                renameName = destination.getItemName();
            }
        }

        // A plain move creates any missing destination folders. A rename never creates them.
        FolderLocationResult ownerLocation = locateFolder(destinationFolder, !isRename);

        if (!ownerLocation.getResult().isGood()) {
            logger.debugf(
                "Tag move operation failed because folder location for '%s' returned: %s",
                destinationFolder,
                ownerLocation.getResult()
            );

            return Collections.nCopies(paths.size(), ownerLocation.getResult());
        } else if (ownerLocation.getPreventsNew()) {
            logger.debugf(
                "Tag move operation failed because folder '%s' cannot accept new tags",
                destinationFolder
            );

            return Collections.nCopies(
                paths.size(),
                (QualityCode.Bad_Unsupported.derive(
                    String.format("The path '%s' cannot accept tags.", destinationFolder))));
        }

        // A UDT definition cannot be moved into a location that already has a complex-tag
        // ancestor, because definitions cannot nest.
        if (ownerLocation.getUdtParentId() != null &&
            paths.stream().anyMatch(this::isUdtType) && !isRename) {
            logger.debugf(
                "Tag move operation failed because UDT definitions cannot be nested (tried to nest '%s' inside '%s')",
                paths,
                destination
            );

            return Collections.nCopies(
                paths.size(),
                (QualityCode.Bad_Unsupported.derive(
                    String.format("UDT definition cannot be nested in another UDT definition (%s).", destination))
                )
            );
        }

        for (TagPath tag : paths) {
            result.add(moveTag(tag, renameName, ownerLocation.getNode(), policy, editRights, securityContext));
        }

        return result;
    }

    private boolean isUdtType(TagPath path) {
        TagNode tagNode = locate(path).getAsTagNode();

        return tagNode != null && tagNode.getCoreType() == TagObjectType.UdtType;
    }

    protected QualityCode moveTag(
        TagPath source,
        String renameName,
        StructureNode destination,
        CollisionPolicy collisionPolicy,
        EditRights editRights,
        SecurityContext securityContext
    ) {
        LocateResult lr = locate(source);

        if (!lr.isRequestedNode()) {
            return QualityCode.Bad_NotFound;
        } else if (!lr.isTagNode()) {
            return QualityCode.Bad_Unsupported;
        }

        TagNode target = lr.getAsTagNode();

        // check for nested UDT's anywhere when moving/renaming
        TagNode nestedUdt = firstNestedUdt(target);

        // Moving a subtree that contains a definition out of _types_ is refused. The first one
        // found is named in the message.
        if (nestedUdt != null && !TagConstants.isTypePath(destination.getPath())) {
            // UDT definitions inside the moved node can't be placed outside of _types_
            return QualityCode.Bad_Unsupported.derive(
                String.format("UDT Definitions not allowed outside of _types_ folder. path=[%s]", nestedUdt.getPath()));
        }

        StructureNode topLevel = NodeUtil.getTopLevelOwner(destination);

        // Inside _types_, a node must land under a UDT definition unless it already came from
        // _types_.
        if (TagConstants.isTypePath(destination.getPath())
            && topLevel.getCoreType() != TagObjectType.UdtType
            && !TagConstants.isTypePath(source)) {
            // destination must be type definition in _types_ folder
            return QualityCode.Bad_Unsupported.derive(
                String.format("Only UDT Definitions allowed in _types_ folder. path=[%s]", target.getPath()));
        }

        return moveOrEditNode(target,
            renameName,
            destination,
            collisionPolicy,
            null,
            editRights,
            securityContext,
            true).getResult();
    }

    private @Nullable TagNode firstNestedUdt(TagNode node) {
        if (node == null) {
            return null;
        }

        // Atomic tags and instances are not searched further, and a definition ends the search.
        // Folders are searched depth first.
        switch (node.getCoreType()) {
            case AtomicTag, UdtInstance -> {
                return null;
            }
            case UdtType -> {
                return node;
            }
            default -> {
                if (node instanceof StructureNode) {
                    for (TagNode child : ((StructureNode) node).getChildren()) {
                        TagNode udtNode = firstNestedUdt(child);
                        if (udtNode != null) {
                            return udtNode;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Moves, renames and/or reconfigures a tag node under the given destination.
     */
    protected TagConfigResult moveOrEditNode(
        TagNode targetNode,
        String renameName,
        StructureNode destination,
        CollisionPolicy collisionPolicy,
        BoundPropertySet config,
        EditRights editRights,
        SecurityContext securityContext,
        boolean atMoveRoot
    ) {
        // Nodes are compared by identity, not equality. A move is either a change of owner or a
        // name that differs from the current one.
        boolean differentOwner = targetNode.getOwner() != destination;
        boolean isRename = renameName != null && !renameName.equals(targetNode.getName());

        boolean isMove = differentOwner || isRename;

        // Nothing to move and nothing to configure - return good immediately
        if (!isMove && config == null) {
            return new TagConfigResult(QualityCode.Good);
        }

        if (isMove) {
            // if the destination node is the target of the move
            // return good immediately
            if (destination == targetNode) {
                return new TagConfigResult(QualityCode.Good);
            }

            // Cannot move a folder to a child of itself. This will cause loops.
            StructureNode destinationOwner = destination.getOwner();
            // This walks from the destination's owner up to the root. If the moved node appears
            // anywhere in that chain, the move would create a cycle.
            while (destinationOwner != null) {
                if (destinationOwner == targetNode) {
                    final String error = "Cannot move folder to a child of itself. %s -> %s".formatted(
                            targetNode.getPath(), destination.getPath());
                    return new TagConfigResult(QualityCode.Bad_Unsupported.derive(error));
                }

                destinationOwner = destinationOwner.getOwner();
            }
        }

        // System contexts skip the rights checks. A rename needs rename rights, a change of owner
        // needs create rights, and an in-place edit, or a move that also changes properties other
        // than the name, needs modify rights.
        if (!securityContext.isSystem() && (
                (isRename && !editRights.canRename()) ||
                (differentOwner && !editRights.canCreate()) ||
                ((!isMove || config != null && config.getCount() > (config.contains(WellKnownTagProps.Name) ? 1 : 0))
                    && !editRights.canModify()))) {
            return new TagConfigResult(TagPermissionsUtil.TAG_PROVIDER_EDIT_DENIED);
        }

        String name = renameName == null ? targetNode.getName() : renameName;

        // pick a free name in the destination folder
        if (isMove && collisionPolicy == CollisionPolicy.Rename) {
            name = NameUtil.nextName(name, n -> destination.getChildTag(n) != null);
        }

        if (config != null) {
            config.set(WellKnownTagProps.Name, name);
        }

        TagNode existing = destination.getChildTag(name);
        if (existing != null && existing != targetNode) {
            if (collisionPolicy == CollisionPolicy.Ignore) {
                return new TagConfigResult(QualityCode.Good);
            } else if (collisionPolicy == CollisionPolicy.Abort) {
                return new TagConfigResult(QualityCode.Bad_Unsupported.derive(
                        String.format("The tag '%s' already exists, and 'overwrite' was not specified.",
                            destination.getPath().getChildPath(name))));
            }

            // On an Overwrite collision a full configuration replaces the occupant by deleting it
            // first. With a PropertySetDiff, the occupant is left in place.
            if (collisionPolicy == CollisionPolicy.Overwrite && !(config instanceof PropertySetDiff)) {
                existing.delete();
            }
        } else if (existing != null && config != null && collisionPolicy == CollisionPolicy.Overwrite) {
            TagObjectType newType = config.get(WellKnownTagProps.TagType);
            boolean coreTypeChanged = newType != null && newType != existing.getCoreType();

            // Setting Folder on an existing UDT instance is not treated as a type change, so the
            // instance is kept and reconfigured in place.
            if (coreTypeChanged && newType == TagObjectType.Folder && existing.getCoreType() == TagObjectType.UdtInstance) {
                // a folder type on an existing UDT instance is not treated as a type change
                coreTypeChanged = false;
            }

            if (coreTypeChanged && existing.isInheritedNode()) {
                return new TagConfigResult(QualityCode.Bad_Unsupported.derive(String.format("Cannot change TagType of inherited tag. path=[%s]", existing.getPath())));
            }

            if (coreTypeChanged && existing.getCoreType() == TagObjectType.UdtType) {
                return new TagConfigResult(QualityCode.Bad_Unsupported.derive(String.format("Cannot change TagType of UDT Definition. path=[%s]", existing.getPath())));
            }

            if (coreTypeChanged) {
                TagPath existingPath = existing.getPath();

                existing.delete();
                // When the core type changes under Overwrite, the node is deleted and rebuilt
                // through processNewTag at the same path. Rename is disabled because folder
                // merging is passed as false.
                return processNewTag(BasicTagConfiguration.createNew(existingPath, config), false, collisionPolicy);
            }
        }

        // MergeOverwrite never changes the tag type. TagType is removed and the rest is wrapped as
        // a diff, so only the supplied properties change.
        if (config != null && collisionPolicy == CollisionPolicy.MergeOverwrite) {
            config.remove(WellKnownTagProps.TagType);
            // apply the configuration as a diff
            config = new BoundPropertySetDiff(config);
        }

        boolean nameChanged = false;

        if (!Objects.equals(name, targetNode.getName())) {
            nameChanged = true;
            if (targetNode.isInheritedNode()) {
                return new TagConfigResult(moveRenameInheritedError(targetNode));
            }

            // a rename is still a modification, so the new name is applied as a configuration change
            if (config == null) {
                config = new BoundPropertySetDiff();
                config.set(WellKnownTagProps.Name, name);
            }
        }

        boolean configChange = false;

        if (config != null) {
            if (config.contains(WellKnownTagProps.TypeId)) {
                String targetTypeId = targetNode.getEditModel(false).get(WellKnownTagProps.TypeId);
                String configTypeId = config.get(WellKnownTagProps.TypeId);

                TagPath targetPath = targetNode.getPath();

                if (targetTypeId != null && !TypeUtilities.equalsIgnoreCase(targetTypeId, configTypeId) && targetNode.isInheritedNode()) {
                    return new TagConfigResult(QualityCode.Bad_Unsupported.derive(String.format("Cannot change typeId of inherited tag. path=[%s]", targetPath)));
                }
            }

            if (targetNode.isInheritedNode()) {
                // For inherited nodes the incoming alarms are merged with the inherited ones
                // first. This keeps a partial alarm definition from dropping the parent's
                // settings.
                mergeAlarms(targetNode, config, collisionPolicy);
            }

            NodeId targetId = targetNode.getId();
            // Member status comes from the target's id and decides which permission model the
            // config is upgraded to.
            TagPermissionsUtil.upgradePermissionModel(config, targetId != null && targetId.isMember());
            configChange = targetNode.configureTag(config);
        }

        boolean ownerChanged = false;
        // The owner is different, so the node has to be moved to the destination.
        if (destination != targetNode.getOwner()) {
            ownerChanged = true;

            // Inherited nodes may only change owner as part of a recursive move of their ancestor.
            // A direct move of an inherited node is refused here, after any configuration has
            // already been applied above.
            if (targetNode.isInheritedNode() && atMoveRoot) {
                return new TagConfigResult(moveRenameInheritedError(targetNode));
            }

            // top-level owners of the source and the destination
            StructureNode tlSrc = NodeUtil.getTopLevelOwner(targetNode.getOwner());
            StructureNode tlDst = NodeUtil.getTopLevelOwner(destination);

            // Check the owner of this node and the destination folder. If they're in the same hierarchy,
            // the node can simply be reassigned.
            if (tlSrc == tlDst) {
                // Within one top-level hierarchy the node object is simply re-parented. Its id,
                // children and runtime state are kept, and no delete or recreate happens.
                destination.registerChild(targetNode);
            } else {
                // If the owners are different, we need to delete this node and recreate it.
                logger.debugf("Moving tag '%s' to a new owner- deleting and recreating.", targetNode.getName());
                // Children must be copied before the original node is deleted, because deleting it
                // takes its subtree with it. Each child is then moved under the recreated node
                // with MergeOverwrite and atMoveRoot false, so only the top-level call deletes the
                // original.
                TagConfiguration m = targetNode.getEditModel(true).getLocalConfiguration();
                BoundPropertySet bps = new BasicBoundPropertySet(m);

                Collection<TagNode> children = null;
                if (targetNode instanceof StructureNode) {
                    children = new ArrayList<>(((StructureNode) targetNode).getChildren());
                }

                TagNode nodeToDelete = targetNode;

                // an inherited node takes over the id of the node already present at the destination path
                NodeId nodeId = null;
                // An inherited node reuses the id of the node already at the destination path, so
                // the inherited slot keeps its identity. When nothing is found there,
                // configureChild receives a null id.
                if (targetNode.isInheritedNode()) {
                    TagPath existingPath = destination.getPath().getChildPath(targetNode.getName());
                    TagNode existingNode = locate(existingPath).getAsTagNode();
                    if (existingNode != null) {
                        nodeId = existingNode.getId();
                    }
                }

                TagConfigResult tcr = destination.configureChild(
                    nodeId,
                    destination.getId(),
                    targetNode.getCoreType(),
                    bps,
                    null
                );
                if (tcr.getResult().isGood()) {
                    // Start the move target before moving children recursively
                    tcr.getNode().startup();

                    targetNode = tcr.getNode();

                    // children are only present for structure nodes; move them under the recreated node
                    if (children != null) {
                        TagNode finalTargetNode = targetNode;
                        children.forEach(child -> moveOrEditNode(
                            child,
                            null,
                            (StructureNode) finalTargetNode,
                            CollisionPolicy.MergeOverwrite,
                            null,
                            editRights,
                            securityContext,
                            false
                        ));
                    }
                } else {
                    logger.warnf(
                        "Failure attempting to move tag node '%s', result code=%s",
                        targetNode.getName(),
                        tcr.getResult()
                    );

                    // A failed recreate returns its result, and the original node is kept.
                    return new TagConfigResult(tcr.getResult());
                }

                // If we're not recursing, delete the node as its been replaced.
                if (atMoveRoot) {
                    nodeToDelete.delete();
                }
            }
        }

        if (targetNode != null) {
            if (ownerChanged || nameChanged || configChange) {
                logger.tracef(
                    "[%s] Target node modified. Owner changed=%s, name changed=%s, config changed=%s",
                    targetNode.getId(),
                    ownerChanged,
                    nameChanged,
                    configChange
                );
                targetNode.save();
            } else {
                logger.tracef("[%s] Target node modification had no effect- won't save", targetNode.getId());
            }
        }

        return new TagConfigResult(QualityCode.Good);
    }

    /**
     * Merges alarms for a tag prior to updating
     *
     * @param node      target node
     * @param newProps  properties that we're altering
     * @param newPolicy the collision policy
     */
    private void mergeAlarms(TagNode node, BoundPropertySet newProps, CollisionPolicy newPolicy) {
        // only relevant if the new properties contain alarms
        AlarmConfiguration newAlarms = newProps.get(WellKnownTagProps.Alarms);

        if (newAlarms != null) {
            AlarmConfiguration currentAlarms = null;
            try {
                currentAlarms = node.getPropertyValue(WellKnownTagProps.Alarms);
            } catch (PropertyNotFoundException ignored) {
                // currentAlarms is going to be null in this scenario
            }

            if (currentAlarms != null) {
                AlarmConfiguration alarms = currentAlarms;
                HashMap<String, AlarmDefinition> cloned = new HashMap<>();
                newAlarms.getDefinitions().forEach(newAlarm -> {
                    // rule 1: we're overwriting AND this is an overridden alarm
                    boolean overwriteAndOverridden = CollisionPolicy.Overwrite.equals(newPolicy) && alarms
                        .isOverridden(newAlarm);

                    // rule 2: the alarm is inherited and not overridden
                    boolean noLocalWithParent = !alarms.isOverridden(newAlarm) && alarms.isInherited(newAlarm);

                    // rule 3: we're merge-overwriting AND the alarm already exists
                    boolean mergeOverwrite = newPolicy == CollisionPolicy.MergeOverwrite && alarms
                        .contains(newAlarm.getName());

                    if (noLocalWithParent || mergeOverwrite || overwriteAndOverridden) {
                        AlarmDefinition parentAlarm;

                        if (overwriteAndOverridden) {
                            // overwriting an overridden
                            if (alarms instanceof ExtendedAlarmConfiguration) {
                                // grab the current parent alarm
                                ExtendedAlarmConfiguration e = (ExtendedAlarmConfiguration) alarms;
                                parentAlarm = e.getParent().get(newAlarm.getName());
                            } else {
                                // without an extended alarm config, start from an empty definition
                                parentAlarm = new BasicAlarmDefinition();
                            }
                        } else {
                            parentAlarm = alarms.get(newAlarm.getName());
                        }

                        // merge the new alarm on top of a copy of the base alarm
                        BasicAlarmDefinition clone = new BasicAlarmDefinition(parentAlarm);
                        clone.merge(newAlarm);

                        // don't ever change a collection while we're iterating it
                        cloned.put(newAlarm.getName(), clone);
                    }
                });

                // merge the changes back into our list
                cloned.forEach((name, alarm) -> {
                    newAlarms.add(alarm);
                });
            }
        }
    }

    private QualityCode moveRenameInheritedError(TagNode node) {
        String path = node != null ? node.getPath().toStringFull() : "unknown";
        return QualityCode.Bad_Unsupported.derive(
            String.format("Cannot move/rename inherited tag. path=[%s]", path));
    }

    /**
     * Exposes the root node as the concrete implementation.
     *
     * @return the root tag folder/node
     */
    public ProviderRootNodeImpl getProviderRoot() {
        return rootFolder;
    }

    public int getTagCount() {
        return rootFolder.getTagCount();
    }

    public void restartTags(List<NodeId> tagIds) {
        getProviderRoot().restartTags(tagIds);
    }

    public void restartTagPaths(Set<TagPath> tagPaths) {
        getProviderRoot().restartTagPaths(tagPaths);
    }

    public void restartAllExecutableTags() {
        getProviderRoot().reinitialize();
    }

    /**
     * A failed lookup only carries a result code. Its node is null, and it allows new children by
     * default.
     */
    public static class FolderLocationResult {

        private final QualityCode result;
        private StructureNode node;
        private boolean allowsNew = true;
        private NodeId udtParentId;

        public FolderLocationResult(QualityCode result) {
            this.result = result;
        }

        public FolderLocationResult(StructureNode node, boolean allowsNewChildren, @Nullable NodeId udtParentId) {
            this.result = QualityCode.Good;
            this.node = node;
            this.allowsNew = allowsNewChildren;
            this.udtParentId = udtParentId;
        }

        public QualityCode getResult() {
            return result;
        }

        public StructureNode getNode() {
            return node;
        }

        public boolean getPreventsNew() {
            return !allowsNew;
        }

        public @Nullable NodeId getUdtParentId() {
            return udtParentId;
        }
    }
}
