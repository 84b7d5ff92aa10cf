/*
 * Keeps a designer-side tree of a project's resources in which every path node holds at most one
 * local resource plus the versions inherited from ancestor projects, ranked by inheritance order.
 * The constructor groups every resource by path and builds one root node per module folder,
 * recursing into child paths. Edits (create, modify, delete, rename, discard) locate nodes through
 * findNode and then recompute the effective state, which also reports inheritance flips to
 * designer listeners through the cached inheritanceMap. applyChange merges incoming diffs: this
 * project's diff is applied as local changes with conflict choices, and other projects' diffs as
 * inherited changes, followed by a folder-structure repair and one state refresh.
 */
package com.garvozo.ignition.designer.project;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.resourcecollection.AbstractResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.ManifestChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.OperationType;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.ResourceChangeOperation;
import com.garvozo.ignition.common.resourcecollection.NameCollisionException;
import com.garvozo.ignition.common.resourcecollection.NameInUseException;
import com.garvozo.ignition.common.resourcecollection.NameInvalidException;
import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff.EffectiveDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceNamingException;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.resourcecollection.Snapshot;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.project.ProjectChange.ConflictChoice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * Resource collection for a project being designed, backed by per-module trees of ResourceTreeNode
 * rather than a flat map, so local, inherited, overridden and deleted states can be tracked per
 * path.
 */
public class DesignerProjectTreeImpl extends AbstractResourceCollection implements DesignableProject {
    private final LoggerEx log = LoggerEx.newBuilder().build("DesignerProjectTree");

    /**
     * Inheritance structure with this project at index 0 (getName and getManifest read that entry)
     * followed by its ancestors; entries are only replaced in place by setManifest, never added or
     * removed.
     */
    private final CopyOnWriteArrayList<NamedManifest> projects;

    /**
     * Root node for each module, keyed by module id; findNode picks the root by the path's module
     * id before searching below it.
     */
    private final Map<String, ResourceTreeNode> moduleNodes;

    /**
     * Built once from the constructor's project list; setManifest keeps each entry's name, so the
     * ranking stays valid after manifest updates.
     */
    final Comparator<Resource> inheritanceComparator;
    /**
     * Last known isInherited value per effective path, kept so updateEffectiveState can report
     * only the paths whose inherited state actually flipped.
     */
    final Map<ResourcePath, Boolean> inheritanceMap = new HashMap<>();


    /**
     * Copies the inheritance structure and all resources of the given collection; the tree is then
     * independent of the passed collection except for the resource objects themselves.
     */
    public DesignerProjectTreeImpl(ResourceCollection project) {
        this.projects = new CopyOnWriteArrayList<>(project.getInheritanceStructure());
        this.inheritanceComparator = new InheritanceComparator(this.projects);

        List<Resource> resources = new ArrayList<>(project.getAllResources().values());
        // A multimap is needed because the same path can carry one resource from each project in
        // the inheritance chain.
        Multimap<ResourcePath, Resource> resourcesByPath = ArrayListMultimap.create();
        for (Resource resource : resources) {
            resourcesByPath.put(resource.getResourcePath(), resource);
        }

        // Each module-folder path becomes a root; createNode pulls in all descendants recursively.
        // Collectors.toMap throws IllegalStateException if two module-folder paths report the same
        // module id.
        this.moduleNodes = resourcesByPath.keySet()
                .stream()
                .filter(ResourcePath::isModuleFolder)
                .map((root) -> createNode(root, resourcesByPath))
                .collect(Collectors.toMap((node) -> node.getPath().getModuleId(), Function.identity()));

        // Initialize the inheritance map
        getEffectiveResources().keySet().forEach((path) -> inheritanceMap.put(path, isInherited(path)));
    }

    /**
     * Recomputes the effective view through the superclass, then compares each effective path's
     * inheritance against inheritanceMap. Example: a path cached as inherited (true) that now has
     * a local override yields isInherited false, so one InheritanceChangeOperation with false is
     * sent to every DesignerProjectResourceListener.
     */
    @Override
    protected EffectiveDiff updateEffectiveState() {
        EffectiveDiff diff = super.updateEffectiveState();
        Set<ResourcePath> paths = getEffectiveResources().keySet();
        // Removing entries for paths that are no longer effective means a path that disappears and
        // later reappears is treated as new rather than as a flip.
        inheritanceMap.keySet().retainAll(paths);

        List<InheritanceChangeOperation> changes = new ArrayList<>();
        paths.forEach((path) -> {
            boolean newValue = isInherited(path);
            Boolean oldValue = inheritanceMap.put(path, newValue);
            // A null old value means the path just became effective; it is recorded silently, so
            // only existing paths produce change events.
            if (oldValue != null && !oldValue.equals(newValue)) {
                changes.add(new InheritanceChangeOperation(new ResourceId(getName(), path), newValue));
            }
        });

        // Listeners that are not DesignerProjectResourceListener never receive inheritance events;
        // the list is copied once and shared by all of them.
        if (!changes.isEmpty()) {
            var immutableChanges = ImmutableList.copyOf(changes);
            getListeners().stream()
                    .filter((listener) -> listener instanceof DesignerProjectResourceListener)
                    .map((listener) -> (DesignerProjectResourceListener) listener)
                    .forEach((listener) -> listener.resourcesInheritanceChanged(immutableChanges));
        }
        return diff;
    }

    /**
     * Builds the node for one path and, recursively, for every path it is a parent of. Requires at
     * least one resource at the path. Example: with order [child, base] and resources from both at
     * a path, sorting gives child then base; the child's resource becomes local and the base's
     * stays in the inherited list. Each call scans the full key set to find children.
     */
    private ResourceTreeNode createNode(ResourcePath path, Multimap<ResourcePath, Resource> allResources) {
        LinkedList<Resource> resources = new LinkedList<>(allResources.get(path));
        assert (!resources.isEmpty());
        resources.sort(inheritanceComparator);

        Resource local = null;
        // The project name is matched ignoring case, consistent with the comparator, so only a
        // resource from this project can become the local version.
        if (resources.get(0).getCollectionName().equalsIgnoreCase(this.getName())) {
            local = resources.removeFirst();
        }

        List<ResourceTreeNode> children = allResources
                .keySet()
                .stream()
                .filter(path::isParentOf)
                .map((p) -> createNode(p, allResources))
                .collect(Collectors.toList());

        return new ResourceTreeNode(this, path, local, resources, children);
    }

    //
    // ----------------- Tree visiting --------------------
    //

    @Override
    public Optional<Resource> getResource(ResourcePath path) {
        // Empty when the path has no node or the node currently exposes no resource.
        return findNode(path).flatMap(ResourceTreeNode::getResource);
    }

    @Override
    public Optional<List<Resource>> browse(@NonNull ResourcePath path) {
        // Empty when the path is missing or is not a folder; otherwise the resources of the direct
        // children, with children that expose no resource dropped rather than returned as gaps.
        return findNode(path)
                .filter(ResourceTreeNode::isFolder)
                .map((node) -> node
                        .getChildren()
                        .stream()
                        .map(ResourceTreeNode::getResource)
                        .flatMap(Optional::stream)
                        .collect(Collectors.toList())
                );
    }

    /**
     * Only a local node can be modified; a path that exists only by inheritance raises
     * ResourceNotFoundException just like a missing path.
     */
    @Override
    public void modifyResource(Resource resource) throws ResourceNotFoundException {
        ResourcePath path = resource.getResourcePath();
        log.debugf("modifyResource(path='%s')", path);

        Optional<ResourceTreeNode> node = findNode(path).filter(ResourceTreeNode::isLocal);

        if (node.isPresent()) {
            boolean changed = node.get().update(resource);
            if (changed) {
                // Calls the superclass refresh directly, so inheritanceMap is not updated and no
                // inheritance events are sent from here; nothing is refreshed when update reports
                // no change.
                super.updateEffectiveState();
            }
        } else {
            throw new ResourceNotFoundException();
        }
    }

    /**
     * Rejects a case-insensitive name collision in a local parent folder before checking for an
     * exact local node. The collision check is skipped when the parent is missing or not local. An
     * inherited or deleted node at the path does not block creation.
     */
    @Override
    public void createResource(Resource resource) throws ResourceNamingException {
        ResourcePath path = resource.getResourcePath();
        log.debugf("createResource(path='%s')", path);
        Optional<ResourceTreeNode> parent = findNode(path.getParent()).filter(ResourceTreeNode::isLocal);

        if (parent.flatMap((p) -> this.findCollidingSibling(path, p)).isPresent()) {
            throw new NameCollisionException(resource.getResourceName());
        } else {
            Optional<ResourceTreeNode> node = findNode(path).filter(ResourceTreeNode::isLocal);
            if (node.isPresent()) {
                throw new NameInUseException(path.getName());
            } else {
                this.createResourceInternal(resource);
                this.updateEffectiveState();
            }
        }
    }

    /**
     * Reuses an existing node (inherited or deleted) by giving it the new local resource and
     * making sure each ancestor is a local folder; for a new path, insertFolders builds the folder
     * chain and the new node is attached to the returned parent.
     */
    private void createResourceInternal(Resource resource) {
        ResourcePath path = resource.getResourcePath();
        Optional<ResourceTreeNode> node = findNode(path);
        if (node.isPresent()) {
            node.get().update(resource);
            insertAllLocalParentFolders(path.getParent());
        } else {
            insertFolders(path.getParent()).ifPresent((parentNode) -> {
                ResourceTreeNode newNode = new ResourceTreeNode(this, path, null);
                newNode.update(resource);
                parentNode.addChild(newNode);
            });
        }
    }

    /**
     * Walks upward from the given folder and turns each existing ancestor into a local folder
     * through insertFolders, stopping after the module folder or at the first path with no node.
     */
    private void insertAllLocalParentFolders(ResourcePath path) {
        Optional<ResourceTreeNode> parent = findNode(path);
        while (parent.isPresent()) {
            ResourcePath parentPath = parent.get().getPath();
            Optional<ResourceTreeNode> parentNodeOptional = insertFolders(parentPath);
            assert (parentNodeOptional.isPresent());
            ResourceTreeNode parentNode = parentNodeOptional.get();
            assert (parentNode.isLocal());
            assert (parentNode.isFolder());
            if (parentPath.isModuleFolder()) {
                parent = Optional.empty();
            } else {
                parent = findNode(parentPath.getParent());
            }
        }
    }

    /**
     * Returns a local folder node at the path, creating missing ancestors as needed. An inherited
     * or deleted node is overridden with a local folder; an existing local folder is reused; a
     * local non-folder blocks the path with IllegalArgumentException. Example: creating a/b when
     * only the module root exists recurses to a, creates a under the root, then b under a.
     */
    private Optional<ResourceTreeNode> insertFolders(ResourcePath path) {
        Optional<ResourceTreeNode> existingNode = findNode(path);
        if (existingNode.isPresent()) {
            ResourceTreeNode node = existingNode.get();
            if (node.isInherited() || node.isDeleted()) {
                node.update(makeFolder(path));
                assert (node.isOverridden());
                return existingNode;
            } else if (node.isFolder()) {
                return existingNode;
            } else {
                throw new IllegalArgumentException(String.format("Unable to create folder path, found non-folder in the way at '%s'", path));
            }
        } else if (path.isModuleFolder()) {
            // top level resource folder
            Resource folder = makeFolder(path);
            ResourceTreeNode node = new ResourceTreeNode(this, path, null);
            node.update(folder);
            this.log.tracef("insertFolders() creating %s", path);
            // A missing module root is registered in moduleNodes so later findNode calls can reach
            // it.
            this.moduleNodes.put(path.getModuleId(), node);
            return Optional.of(node);
        } else {
            return insertFolders(path.getParent()).map((parentFolderNode) -> {
                Resource folder = this.makeFolder(path);
                ResourceTreeNode node = new ResourceTreeNode(this, path, null);
                node.update(folder);
                parentFolderNode.addChild(node);
                return node;
            });
        }
    }

    /**
     * A folder resource owned by this project, carrying only its path and the folder flag.
     */
    private Resource makeFolder(ResourcePath path) {
        return Resource.newBuilder().setResourcePath(path).setResourceCollectionName(this.getName()).setFolder(true).build();
    }

    /**
     * Deletes the local version at the path, then walks upward through overridden ancestors,
     * discarding the override of each folder left with no local children. The walk stops at the
     * first folder that still has local children, at a non-overridden parent, or after the module
     * folder. Non-local paths raise ResourceNotFoundException.
     */
    @Override
    public void deleteResource(ResourcePath path) throws ResourceNotFoundException {
        log.debugf("deleteResource('%s')", path);

        Optional<ResourceTreeNode> maybeNode = this.findNode(path).filter(ResourceTreeNode::isLocal);
        // The parent is looked up before the delete; it is only used once the child has been
        // deleted.
        Optional<ResourceTreeNode> maybeParent = this.findNodeIfOverridden(path.getParent());
        if (maybeNode.isPresent()) {
            maybeNode.get().delete();

            while (maybeParent.isPresent()) {
                ResourceTreeNode parentNode = maybeParent.get();
                // Non-folder ancestors are passed over unchanged, and the walk continues above
                // them.
                if (parentNode.isFolder()) {
                    if (parentNode.hasAnyLocalChildren()) {
                        break;
                    }

                    parentNode.discardOverrides();
                }

                ResourcePath parentPath = parentNode.getPath();
                if (parentPath != null && !parentPath.isModuleFolder()) {
                    maybeParent = this.findNodeIfOverridden(parentPath.getParent());
                } else {
                    maybeParent = Optional.empty();
                }
            }

            updateEffectiveState();
        } else {
            throw new ResourceNotFoundException();
        }
    }

    /**
     * Renames by copying the local resource and its local descendants to the new path and then
     * deleting the source. Blank names are rejected, and so are paths whose inner path is the
     * root.
     */
    @Override
    public void renameResource(ResourcePath sourcePath, String newName) throws ResourceNamingException {
        log.debugf("renameResource(sourcePath='%s', newName='%s')", sourcePath, newName);
        if (newName == null || newName.isBlank()) {
            throw new NameInvalidException("Cannot rename to an empty string");
        } else if (sourcePath.getPath().isRoot()) {
            throw new IllegalArgumentException("Cannot rename root resources.");
        } else {
            ResourcePath parentPath = sourcePath.getParent();
            ResourcePath targetPath = parentPath.getChild(newName);
            Optional<ResourceTreeNode> sourceNode = this.findNode(sourcePath);
            Optional<ResourceTreeNode> parentNode = this.findNode(sourcePath.getParent());
            Optional<ResourceTreeNode> targetNode = this.findNode(targetPath);
            // Only a local resource at the exact target path counts as in use; an inherited one
            // there is overridden by the rename.
            if (targetNode.filter(ResourceTreeNode::isLocal).isPresent()) {
                throw new NameInUseException(newName);
            }

            Optional<ResourceTreeNode> sibling = parentNode.flatMap((parent) -> this.findCollidingSibling(targetPath, parent));
            // A case-insensitive match on the source node itself is allowed, so a case-only rename
            // such as Foo to foo does not collide with itself.
            if (sibling.isPresent() && !sibling.equals(sourceNode)) {
                throw new NameCollisionException(newName);
            }

            if (sourceNode.isPresent() && sourceNode.get().isLocal() && parentNode.isPresent()) {
                ResourceTreeNode source = sourceNode.get();
                List<Resource> renamed = new ArrayList<>();
                // The renamed list is filled parent first, so each copy is created after the copy
                // of its folder.
                renamed.add(source.getLocalResourceUnsafe().copy((b) -> b.setResourcePath(targetPath)));
                source.getChildren().forEach((child) -> copyLocalResourcesAndRename(child, targetPath, renamed));
                renamed.forEach(this::createResourceInternal);
                source.delete();
                this.updateEffectiveState();
            } else {
                // A missing or non-local source only logs a warning; no exception is thrown.
                this.log.warnf("Cannot rename resource '%s', no such resource found.", sourcePath);
            }
        }
    }

    /**
     * Adds renamed copies of a local node and its descendants under parentPath, keeping each
     * node's last path component. Recursion stops at a non-local node, so inherited subtrees are
     * not copied.
     */
    private static void copyLocalResourcesAndRename(ResourceTreeNode node, ResourcePath parentPath, List<Resource> gather) {
        if (node.isLocal()) {
            Resource r = node.getLocalResourceUnsafe();
            ResourcePath newPath = parentPath.getChild(r.getResourcePath().getPath().getLastPathComponent());
            gather.add(r.copy((b) -> b.setResourcePath(newPath)));
            node.getChildren().forEach((child) -> copyLocalResourcesAndRename(child, newPath, gather));
        }

    }

    /**
     * Reverts the node at the path and, when that changed something, climbs to the parent folder.
     * If the parent holds no local resources it is reverted too, recursively, and every level that
     * changed refreshes the effective state.
     */
    @Override
    public boolean discardChanges(ResourcePath path) {
        log.debugf("discardChanges(path='%s')", path);
        boolean changed = findNode(path).map(ResourceTreeNode::discardChanges).orElse(false);
        if (changed) {
            // Module folders have no parent to climb to, and resource type folders are never
            // reverted by this climb.
            ResourcePath parentPath = path.isModuleFolder() ? null : path.getParent();

            if (parentPath != null && !parentPath.isResourceTypeFolder()) {
                // Check if anything local is left inside this folder; if not, discard the changes on the folder itself.
                boolean noLocalResources = browse(parentPath)
                        .stream()
                        .flatMap(Collection::stream)
                        .noneMatch((resource) -> isLocal(resource.getResourcePath()));

                if (noLocalResources) {
                    discardChanges(parentPath);
                }
            }

            updateEffectiveState();
        }
        return changed;
    }

    /**
     * Drops local overrides starting at the path and climbing through overridden ancestors. A
     * folder with no local children loses its override entirely. The starting folder, if it still
     * has local children, only drops overrides below it. An ancestor folder with local children
     * stops the climb. Nothing happens unless the starting node is overridden.
     */
    @Override
    public void discardOverrides(ResourcePath path) {
        log.debugf("discardOverrides('%s')", path);
        Optional<ResourceTreeNode> maybeNode = this.findNodeIfOverridden(path);
        boolean shouldUpdate = false;

        while (maybeNode.isPresent()) {
            ResourceTreeNode node = maybeNode.get();
            if (node.isFolder()) {
                if (!node.hasAnyLocalChildren()) {
                    node.discardOverrides();
                } else {
                    if (!node.getPath().equals(path)) {
                        break;
                    }

                    node.discardChildOverrides();
                }
            } else if (node.isOverridden()) {
                node.discardOverrides();
            }

            ResourcePath parentPath = node.getPath();
            if (parentPath != null && !parentPath.isModuleFolder()) {
                maybeNode = this.findNodeIfOverridden(parentPath.getParent());
            } else {
                maybeNode = Optional.empty();
            }

            shouldUpdate = true;
        }

        if (shouldUpdate) {
            // Rebuilds any local folders that remaining local resources still need before the
            // effective state is recomputed.
            this.validateFolderStructure();
            this.updateEffectiveState();
        }

    }

    /**
     * Returns true if the resource at the path has a local version, whether overridden from a parent or a new
     * resource.
     */
    @Override
    public boolean isLocal(ResourcePath path) {
        // A path with no node reports false here and in the following is- queries.
        return findNode(path).map(ResourceTreeNode::isLocal).orElse(false);
    }

    /**
     * Returns true if the resource at the given path is changed from the base state in the project. A node that
     * has been overridden and then updated is considered {@link #isLocal local} and {@link #isChanged}.
     */
    @Override
    public boolean isChanged(ResourcePath path) {
        return findNode(path).map(ResourceTreeNode::isChanged).orElse(false);
    }

    /**
     * Returns true if the resource is inherited from a parent project.
     */
    @Override
    public boolean isInherited(ResourcePath path) {
        return findNode(path).map(ResourceTreeNode::isInherited).orElse(false);
    }

    /**
     * Returns true if the resource can be locally overridden or if it already is overridden.
     */
    @Override
    public boolean isOverridable(ResourcePath path) {
        return findNode(path).map(ResourceTreeNode::isOverridable).orElse(false);
    }

    @Override
    public boolean isOverridden(ResourcePath path) {
        return findNode(path).map(ResourceTreeNode::isOverridden).orElse(false);
    }

    /**
     * Returns true if a sibling resource in the parent folder collides with the name of this resource, ignoring
     * case.
     */
    @Override
    public boolean isConflict(ResourcePath path) {
        // Checks the parent folder for a child whose name matches ignoring case; a missing parent
        // means no conflict.
        return findNode(path.getParent())
                .flatMap((parent) -> findCollidingSibling(path, parent))
                .isPresent();
    }

    /**
     * Returns the name of the first project in the inheritance structure that defines a resource at the given path.
     *
     * @param path the path of the resource to query.
     * @return the name of the project defining the resource at the given path, or the name of this project if it
     *         does not exist.
     */
    @Override
    public String getDefiningProject(ResourcePath path) {
        // Walks the projects in inheritance order and returns the first whose name, compared
        // exactly and case-sensitively, owns a resource id at the path. Example: order [child,
        // base] with only base defining the path gives base. getAllResources builds a fresh map,
        // so removing entries here does not affect the tree.
        List<NamedManifest> manifests = getInheritanceStructure();
        Set<ResourceId> ids = this.getAllResources().keySet();
        ids.removeIf((id) -> !id.getResourcePath().equals(path));
        for (NamedManifest manifest : manifests) {
            String projectName = manifest.name();
            for (ResourceId id : ids) {
                if (id.getResourceCollectionName().equals(projectName)) {
                    return projectName;
                }
            }
        }

        return this.getName();
    }

    private Optional<ResourceTreeNode> findNodeIfOverridden(ResourcePath path) {
        return findNode(path).filter(ResourceTreeNode::isOverridden);
    }

    /**
     * Empty when no root exists for the path's module id; otherwise the root searches its own
     * subtree.
     */
    private Optional<ResourceTreeNode> findNode(ResourcePath path) {
        return Optional.ofNullable(this.moduleNodes.get(path.getModuleId())).flatMap((moduleRoot) -> moduleRoot.find(path));
    }

    /**
     * Runs the visitor over every module tree; the order of modules follows the map's iteration
     * order, which toMap and HashMap do not specify.
     */
    private void visit(Consumer<ResourceTreeNode> visitor) {
        this.moduleNodes.values().forEach((n) -> n.visit(visitor));
    }

    //
    // --------------------- Resources ---------------------------
    //

    @Override
    public String getName() {
        // Throws IndexOutOfBoundsException if the inheritance structure is empty.
        return projects.get(0).name();
    }

    /**
     * Returns the manifest of this project.
     */
    @Override
    public ResourceCollectionManifest getManifest() {
        return projects.get(0).manifest();
    }

    @Override
    public List<NamedManifest> getInheritanceStructure() {
        // Read-only view of the live list, so later setManifest replacements are visible through
        // it.
        return Collections.unmodifiableList(projects);
    }

    @Override
    public Map<ResourceId, Resource> getAllResources() {
        // Built fresh on each call from every node, so callers may modify the returned map.
        Map<ResourceId, Resource> allResources = new HashMap<>();
        visit((node) -> node.gatherAllResources(allResources));
        return allResources;
    }

    /**
     * Export a snapshot of the current state of this ResourceCollection and all of its project ancestors.
     *
     * @return a list of Snapshots containing the current resources of this project and all ancestors.
     */
    public List<Snapshot> getSnapshots() {
        // One snapshot per project, in inheritance order starting with this project.
        return projects.stream()
                .map(this::createSnapshot)
                .collect(Collectors.toList());
    }

    /**
     * Collects the signature of each node's resource that belongs to the named project, so each
     * snapshot reflects that project's current contribution to the tree.
     */
    private Snapshot createSnapshot(NamedManifest project) {
        Set<ResourceSignature> signatures = new HashSet<>();
        visit((node) ->
                node.getProjectSpecificResource(project.name())
                        .ifPresent((r) -> signatures.add(r.getResourceSignature()))
        );
        return new Snapshot(project.name(), project.manifest(), signatures);
    }

    /**
     * Get a diff of the effective state of this resource collection compared to the most recent checkout.
     *
     * @return the change operations of all nodes in the tree.
     */
    @Override
    public List<ChangeOperation> getChanges() {
        List<ChangeOperation> changes = new ArrayList<>();
        // Only nodes that report a change contribute, in visit order.
        visit((node) -> node.getChange().ifPresent(changes::add));
        return changes;
    }

    @Override
    public Collection<ChangeOperation> getConflicts(Collection<ChangeOperation> changes) {
        // Collected into a set, so equal operations appear once and the input order is not kept.
        return changes
                .stream()
                .filter(this::isConflict)
                .collect(Collectors.toSet());
    }

    /**
     * Detect a conflict in an applied change by considering the last checkout state along with the current tree
     * state. A conflict occurs when there are multiple "real" modifications from the last checkout for a single resource.
     * Real modifications are ones that change a resource from its previous state, whether deleting a
     * resource that would then be recreated by another operation or creating a resource that is replacing one that
     * would otherwise be deleted.
     *
     * @param op the operation to check for a conflict.
     * @return true if this operation created a conflict, false otherwise.
     */
    private boolean isConflict(ChangeOperation op) {
        // Manifest operations never conflict, and neither do operations on paths whose node is
        // unchanged. For a changed node, the outcome is as follows. A local delete conflicts with
        // any incoming create or modify but not with an incoming delete. An incoming delete
        // conflicts with a changed node that still exists. An incoming create or modify conflicts
        // unless its signature equals the local resource's, meaning the same content is already
        // present.
        if (!(op instanceof ResourceChangeOperation)) {
            return false;
        }

        ResourceId resourceId = ChangeOperation.getResourceIdFromChange(op);
        assert resourceId != null;
        ResourcePath path = resourceId.getResourcePath();

        return findNode(path).filter(ResourceTreeNode::isChanged)
                .map(localNode -> {
                    if (localNode.isDeleted()) {
                        return op.getOperationType() != OperationType.DELETE;
                    } else if (op.getOperationType() == OperationType.DELETE) {
                        return !localNode.isDeleted();
                    } else {
                        Resource newResource = ChangeOperation.getResourceFromChange(op);
                        assert newResource != null;
                        Optional<Resource> modified = localNode.getResource();
                        assert modified.isPresent();
                        return !modified.get().getResourceSignature().equals(newResource.getResourceSignature());
                    }
                })
                .orElse(false);
    }

    /**
     * Apply a list of remote changes to this project. This could include local changes (as in a checkout),
     * or remote modifications including possible conflicts. If an item in the diff is associated with this project
     * then it will be treated as a local change and conflicts will be resolved. If not, then it is a remote change
     * signifying a change in a parent project.
     *
     * @param change a change to a particular resource in either this project or a parent project.
     */
    public void applyChange(ProjectChange change) {
        // Each diff's operations are copied and sorted by CHANGE_SORT before they are applied. A
        // diff is treated as local only when its collection name equals this project's name
        // exactly. Folder repair and the effective-state refresh run once, after every diff has
        // been applied.
        for (ResourceCollectionDiff diff : change.getProjectDiffs()) {
            List<ChangeOperation> changes = new ArrayList<>(diff.getChangeOperations());
            changes.sort(ChangeOperation.CHANGE_SORT);

            if (diff.getResourceCollectionName().equals(this.getName())) {
                applyLocalChanges(changes, change::getChoice);
            } else {
                applyInheritedChanges(diff.getResourceCollectionName(), changes);
            }
        }

        this.validateFolderStructure();
        this.updateEffectiveState();
    }

    /**
     * The resolver is asked for a choice on every operation, including manifest ones. Existing
     * nodes apply the operation with that choice. For a missing node, delete and modify only log a
     * warning. A create builds a node whose local resource comes from the operation and attaches
     * it through addNewNode.
     */
    private void applyLocalChanges(List<ChangeOperation> changes, Function<ChangeOperation, ConflictChoice> resolver) {
        for (ChangeOperation op : changes) {
            ConflictChoice choice = resolver.apply(op);
            OperationType type = op.getOperationType();
            if (type == OperationType.MANIFEST) {
                setManifest(getName(), ((ManifestChangeOperation) op).getManifest());
            } else {
                ResourceId id = ChangeOperation.getResourceIdFromChange(op);
                assert id != null;
                Optional<ResourceTreeNode> existingNode = findNode(id.getResourcePath());
                if (existingNode.isPresent()) {
                    existingNode.get().applyChange(op, choice);
                } else if (type == OperationType.DELETE) {
                    log.warnf("Unable to apply DELETE for resource '%s'; node not found", id);
                } else if (type == OperationType.MODIFY) {
                    log.warnf("Unable to apply MODIFY for resource '%s'; node not found", id);
                } else if (type == OperationType.CREATE) {
                    ResourceTreeNode newNode = new ResourceTreeNode(this, id.getResourcePath(), ChangeOperation.getResourceFromChange(op));
                    addNewNode(id.getResourcePath(), newNode);
                }
            }
        }
    }

    /**
     * Case-insensitive lookup of the new path's name among the parent's children.
     */
    private static Optional<ResourceTreeNode> findCollidingSibling(ResourcePath newResourcePath, ResourceTreeNode parent) {
        return parent.findIgnoreCase(newResourcePath);
    }

    /**
     * Applies another project's changes as inherited data, with no conflict choices. Delete and
     * modify expect an existing node; with assertions disabled, a missing node is skipped. A
     * create either builds a node with no local version and a single inherited resource, or adds
     * the resource to the existing node's inherited versions.
     */
    private void applyInheritedChanges(String projectName, List<ChangeOperation> changes) {
        for (ChangeOperation op : changes) {
            OperationType type = op.getOperationType();

            if (type == OperationType.MANIFEST) {
                setManifest(projectName, ((ManifestChangeOperation) op).getManifest());
                continue;
            }

            ResourceId id = ChangeOperation.getResourceIdFromChange(op);
            assert id != null;
            Optional<ResourceTreeNode> existingNode = findNode(id.getResourcePath());

            if (type == OperationType.DELETE) {
                assert (existingNode.isPresent());
                existingNode.ifPresent((node) -> node.applyInheritedDelete(projectName));
            } else if (type == OperationType.MODIFY) {
                assert (existingNode.isPresent());

                Resource resource = ChangeOperation.getResourceFromChange(op);
                assert resource != null;

                existingNode.ifPresent((node) -> node.applyInheritedModify(resource));
            } else if (type == OperationType.CREATE) {
                Resource resource = ChangeOperation.getResourceFromChange(op);
                assert resource != null;
                if (existingNode.isEmpty()) {
                    ResourceTreeNode newNode = new ResourceTreeNode(this, id.getResourcePath(), null,
                            Collections.singletonList(resource), Collections.emptyList());

                    addNewNode(id.getResourcePath(), newNode);
                } else {
                    existingNode.get().applyInheritedCreate(resource);
                }
            }
        }

    }

    /**
     * Iterate through the tree to ensure all folder structure exists for inherited resources that are still
     * in the tree due to a local child still existing.
     */
    private void validateFolderStructure() {
        // For every local non-folder node, walks up its ancestors, stopping below the resource
        // type folder or module folder. Each overridable ancestor that is not local gets a local
        // folder override. A local ancestor that is not a folder is collected for recovery.
        // Recovery is deferred until the visit ends, because recoverFolder adds and removes nodes.
        Set<ResourceTreeNode> convertedFolders = new HashSet<>();
        this.visit((resourceNode) -> {
            if (resourceNode.isLocal() && !resourceNode.isFolder()) {
                ResourcePath folderPath = resourceNode.getPath().getParent();

                // Nodes that sit directly in a module folder, or that are resource type folders
                // themselves, need no folder chain.
                if (resourceNode.getPath().isResourceTypeFolder() || folderPath.isModuleFolder()) {
                    return;
                }

                while (!folderPath.isResourceTypeFolder() && !folderPath.isModuleFolder()) {
                    ResourcePath finalPath = folderPath;
                    findNode(folderPath)
                            .filter(ResourceTreeNode::isOverridable)
                            .ifPresent((folderNode) -> {
                                if (!folderNode.isLocal()) {
                                    folderNode.update(makeFolder(finalPath));
                                } else if (!folderNode.isFolder()) {
                                    convertedFolders.add(folderNode);
                                }
                            });
                    folderPath = folderPath.getParent();
                }
            }
        });

        convertedFolders.forEach(this::recoverFolder);
    }

    /**
     * Move local resources under a node to a new "recovered" folder in the parent folder.
     *
     * @param node the converted folder that should be locally removed.
     */
    private void recoverFolder(ResourceTreeNode node) {
        // Picks a free sibling name: for a node named Foo it tries "Foo (recovered)", then "Foo
        // (recovered0)", "Foo (recovered1)" and so on until no node exists at the candidate path.
        ResourcePath folderPath = node.getPath().getParent();

        ResourcePath recovered = folderPath.getChild(node.getName() + " (recovered)");
        int start = 0;
        while (findNode(recovered).isPresent()) {
            recovered = folderPath.getChild(String.format("%s (recovered%d)", node.getName(), start++));
        }

        // Only local children are moved into the new folder; removeChildren then runs on the
        // original node. If no folder can be inserted, only a warning is logged.
        insertFolders(recovered).ifPresentOrElse((f) -> {
            node.getChildren().stream()
                    .filter(ResourceTreeNode::isLocal)
                    .forEach((c) -> f.addChild(c.move(f.getPath())));
            node.removeChildren();
        }, () -> this.log.warnf("Unable to recover folder from resource: %s", node.getPath()));
    }

    /**
     * A module-folder path replaces any existing root for that module id. Any other node is
     * attached only if its parent node already exists; otherwise it is not added to the tree.
     */
    private void addNewNode(ResourcePath path, ResourceTreeNode newNode) {
        if (path.isModuleFolder()) {
            this.moduleNodes.put(path.getModuleId(), newNode);
        } else {
            ResourcePath parentPath = path.getParent();
            Optional<ResourceTreeNode> parentNode = this.findNode(parentPath);
            parentNode.ifPresent((p) -> p.addChild(newNode));
        }
    }

    /**
     * Replaces the first entry whose name matches exactly, keeping its position so getName and the
     * inheritance ranking stay the same. An unknown project name only logs a warning.
     */
    private void setManifest(String projectName, ResourceCollectionManifest manifest) {
        int foundIndex = -1;
        for (int i = 0; i < projects.size(); i++) {
            if (Objects.equals(projectName, projects.get(i).name())) {
                foundIndex = i;
                break;
            }
        }

        if (foundIndex >= 0) {
            projects.set(foundIndex, new NamedManifest(projectName, manifest));
        } else {
            log.warnf("ManifestChangeOperation indicates missing project %s", projectName);
        }
    }

    /**
     * Marks nodes whose paths appear in pushed resource operations; manifest operations are
     * ignored. The effective state, including inheritance events, is refreshed before
     * onAfterProjectPush, so listeners observe the post-push tree.
     */
    public void notifyPushComplete(List<ChangeOperation> changesPushed) {
        Set<ResourcePath> resourcesPushed = changesPushed.stream()
                .filter((change) -> change instanceof ResourceChangeOperation)
                .map((change) -> (ResourceChangeOperation) change)
                .map((change) -> change.getResourceId().getResourcePath())
                .collect(Collectors.toSet());

        visit((node) -> {
            if (resourcesPushed.contains(node.getPath())) {
                node.notifyPushComplete();
            }
        });

        updateEffectiveState();

        getListeners()
                .stream()
                .filter((l) -> l instanceof DesignerProjectResourceListener)
                .forEach((l) -> ((DesignerProjectResourceListener) l).onAfterProjectPush());
    }

    /**
     * Clears every entry of the list returned by getListeners, not only
     * DesignerProjectResourceListener instances.
     */
    public void removeAllProjectResourceListeners() {
        getListeners().clear();
    }

    /**
     * A simple comparator to order Resources based on the name of its collection alone. It assumes that other criteria
     * such as Resource path have already been used to filter out non-matching Resources.
     */
    private static class InheritanceComparator implements Comparator<Resource> {
        /**
         * Lowercased project names in inheritance order, so comparisons ignore case.
         */
        private final List<String> inheritanceOrder;

        InheritanceComparator(List<NamedManifest> projects) {
            this.inheritanceOrder = projects.stream()
                    .map(NamedManifest::name)
                    .map(String::toLowerCase)
                    .collect(Collectors.toList());

        }
        /**
         * Ranks by position in the inheritance order. Example: order [child, base] puts a resource
         * from "BASE" (index 1) after one from "child" (index 0). A name not in the list gets -1
         * and sorts before every known project. Equal ranks return 0, and List.sort is stable, so
         * ties keep their existing order.
         */
        @Override
        public int compare(Resource o1, Resource o2) {
            String p1 = o1.getCollectionName().toLowerCase();
            String p2 = o2.getCollectionName().toLowerCase();

            int position1 = inheritanceOrder.indexOf(p1);
            int position2 = inheritanceOrder.indexOf(p2);

            return Integer.compare(position1, position2);
        }
    }
}
