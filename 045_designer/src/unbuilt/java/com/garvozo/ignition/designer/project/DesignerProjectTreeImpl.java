package com.garvozo.ignition.designer.project;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.project.AbstractProject;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.NamedManifest;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectDiff;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectSnapshot;
import com.garvozo.ignition.common.project.resource.NameCollisionException;
import com.garvozo.ignition.common.project.resource.NameInUseException;
import com.garvozo.ignition.common.project.resource.NameInvalidException;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourceNamingException;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceSignature;
import com.garvozo.ignition.common.util.LoggerEx;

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

import javax.annotation.Nonnull;

/**
 * Container for a Project's resources organized in a tree structure for easier browsing, modifying, and change
 * management. This class is the heavy-lifting behind a project hierarchy, which is stored and tracked in a hash of
 * module-id to top-level module nodes. The path to any resource can be computed by starting at the appropriate module
 * node and traversing the relative path to the desired resource.
 *
 * <p> Because a project hierarchy can contain deletions, and type changes (folder vs resource), each node can have two
 * potential resource instances defined. The 'override' resource defines a resource that overrides a parent's. The
 * 'inherited' resources are stored in a list, which is sorted according to the hierarchy of the project. The node can
 * then be queried for its various states, such as 'represents folder', 'deletion', etc.
 *
 * <p> Every change made to this tree by calls to {@link #createResource} or {@link #modifyResource} is maintained by
 * the individual node and is made accessible by a call to {@link #getChanges}.
 */
public class DesignerProjectTreeImpl extends AbstractProject implements DesignableProject {

    private final LoggerEx log = LoggerEx.newBuilder().build("DesignerProjectTree");

    private final CopyOnWriteArrayList<NamedManifest> projects;
    private final Map<String, ResourceTreeNode> moduleNodes;
    final Comparator<ProjectResource> inheritanceComparator;

    /*
     * Last known inheritance state of each effective resource path, used to detect inheritance changes.
     */
    final Map<ResourcePath, Boolean> inheritanceMap = new HashMap<>();

    public DesignerProjectTreeImpl(Project project) {
        // Index 0 of the inheritance structure is this project, followed by its ancestors.
        // getName(), getManifest() and the local-override check in createNode all depend on that
        // order, so the list must never be empty or reordered.
        projects = new CopyOnWriteArrayList<>(project.getProjectInheritanceStructure());
        // The comparator keeps its own lowercased copy of the names taken at construction.
        // Replacing a manifest later through setManifest keeps the name, so the ordering stays
        // valid.
        inheritanceComparator = new InheritanceComparator(projects);
        List<ProjectResource> resources = new ArrayList<>(project.getAllResources().values());

        // Several projects in the hierarchy can define the same path, so one path maps to many
        // resources. createNode then splits them into a local resource and inherited resources.
        Multimap<ResourcePath, ProjectResource> resourcesByPath = ArrayListMultimap.create();
        for (ProjectResource resource : resources) {
            resourcesByPath.put(resource.getResourcePath(), resource);
        }

        // build a node tree for each module root
        moduleNodes = resourcesByPath
            .keySet()
            .stream()
            .filter(ResourcePath::isModuleFolder)
            .map(root -> createNode(root, resourcesByPath))
            .collect(Collectors.toMap(node -> node.getPath().getModuleId(), Function.identity()));

        // This seeds the last-known inheritance state before any change happens. Because of it,
        // the first updateEffectiveState reports only real flips, not every path as newly
        // inherited.
        getEffectiveResources().keySet().forEach(path -> inheritanceMap.put(path, isInherited(path)));
    }

    @Override
    protected ProjectDiff.EffectiveDiff updateEffectiveState() {
        // The base effective state must be recomputed first, because the inheritance check below
        // reads getEffectiveResources().
        ProjectDiff.EffectiveDiff diff = super.updateEffectiveState();

        // perform resource inheritance calculation
        Set<ResourcePath> paths = getEffectiveResources().keySet();
        // collapse map to changeable resources, avoids modifying map we're iterating over
        inheritanceMap.keySet().retainAll(paths);
        List<InheritanceChangeOperation> changes = new ArrayList<>();
        paths.forEach(path -> {
            boolean newValue = isInherited(path);
            Boolean oldValue = inheritanceMap.put(path, newValue);
            // A null old value means the path has just become effective. New paths are recorded
            // but never reported as an inheritance change; only a true/false flip is reported.
            if (oldValue != null && !oldValue.equals(newValue)) {
                changes.add(new InheritanceChangeOperation(new ProjectResourceId(getName(), path), newValue));
            }
        });
        if (!changes.isEmpty()) {
            // Every listener receives the same immutable snapshot, so no listener can alter what
            // the others see.
            List<InheritanceChangeOperation> immutableChanges = ImmutableList.copyOf(changes);
            // notify listeners; only designer listeners receive inheritance changes
            getListeners()
                .stream()
                .filter(listener -> listener instanceof DesignerProjectResourceListener)
                .map(listener -> (DesignerProjectResourceListener) listener)
                .forEach(listener -> listener.resourcesInheritanceChanged(immutableChanges));
        }
        return diff;
    }

    private ResourceTreeNode createNode(ResourcePath path, Multimap<ResourcePath, ProjectResource> allResources) {
        // The multimap returns every project's resource for this path. The assert holds because
        // only keys of the multimap are ever passed in.
        LinkedList<ProjectResource> resources = new LinkedList<>(allResources.get(path));
        assert !resources.isEmpty();
        // This sorts by hierarchy position, most-derived project first. A resource from a project
        // not in the hierarchy gets position -1 and sorts ahead of all the others.
        resources.sort(inheritanceComparator);
        ProjectResource local = null;
        // get this actual project's local override if present
        if (resources.get(0).getProjectName().equalsIgnoreCase(getName())) {
            local = resources.removeFirst();
        }

        // create children from all paths whose parent is this path
        List<ResourceTreeNode> children = allResources
            .keySet()
            .stream()
            .filter(path::isParentOf)
            .map(p -> createNode(p, allResources))
            .collect(Collectors.toList());

        // The list that remains holds only inherited resources, still in hierarchy order.
        return new ResourceTreeNode(this, path, local, resources, children);
    }

    @Override
    public Optional<ProjectResource> getResource(ResourcePath path) {
        // This is empty both when no node exists and when the node has no resource, for example
        // after a local delete.
        return findNode(path).flatMap(ResourceTreeNode::getResource);
    }

    @Override
    public Optional<List<ProjectResource>> browse(@Nonnull final ResourcePath path) {
        // Browsing a path that is missing or is not a folder gives an empty Optional. A folder
        // with no visible children gives an empty list.
        return findNode(path)
            .filter(ResourceTreeNode::isFolder)
            .map(node -> node.getChildren()
                .stream()
                .map(ResourceTreeNode::getResource) // get children matching
                .flatMap(Optional::stream) // filter out empty
                .collect(Collectors.toList()));
    }

    @Override
    public void modifyResource(ProjectResource resource) throws ResourceNotFoundException {
        ResourcePath path = resource.getResourcePath();
        log.debugf("modifyResource(path='%s')", path);
        // Only locally defined nodes can be modified. A purely inherited path must first be
        // overridden through createResource.
        Optional<ResourceTreeNode> node = findNode(path).filter(ResourceTreeNode::isLocal);
        if (node.isPresent()) {
            if (node.get().update(resource)) {
                // This calls the base recompute only, so modifying a resource fires no
                // inheritance-change notification. It is skipped entirely when update reports no
                // change.
                super.updateEffectiveState();
            }
        } else {
            throw new ResourceNotFoundException();
        }
    }

    @Override
    public void createResource(ProjectResource resource) throws ResourceNamingException {
        ResourcePath path = resource.getResourcePath();
        log.debugf("createResource(path='%s')", path);

        // ensure no pending addition at this location
        Optional<ResourceTreeNode> parent = findNode(path.getParent()).filter(ResourceTreeNode::isLocal);
        // Siblings are matched case-insensitively, so "Foo" is rejected when "foo" already exists
        // beside it.
        if (parent.flatMap(p -> findCollidingSibling(path, p)).isPresent()) {
            throw new NameCollisionException(resource.getResourceName());
        }
        // ensure this location doesn't already exist locally
        Optional<ResourceTreeNode> node = findNode(path).filter(ResourceTreeNode::isLocal);
        // An inherited node at the same path is allowed. Creating there makes a local override of
        // it.
        if (node.isPresent()) {
            throw new NameInUseException(path.getName());
        }

        createResourceInternal(resource);
        // recompute effective
        updateEffectiveState();
    }

    private void createResourceInternal(ProjectResource resource) {
        ResourcePath path = resource.getResourcePath();

        // determine if we can update an existing node, or need to create a new node
        Optional<ResourceTreeNode> node = findNode(path);
        // An existing node, even an inherited or deleted one, is reused so its inherited list
        // survives. Any folders above it are then fixed up by validateFolderStructure.
        if (node.isPresent()) {
            node.get().update(resource);
            validateFolderStructure();
        } else {
            // This materialises every missing or inherited ancestor as a local folder before the
            // new node is attached.
            insertFolders(path.getParent()).ifPresent(parentNode -> {
                ResourceTreeNode newNode = new ResourceTreeNode(this, path, null);
                newNode.update(resource);
                parentNode.addChild(newNode);
            });
        }
    }

    private Optional<ResourceTreeNode> insertFolders(ResourcePath path) {
        Optional<ResourceTreeNode> existingNode = findNode(path);
        // scenario 1: node already exists at this path
        if (existingNode.isPresent()) {
            ResourceTreeNode node = existingNode.get();
            // An inherited or deleted node is turned into a local folder override at this path.
            // Its inherited entries are kept beneath the override.
            if (node.isInherited() || node.isDeleted()) {
                // <--- scenario 2: node is either inherited or marked-for-delete, so we override w/ local folder resource --->
                node.update(makeFolder(path));
                assert node.isOverridden();
                return existingNode;
            } else if (!node.isFolder()) {
                throw new IllegalArgumentException(String.format(
                    "Unable to create folder path, found non-folder in the way at '%s'", path));
            } else {
                // <--- scenario 3, folder already exists, return it --->
                return existingNode;
            }
        }

        // scenario 4, module root does not exist, create a local folder, add to module root map
        if (path.isModuleFolder()) {
            ProjectResource folder = makeFolder(path);
            ResourceTreeNode node = new ResourceTreeNode(this, path, null);
            node.update(folder);
            log.tracef("insertFolders() creating %s", path);
            // set in module node map
            moduleNodes.put(path.getModuleId(), node);
            return Optional.of(node);
        }

        // scenario 5, missing parent folder; initialize it, so we can add to it
        return insertFolders(path.getParent()).map(parentFolderNode -> {
            ProjectResource folder = makeFolder(path);
            ResourceTreeNode node = new ResourceTreeNode(this, path, null);
            node.update(folder);
            parentFolderNode.addChild(node);
            return node;
        });
    }

    private ProjectResource makeFolder(ResourcePath path) {
        // Folders are always stamped with this project's name, which makes them local overrides.
        return ProjectResource.newBuilder().setResourcePath(path).setProjectName(getName()).setFolder(true).build();
    }

    @Override
    public void deleteResource(ResourcePath path) throws ResourceNotFoundException {
        log.debugf("deleteResource('%s')", path);
        // Only local nodes can be deleted. Deleting a purely inherited resource throws.
        Optional<ResourceTreeNode> maybeNode = findNode(path).filter(ResourceTreeNode::isLocal);
        if (maybeNode.isPresent()) {
            maybeNode.get().delete();
            updateEffectiveState();
        } else {
            throw new ResourceNotFoundException();
        }
    }

    @Override
    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    public void renameResource(
        ResourcePath sourcePath,
        String newName
    ) throws ResourceNamingException {
        log.debugf("renameResource(sourcePath='%s', newName='%s')", sourcePath, newName);

        // A null or blank name is rejected before any tree lookup happens.
        if (newName == null || newName.isBlank()) {
            throw new NameInvalidException("Cannot rename to an empty string");
        }

        if (sourcePath.getPath().isRoot()) {
            throw new IllegalArgumentException("Cannot rename root resources.");
        }

        ResourcePath parentPath = sourcePath.getParent();
        // The target keeps the same parent, so a rename never moves a resource to another folder.
        ResourcePath targetPath = parentPath.getChild(newName);

        Optional<ResourceTreeNode> sourceNode = findNode(sourcePath);
        Optional<ResourceTreeNode> parentNode = findNode(sourcePath.getParent());
        Optional<ResourceTreeNode> targetNode = findNode(targetPath);

        // An inherited node at the target does not block the rename; the renamed resource
        // overrides it.
        if (targetNode.filter(ResourceTreeNode::isLocal).isPresent()) {
            throw new NameInUseException(newName);
        }

        Optional<ResourceTreeNode> sibling = parentNode.flatMap(parent -> findCollidingSibling(targetPath, parent));
        // A case-insensitive match that is the source itself is allowed. This lets "foo" be
        // renamed to "Foo".
        if (sibling.isPresent() && !sibling.equals(sourceNode)) {
            throw new NameCollisionException(newName);
        }

        // The name checks run first, so a bad name fails with an exception even when the source
        // does not exist. A missing source only logs and returns.
        if (sourceNode.isEmpty() || !sourceNode.get().isLocal() || parentNode.isEmpty()) {
            log.warnf("Cannot rename resource '%s', no such resource found.", sourcePath);
            return;
        }

        ResourceTreeNode source = sourceNode.get();

        List<ProjectResource> renamed = new ArrayList<>();

        // copy/move the source resource to a new Resource with the new path
        renamed.add(source.getLocalResourceUnsafe().copy(b -> b.setResourcePath(targetPath)));

        // copy/move all children of the source resource to the new location
        // only copy the children if they are local overrides
        source.getChildren().forEach(child -> copyLocalResourcesAndRename(child, targetPath, renamed));

        // Parents are added to the list before their children, so each child's folder exists by
        // the time it is created.
        renamed.forEach(this::createResourceInternal);

        // The source is deleted only after the copies exist. If it also has inherited content,
        // that content remains visible at the old path.
        source.delete();

        updateEffectiveState();
    }

    private static void copyLocalResourcesAndRename(
        ResourceTreeNode node,
        ResourcePath parentPath,
        List<ProjectResource> gather
    ) {
        // A non-local child is skipped together with its whole subtree, even if that subtree holds
        // local descendants.
        if (node.isLocal()) {
            ProjectResource r = node.getLocalResourceUnsafe();
            // Only the last path component is kept and is re-parented under the new path. For
            // example, a/b/c renamed to a/x becomes a/x/c.
            ResourcePath newPath = parentPath.getChild(r.getResourcePath().getPath().getLastPathComponent());

            gather.add(r.copy(b -> b.setResourcePath(newPath)));

            node.getChildren().forEach(child -> copyLocalResourcesAndRename(child, newPath, gather));
        }
    }

    @Override
    public boolean discardChanges(ResourcePath path) {
        log.debugf("discardChanges(path='%s')", path);
        // A missing node counts as "no change", so no recompute happens.
        boolean changed = findNode(path).map(ResourceTreeNode::discardChanges).orElse(false);
        if (changed) {
            updateEffectiveState();
        }
        return changed;
    }

    @Override
    public boolean isLocal(ResourcePath path) {
        return findNode(path).map(ResourceTreeNode::isLocal).orElse(false);
    }

    @Override
    public boolean isChanged(ResourcePath path) {
        return findNode(path).map(ResourceTreeNode::isChanged).orElse(false);
    }

    @Override
    public boolean isInherited(ResourcePath path) {
        return findNode(path).map(ResourceTreeNode::isInherited).orElse(false);
    }

    @Override
    public boolean isOverridable(ResourcePath path) {
        return findNode(path).map(ResourceTreeNode::isOverridable).orElse(false);
    }

    @Override
    public boolean isOverridden(ResourcePath path) {
        return findNode(path).map(ResourceTreeNode::isOverridden).orElse(false);
    }

    @Override
    public boolean isConflict(ResourcePath path) {
        // This is a case-insensitive lookup among the parent's children, so an exact-case match
        // also counts as a conflict.
        return findNode(path.getParent())
            .flatMap(parent -> findCollidingSibling(path, parent))
            .isPresent();
    }

    @Override
    public String getDefiningProject(final ResourcePath path) {
        List<NamedManifest> manifests = getProjectInheritanceStructure();
        // getAllResources builds a new map on every call, so removing from its key set below does
        // not touch the tree.
        Set<ProjectResourceId> ids = getAllResources().keySet();

        ids.removeIf((id) -> !id.getResourcePath().equals(path));

        // The hierarchy order decides the result. This project comes first, then ancestors from
        // nearest to farthest, and the first project defining the path wins.
        for (NamedManifest manifest : manifests) {
            String projectName = manifest.getName();
            for (ProjectResourceId id : ids) {
                if (id.getProjectName().equals(projectName)) {
                    return projectName;
                }
            }
        }

        // If no project defines the path, this project's name is returned.
        return getName();
    }

    private Optional<ResourceTreeNode> findNode(ResourcePath path) {
        // A module with no root node gives an empty result rather than an error.
        return Optional
            .ofNullable(moduleNodes.get(path.getModuleId()))
            .flatMap(moduleRoot -> moduleRoot.find(path));
    }

    /**
     * Visits all nodes contained in all {@link #moduleNodes}, including those that are inherited.
     */
    private void visit(Consumer<ResourceTreeNode> visitor) {
        // Each module root walks its own subtree. Visitors must not change the tree structure
        // during the walk; see validateFolderStructure.
        moduleNodes.values().forEach(n -> n.visit(visitor));
    }

    // AbstractProject methods

    @Override
    public String getName() {
        return projects.get(0).getName();
    }

    @Override
    public ProjectManifest getManifest() {
        return projects.get(0).getManifest();
    }

    @Override
    public List<NamedManifest> getProjectInheritanceStructure() {
        // This is a read-only view over the live list. Later setManifest replacements show through
        // it.
        return Collections.unmodifiableList(projects);
    }

    @Override
    public Map<ProjectResourceId, ProjectResource> getAllResources() {
        Map<ProjectResourceId, ProjectResource> allResources = new HashMap<>();
        // Keys are per-project ids, so the same path defined by several projects gives several
        // entries.
        visit(node -> node.gatherAllResources(allResources));
        return allResources;
    }

    public List<ProjectSnapshot> getProjectSnapshots() {
        return projects.stream().map(this::createSnapshot).collect(Collectors.toList());
    }

    private ProjectSnapshot createSnapshot(NamedManifest project) {
        // Each snapshot lists only the signatures of resources that belong to the given project.
        Set<ResourceSignature> signatures = new HashSet<>();
        visit(node -> node
            .getProjectSpecificResource(project.getName())
            .ifPresent(resource -> signatures.add(resource.getResourceSignature()))
        );

        return new ProjectSnapshot(project.getName(), project.getManifest(), signatures);
    }

    @Override
    public List<ChangeOperation> getChanges() {
        List<ChangeOperation> changes = new ArrayList<>();
        visit(node -> node.getChange()
            .ifPresent(changes::add)
        );
        return changes;
    }

    @Override
    public Collection<ChangeOperation> getConflicts(Collection<ChangeOperation> changes) {
        return changes.stream()
            .filter(this::isConflict)
            .collect(Collectors.toSet());
    }

    /**
     * @param op the resource change that should be checked for conflicts.
     * @return true if {@code op} is a resource-related change that conflicts with the local project resource.
     */
    private boolean isConflict(ChangeOperation op) {
        // Manifest and other non-resource operations never conflict.
        if (!(op instanceof ChangeOperation.ResourceChangeOperation)) {
            return false;
        }
        ProjectResourceId resourceId = ChangeOperation.getResourceIdFromChange(op);
        assert resourceId != null;
        ResourcePath path = resourceId.getResourcePath();
        // Only nodes with local uncommitted changes can conflict. Incoming changes to untouched
        // nodes are never conflicts.
        return findNode(path)
            .filter(ResourceTreeNode::isChanged)
            .map(localNode -> {
                // is some kind of update...
                if (localNode.isDeleted()) {
                    // local is deleted, so anything other than a delete is a conflict
                    return op.getOperationType() != ChangeOperation.OperationType.DELETE;
                }
                // At this point the local node is not deleted, so any incoming DELETE is a
                // conflict.
                if (op.getOperationType() == ChangeOperation.OperationType.DELETE) {
                    // delete of a locally changed, non-deleted resource is a conflict
                    return !localNode.isDeleted();
                }
                // not a deletion, conflicts unless match
                ProjectResource newResource = ChangeOperation.getResourceFromChange(op);
                assert newResource != null;
                Optional<ProjectResource> modified = localNode.getResource();
                assert modified.isPresent(); // should not have reached this state with an empty node
                // An incoming change that carries exactly the local content, with an equal
                // signature, is not a conflict.
                return !modified
                    .get()
                    .getResourceSignature()
                    .equals(newResource.getResourceSignature());
            })
            .orElse(false);
    }

    /**
     * Applies all diffs/ops of the provided change. Changes to this project are applied as local changes, using the
     * change's conflict choices; changes to other projects in the hierarchy are applied as inherited changes.
     */
    public void applyChange(ProjectChange change) throws NameCollisionException {
        for (ProjectDiff diff : change.getProjectDiffs()) {
            // must copy change operations for sorting since getChangeOperations() may return an immutable list.
            List<ChangeOperation> changes = new ArrayList<>(diff.getChangeOperations());
            // The sort fixes the apply order within one diff; the sorting rule itself lives in
            // CHANGE_SORT.
            changes.sort(ChangeOperation.CHANGE_SORT);
            // Diffs are told apart by exact, case-sensitive project name. Only this project's diff
            // uses the conflict choices.
            if (diff.getProjectName().equals(getName())) {
                applyLocalChanges(changes, change::getChoice);
            } else {
                applyInheritedChanges(diff.getProjectName(), changes);
            }
        }
        // Folder fixing runs once, after all diffs, so the intermediate states seen between diffs
        // are not corrected.
        validateFolderStructure();
        // changes have been performed, update effective
        updateEffectiveState();
    }

    private void applyLocalChanges(
        List<ChangeOperation> changes,
        Function<ChangeOperation, ProjectChange.ConflictChoice> resolver
    ) {
        for (ChangeOperation op : changes) {
            // The choice is looked up for every operation, including manifest operations, which do
            // not use it.
            ProjectChange.ConflictChoice choice = resolver.apply(op);
            ChangeOperation.OperationType type = op.getOperationType();
            // Manifest operations replace the stored manifest and touch no node.
            if (type == ChangeOperation.OperationType.MANIFEST) {
                setManifest(getName(), ((ChangeOperation.ManifestChangeOperation) op).getManifest());
                continue;
            }
            ProjectResourceId id = ChangeOperation.getResourceIdFromChange(op);
            assert id != null;
            Optional<ResourceTreeNode> existingNode = findNode(id.getResourcePath());
            if (existingNode.isPresent()) {
                // applying change to an existing node
                existingNode.get().applyChange(op, choice);
            } else {
                // node is not present
                if (type == ChangeOperation.OperationType.DELETE) {
                    log.warnf("Unable to apply DELETE for resource '%s'; node not found", id);
                }
                if (type == ChangeOperation.OperationType.MODIFY) {
                    log.warnf("Unable to apply MODIFY for resource '%s'; node not found", id);
                }
                if (type == ChangeOperation.OperationType.CREATE) {
                    // create the new node
                    ResourceTreeNode newNode = new ResourceTreeNode(
                        this,
                        id.getResourcePath(),
                        ChangeOperation.getResourceFromChange(op)
                    );

                    // If the parent node does not exist, addNewNode drops the new node without
                    // notice.
                    addNewNode(id.getResourcePath(), newNode);
                }
            }
        }
    }

    private static Optional<ResourceTreeNode> findCollidingSibling(
        ResourcePath newResourcePath,
        ResourceTreeNode parent
    ) {
        // The lookup ignores case, so "A" and "a" count as the same sibling.
        return parent.findIgnoreCase(newResourcePath);
    }

    /**
     * Applies changes made to the resources of an inherited project.
     */
    private void applyInheritedChanges(String projectName, List<ChangeOperation> changes) {
        for (ChangeOperation op : changes) {
            ChangeOperation.OperationType type = op.getOperationType();
            if (type == ChangeOperation.OperationType.MANIFEST) {
                setManifest(projectName, ((ChangeOperation.ManifestChangeOperation) op).getManifest());
                continue;
            }

            ProjectResourceId id = ChangeOperation.getResourceIdFromChange(op);
            assert id != null;
            Optional<ResourceTreeNode> existingNode = findNode(id.getResourcePath());
            // With assertions disabled, an inherited DELETE or MODIFY on a missing node is skipped
            // without notice.
            if (type == ChangeOperation.OperationType.DELETE) {
                assert existingNode.isPresent();
                existingNode.ifPresent(node -> node.applyInheritedDelete(projectName));
                continue;
            }
            if (type == ChangeOperation.OperationType.MODIFY) {
                assert existingNode.isPresent();
                ProjectResource resource = ChangeOperation.getResourceFromChange(op);
                assert resource != null;
                existingNode.ifPresent(node -> node.applyInheritedModify(resource));
                continue;
            }
            // only remaining op type
            if (type == ChangeOperation.OperationType.CREATE) {
                ProjectResource resource = ChangeOperation.getResourceFromChange(op);
                assert resource != null;
                // A brand-new node holds only the inherited resource, with no local override and
                // no children.
                if (existingNode.isEmpty()) {
                    // create a new node
                    ResourceTreeNode newNode = new ResourceTreeNode(
                        this,
                        id.getResourcePath(),
                        null,
                        Collections.singletonList(resource),
                        Collections.emptyList()
                    );

                    addNewNode(id.getResourcePath(), newNode);
                } else {
                    // An existing node, local or not, receives the resource into its inherited
                    // set.
                    existingNode.get().applyInheritedCreate(resource);
                }
            }
        }
    }

    /**
     * Checks and enforces valid {@link ResourceTreeNode#isFolder()} status. Should be called any time a resource is
     * modified or added in order to maintain integrity of all existing and future paths.
     *
     * <p> For each local resource in the graph, walks up the directory structure, overriding inherited parents with a
     * local folder. Local non-folder resources found in the way are recovered into a new folder.
     */
    private void validateFolderStructure() {
        // collect folders that need to be converted to folder after-the-fact
        Set<ResourceTreeNode> convertedFolders = new HashSet<>();

        visit(resourceNode -> {
            // if this is a new resource, it might implicitly convert parents over
            if (resourceNode.isLocal() && !resourceNode.isFolder()) {
                ResourcePath folderPath = resourceNode.getPath().getParent();

                // nothing to do if we're at a folder root, or module root
                if (resourceNode.getPath().isResourceTypeFolder() || folderPath.isModuleFolder()) {
                    return;
                }
                // resource parent must be present and overridable, move up the directory hierarchy
                while (!folderPath.isResourceTypeFolder() && !folderPath.isModuleFolder()) {
                    ResourcePath finalPath = folderPath;
                    findNode(folderPath)
                        .filter(ResourceTreeNode::isOverridable)
                        .ifPresent(folderNode -> {
                            // An inherited ancestor becomes a local folder override in place.
                            if (!folderNode.isLocal()) {
                                folderNode.update(makeFolder(finalPath));
                            } else if (!folderNode.isFolder()) {
                                // Store 'parent' nodes that should be converted from non-folder state.
                                // They are recovered after the visit, so the tree isn't modified while iterating
                                convertedFolders.add(folderNode);
                            }
                        });
                    // up the hierarchy
                    folderPath = folderPath.getParent();
                }
            }
        });
        // recover folders that aren't folders anymore
        convertedFolders.forEach(this::recoverFolder);
    }

    private void recoverFolder(ResourceTreeNode node) {
        // intermediate path for recovered items
        ResourcePath folderPath = node.getPath().getParent();
        // The first attempt is "Name (recovered)". After that come "Name (recovered0)", "Name
        // (recovered1)" and so on, until a path is free.
        ResourcePath recovered = folderPath.getChild(node.getName() + " (recovered)");
        int start = 0;
        // paths that already exist should be uniquified
        while (findNode(recovered).isPresent()) {
            recovered = folderPath.getChild(String.format("%s (recovered%d)", node.getName(), start++));
        }

        // The recovery folder is a new sibling. The old node keeps its own resource but loses its
        // children.
        insertFolders(recovered).ifPresentOrElse(
            f -> {
                // migrate children and overrides into folder, then remove old content (intentionally ignoring inherited)
                node.getChildren()
                    .stream()
                    .filter(ResourceTreeNode::isLocal)
                    .forEach(c -> f.addChild(c.move(f.getPath())));
                node.removeChildren();
            },
            () -> log.warnf("Unable to recover folder from resource: %s", node.getPath())
        );
    }

    private void addNewNode(ResourcePath path, ResourceTreeNode newNode) {
        // A module-folder path replaces any existing root for that module.
        if (path.isModuleFolder()) {
            moduleNodes.put(path.getModuleId(), newNode);
        } else {
            ResourcePath parentPath = path.getParent();
            Optional<ResourceTreeNode> parentNode = findNode(parentPath);
            parentNode.ifPresent(p -> p.addChild(newNode));
        }
    }

    private void setManifest(String projectName, ProjectManifest manifest) {
        // find the requested project
        int foundIndex = -1;
        for (int i = 0; i < projects.size(); i++) {
            // The name comparison is exact here, unlike the case-insensitive matching elsewhere.
            if (Objects.equals(projectName, projects.get(i).getName())) {
                foundIndex = i;
                break;
            }
        }

        if (foundIndex >= 0) {
            // replace project at the index
            projects.set(foundIndex, new NamedManifest(projectName, manifest));
        } else {
            log.warnf("ManifestChangeOperation indicates missing project %s", projectName);
        }
    }

    /**
     * Should be called when a subset of changes have been sent to a server. Notifies the nodes corresponding to the
     * provided resources, and then computes the new effective resources.
     */
    public void notifyPushComplete(List<ChangeOperation> changesPushed) {
        // Only resource operations map to tree nodes. Manifest pushes are ignored here.
        Set<ResourcePath> resourcesPushed = changesPushed.stream()
            .filter(change -> change instanceof ChangeOperation.ResourceChangeOperation)
            .map(change -> (ChangeOperation.ResourceChangeOperation) change)
            .map(change -> change.getResourceId().getResourcePath())
            .collect(Collectors.toSet());

        visit(node -> {
            // Matching is by path alone, across projects. Every node at a pushed path is notified.
            if (resourcesPushed.contains(node.getPath())) {
                node.notifyPushComplete();
            }
        });
        // Nodes are updated before the recompute, and listeners are told only after it, so they
        // see the post-push state.
        updateEffectiveState();
        // notify designer listeners
        getListeners()
            .stream()
            .filter(l -> l instanceof DesignerProjectResourceListener)
            .forEach(l -> ((DesignerProjectResourceListener) l).onAfterProjectPush());
    }

    public void removeAllProjectResourceListeners() {
        // This empties the shared listener collection itself, not a copy.
        getListeners().clear();
    }

    /**
     * Compares resources by the position of their projects in the inheritance hierarchy this tree has been created
     * with. Project names are compared case-insensitively. A negative value means o1's project comes before o2's in
     * the hierarchy, a positive value means it comes after, and zero means the same position.
     */
    private static class InheritanceComparator implements Comparator<ProjectResource> {

        private final List<String> inheritanceOrder;

        InheritanceComparator(List<NamedManifest> projects) {
            inheritanceOrder = projects.stream()
                .map(NamedManifest::getName)
                .map(String::toLowerCase)
                .collect(Collectors.toList());
        }

        @Override
        public int compare(final ProjectResource o1, final ProjectResource o2) {
            String p1 = o1.getProjectName().toLowerCase();
            String p2 = o2.getProjectName().toLowerCase();
            // An unknown project gets -1 and sorts before every known project. Two unknown
            // projects compare as equal.
            int position1 = inheritanceOrder.indexOf(p1);
            int position2 = inheritanceOrder.indexOf(p2);
            return Integer.compare(position1, position2);
        }

    }
}
