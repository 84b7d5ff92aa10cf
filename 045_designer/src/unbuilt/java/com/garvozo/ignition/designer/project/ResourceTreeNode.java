/*
 * Models one path in the designer's merged project tree, layering the committed local resource, an
 * uncommitted edit, a deletion mark and the versions inherited from parent projects. Edits arrive
 * through update and delete. getChange turns pending state into a ChangeOperation for a push, and
 * notifyPushComplete then promotes that state to committed. Pulled changes arrive through
 * applyChange and the applyInherited methods. An inherited resource that is not overridable
 * outranks every local layer, so getResource, update and most predicates check it first. Children
 * stay sorted by name and must sit directly under this node's path.
 */
package com.garvozo.ignition.designer.project;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.EffectiveProjectResource;
import com.garvozo.ignition.common.project.resource.LastModification;
import com.garvozo.ignition.common.project.resource.NameCollisionException;
import com.garvozo.ignition.common.project.resource.NameInvalidException;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourceNamingException;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceSignature;
import com.garvozo.ignition.common.util.Comparators;
import com.garvozo.ignition.common.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;

class ResourceTreeNode {
    private final DesignerProjectTreeImpl localProject;
    private final ResourcePath path;
    private List<ResourceTreeNode> children;

    /**
     * Parent-project versions in inheritanceComparator order. The first entry shows when nothing
     * local is live, and the first non-overridable entry locks the node.
     */
    private final LinkedList<ProjectResource> inherited;
    /**
     * Last committed version in this project, or null; pulls and pushes replace it.
     */
    private ProjectResource local;
    /**
     * Uncommitted edit awaiting a push, or null; it outranks local while the node is not deleted.
     */
    private ProjectResource modified;
    /**
     * Pending deletion mark; local is kept so the delete can be pushed or undone.
     */
    private boolean deleted;

    ResourceTreeNode(final DesignerProjectTreeImpl localProject, final ResourcePath path, final ProjectResource local) {
        this(localProject, path, local, Collections.emptyList(), Collections.emptyList());
    }

    ResourceTreeNode(
        final DesignerProjectTreeImpl localProject,
        final ResourcePath path,
        final ProjectResource local,
        final List<ProjectResource> inherited,
        final List<ResourceTreeNode> children) {
        this.localProject = localProject;
        this.path = path;
        this.local = local;
        // Copied into a LinkedList so getFirst and in-place edits through a list iterator work
        // without changing the caller's list.
        this.inherited = new LinkedList<>(inherited);
        this.children = new ArrayList<>();
        if (children != null) {
            // Goes through addChild so each child gets the same name and parent checks and the
            // list stays sorted.
            children.forEach(this::addChild);
        }
        modified = null;
        deleted = false;
    }

    Optional<ProjectResource> getResource() {
        // Precedence runs as follows: a non-overridable inherited version, then the edit, then the
        // committed version, then the first inherited version. A deleted node with inherited
        // versions therefore falls back to the inherited one.
        Optional<ProjectResource> finalAncestor = getFinalAncestor();
        if (finalAncestor.isPresent()) {
            return Optional.of(
                    new EffectiveProjectResource(
                        localProject.getName(),
                        finalAncestor.get()
                    )
            );
        }

        if (modified != null && !deleted) {
            return Optional.of(modified);
        }
        if (local != null && !deleted) {
            return Optional.of(local);
        }
        if (!inherited.isEmpty()) {
            return Optional.of(
                    new EffectiveProjectResource(
                        localProject.getName(),
                        inherited.getFirst()
                    )
            );
        }
        return Optional.empty();
    }

    boolean update(final ProjectResource resource) {
        // Preconditions are that the resource is for this exact path and that no non-overridable
        // ancestor locks the node.
        if (!resource.getResourcePath().equals(path)) {
            throw new IllegalArgumentException("Resource path does not match node.");
        }

        if (getFinalAncestor().isPresent()) {
            throw new IllegalArgumentException("Resource cannot be overridden.");
        }

        ResourceSignature newSignature = resource.getResourceSignature();
        // Has the exact change already been applied?
        if (modified != null && !deleted && modified.getResourceSignature().equals(newSignature)) {
            return false;
        }
        // Have we already restored or cleared the modification?
        if (local != null && modified == null && local.getResourceSignature().equals(newSignature)) {
            // Writing back the committed version with no edit pending only matters when the node
            // is deleted: it undoes the deletion and reports true.
            if (deleted) {
                deleted = false;
                return true;
            }

            return false;
        }

        // Any real edit undoes a pending deletion.
        deleted = false;

        if (resource.isFolder()) {
            modified = resource;
        } else {
            // Non-folder edits are stamped with who made them. That is the gateway username when a
            // connection manager exists and gives a non-empty name, otherwise the fixed actor
            // "designer".
            String actor = null;
            if (GatewayConnectionManager.isInitialized()) {
                actor = GatewayConnectionManager.getInstance().getUsername();
            }
            if (Strings.isNullOrEmpty(actor)) {
                actor = "designer";
            }
            modified = LastModification.update(resource, actor);
        }
        return true;
    }

    Optional<ProjectResource> getProjectSpecificResource(final String project) {
        // Project names compare case-insensitively. The local version is checked before inherited
        // ones, and among inherited ones the first match in list order wins.
        if (local != null && project.equalsIgnoreCase(local.getProjectName())) {
            return Optional.of(local);
        }

        return inherited.stream().filter(pr -> project.equalsIgnoreCase(pr.getProjectName())).findFirst();
    }

    /**
     * Finds the tree node with the given path.
     *
     * @param path the resource path to lookup.
     * @return the node with the given path, or Optional.empty() if no match is found.
     */
    Optional<ResourceTreeNode> find(ResourcePath path) {
        if (this.path.equals(path)) {
            return Optional.of(this);
        }

        // Descends only when this node's path is an ancestor of the target, so the search follows
        // a single branch rather than the whole tree.
        if (this.path.isAncestorOf(path)) {
            for (ResourceTreeNode child : children) {
                Optional<ResourceTreeNode> found = child.find(path);
                if (found.isPresent()) {
                    return found;
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Finds the tree node with the given path, disregarding the case. However, it will only return something
     * with local resources.
     */
    Optional<ResourceTreeNode> findIgnoreCase(ResourcePath path) {
        if (this.path.isAncestorOf(path)) {
            // Only direct children are compared, so a deeper descendant path never matches. The
            // full-path comparison ignores case, which catches names that differ only in case;
            // addChild's exact-case collision check lets those through.
            return children.stream().filter(treeNode -> !treeNode.isDeleted())
                    .filter(ResourceTreeNode::isLocal)
                    .filter(treeNode -> treeNode.path.toString().equalsIgnoreCase(path.toString()))
                    .findAny();
        }

        return Optional.empty();
    }

    /**
     * Gets the "local resource". Returns the modified resource if the resource has local changes, otherwise returns
     * the local resource.
     *
     * @throws IllegalStateException if no local resource exists.
     * @return the ProjectResource signifying the "local" resource.
     */
    ProjectResource getLocalResourceUnsafe() {
        // Unlike getResource, this ignores the deleted flag and any non-overridable ancestor.
        if (modified != null) {
            return modified;
        } else if (local != null) {
            return local;
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Applies a change pulled from the gateway: the operation's resource becomes the new committed
     * version, then the conflict choice decides what happens to pending local work. REMOTE drops
     * the edit and any deletion mark, and MERGED replaces the edit with the merged resource. LOCAL
     * leaves modified and deleted as they were, so getChange later builds them against the new
     * committed signature.
     */
    void applyChange(final ChangeOperation op, final ProjectChange.ConflictChoice conflict) {

        ChangeOperation.OperationType type = op.getOperationType();

        if (type == ChangeOperation.OperationType.DELETE) {
            local = null;
        }

        if (type == ChangeOperation.OperationType.MODIFY) {
            local = ChangeOperation.getResourceFromChange(op);
        }

        if (type == ChangeOperation.OperationType.CREATE) {
            local = ChangeOperation.getResourceFromChange(op);
        }

        // The state of the change operation may have been changed by a conflict resolution.
        if (conflict.isUseRemote()) {
            modified = null;
            deleted = false;
        } else if (conflict.isMerged()) {
            modified = conflict.getMerged();
            deleted = false;
        }
    }

    void applyInheritedDelete(String projectName) {
        // Removes the first inherited entry whose project name matches exactly, which is
        // case-sensitive, unlike getProjectSpecificResource. The caller must name a project that
        // has an entry; otherwise the loop ends at the assertion, which fails only when assertions
        // are enabled.
        ListIterator<ProjectResource> iterator = inherited.listIterator();
        while (iterator.hasNext()) {
            ProjectResource resource = iterator.next();
            if (projectName.equals(resource.getProjectName())) {
                iterator.remove();
                return;
            }
        }
        assert(false);
    }

    void applyInheritedModify(final ProjectResource newInheritedResource) {
        String projectName = newInheritedResource.getProjectName();
        // The matching entry is replaced in place, so list order is unchanged and no resort is
        // needed. The precondition is the same as in applyInheritedDelete.
        ListIterator<ProjectResource> iterator = inherited.listIterator();
        while (iterator.hasNext()) {
            ProjectResource resource = iterator.next();
            if (projectName.equals(resource.getProjectName())) {
                iterator.set(newInheritedResource);
                return;
            }
        }
        assert(false);
    }

    void applyInheritedCreate(final ProjectResource resource) {
        // Expects no existing entry for that project.
        assert(inherited.stream().noneMatch(r -> r.getProjectName().equals(resource.getProjectName())));
        inherited.add(resource);
        // Resorting after the append keeps getFirst and getFinalAncestor following inheritance
        // order.
        inherited.sort(localProject.inheritanceComparator);
    }

    void visit(Consumer<ResourceTreeNode> visitor) {
        // Adapts a plain consumer to the pruning form by always returning true, so every
        // descendant is visited.
        visit(n -> {
            visitor.accept(n);
            return true;
        });
    }

    void visit(Function<ResourceTreeNode, Boolean> visitor) {
        // Pre-order walk: returning false for a node skips all of its descendants but not its
        // siblings.
        if (visitor.apply(this)) {
            children.forEach(node -> node.visit(visitor));
        }
    }

    void addChild(@Nonnull ResourceTreeNode node) {
        try {
            addChildInternal(node);
        } catch (ResourceNamingException e) {
            // Naming failures are rethrown unchecked, with the original exception as the cause.
            throw new IllegalArgumentException(e);
        }
        // Sorted after each insert, so iteration and visits follow NODE_SORTER order.
        children.sort(NODE_SORTER);
    }

    private void addChildInternal(ResourceTreeNode node) throws ResourceNamingException {
        Preconditions.checkNotNull(node, "Cannot add null node.");

        if (!ResourceUtil.isLegalName(node.getName())) {
            throw new NameInvalidException(node.getName());
        }

        // The child must be exactly one level below this node; a node for a/b/c cannot be added to
        // a.
        if (!node.getPath().getParent().equals(path)) {
            throw new ResourceNamingException(
                String.format("Cannot add child '%s' to parent '%s'", node.getPath(), getPath()));
        }

        for (ResourceTreeNode child : children) {
            // The collision check is exact-case and also counts deleted or inherited-only
            // children.
            if (node.getName().equals(child.getName())) {
                throw new NameCollisionException(node.getName());
            }
        }

        children.add(node);
    }

    /**
     * Deletes a resource from local and propagates the delete to all its children too.
     */
    void delete() {
        // Marks this node and every descendant deleted and drops their pending edits. local is
        // kept so getChange can build a delete from its signature and discardChanges can restore
        // it.
        visit(n -> {
            n.modified = null;
            n.deleted = true;
        });
    }

    String getName() {
        return path.getName();
    }

    void gatherAllResources(Map<ProjectResourceId, ProjectResource> allResources) {
        // Inherited entries go in first, so a live edit or committed entry with the same id
        // overwrites them. A deleted node adds only its inherited versions.
        inherited.forEach(r -> allResources.put(r.getResourceId(), r));

        if (!deleted) {
            if (modified != null) {
                allResources.put(modified.getResourceId(), modified);
            } else if (local != null) {
                allResources.put(local.getResourceId(), local);
            }
        }
    }

    Optional<ChangeOperation> getChange() {

        // A deleted node with a committed version maps to a delete against that version's
        // signature. An edit with no committed version maps to a create, and an edit over a
        // committed version maps to a modify based on the committed signature. Anything else, such
        // as an untouched node or a deleted node that was never committed, yields nothing.
        if (local != null && deleted) {
            return Optional.of(
                ChangeOperation.newDeleteOp(local.getResourceSignature())
            );
        }

        if (local == null && modified != null) {
            return Optional.of(
                ChangeOperation.newCreateOp(modified)
            );
        }

        if (local != null && modified != null) {
            return Optional.of(
                ChangeOperation.newModifyOp(
                    modified,
                    local.getResourceSignature()
                )
            );
        }

        return Optional.empty();
    }

    /**
     * Should be called after the push is successful to set the local version to be what is committed.
     */
    void notifyPushComplete() {
        // A pushed delete clears the committed version; the deleted flag itself stays set.
        if (local != null && deleted) {
            local = null;
        }

        // A pushed edit becomes the new committed version, leaving no pending edit.
        if (modified != null) {
            local = modified;
            modified = null;
        }
    }

    @Override
    public String toString() {
        // The deleted label outranks modified. For example, an edited folder with two inherited
        // versions prints its path, then "/ local=modified, inherited=2".
        String localState;
        if (deleted) {
            localState = "deleted";
        } else if (modified != null) {
            localState = "modified";
        } else if (local != null) {
            localState = "present";
        } else {
            localState = "n/a";
        }

        return String.format("%s%s local=%s, inherited=%s",
            path.toString(), isFolder() ? "/" : "",
            localState, inherited.size());
    }

    ResourcePath getPath() {
        return path;
    }

    List<ResourceTreeNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    boolean isFolder() {
        // A node with no resource at all counts as not a folder.
        return getResource().map(ProjectResource::isFolder).orElse(false);
    }

    boolean isInherited() {
        // True when parent versions exist and nothing live is local. That includes a deleted local
        // version and a node locked by a non-overridable ancestor.
        return !inherited.isEmpty() && !isLocal();
    }

    boolean isLocal() {
        return getFinalAncestor().isEmpty() && (local != null || modified != null) && !deleted;
    }

    boolean isOverridden() {
        // Unlike isLocal, this ignores the deleted flag.
        return getFinalAncestor().isEmpty() && !inherited.isEmpty() && (local != null || modified != null);
    }

    boolean isDeleted() {
        return deleted;
    }

    boolean isChanged() {
        // True when there is something to push, either the deletion of a committed version or any
        // pending edit, unless a non-overridable ancestor locks the node.
        return getFinalAncestor().isEmpty() && ((deleted && local != null) || modified != null);
    }

    boolean isOverridable() {
        return getFinalAncestor().isEmpty();
    }

    private Optional<ProjectResource> getFinalAncestor() {
        // Checks inherited versions in list order and returns the first one that cannot be
        // overridden.
        return inherited.stream().filter(resource -> !resource.isOverridable()).findFirst();
    }

    void removeChildren() {
        // Replaces the list instead of clearing it, so a view returned by an earlier getChildren
        // keeps showing the old children.
        children = new ArrayList<>();
    }

    private static final Comparator<ResourceTreeNode> NODE_SORTER = Comparators.alphaNumeric(ResourceTreeNode::getName, false);

    /**
     * Creates a new ResourceTreeNode with the same resource identity as this one.
     * Doing so discards all inherited resources, and descendant resources that are not locals.
     *
     * Note that a {@link ProjectResource}'s folder nature, resource UUID, and other metadata will be preserved during the move,
     * but the ProjectResource's name and path will be updated to match the new location.
     *
     * @param newParent the new parent for this node.
     * @return a new ResourceTreeNode which is the result of moving this node into newParent.
     */
    ResourceTreeNode move(@Nonnull ResourcePath newParent) {
        // The new node sits under newParent with this node's name and carries no inherited
        // versions. It copies local, modified and deleted, with their paths rewritten. This node
        // loses both local layers, keeping only inherited data and its children. isLocal is false
        // for deleted nodes, so deleted descendants stay behind.
        ResourcePath newPath = newParent.getChild(getName());
        ResourceTreeNode newNode = new ResourceTreeNode(this.localProject, newPath, null);
        newNode.local = local == null ? null : local.toBuilder().setResourcePath(newPath).build();
        newNode.modified = modified == null ? null : modified.toBuilder().setResourcePath(newPath).build();
        newNode.deleted = this.deleted;

        modified = null;
        local = null;

        for (ResourceTreeNode child : children) {
            if (child.isLocal()) {
                newNode.addChild(child.move(newNode.getPath()));
            }
        }
        return newNode;
    }

    /**
     * Resets a local resource back to its original local state, or just deletes it if needed.
     * If the resource was inherited only, then this is a no-op.
     */
    boolean discardChanges() {
        boolean changed = false;

        // A deletion is undone only when there is a committed version to bring back, and any edit
        // is then dropped. For example, a node created locally and never pushed (local null,
        // modified set) ends with nothing local and reports true.
        if (deleted && local != null) {
            deleted = false;
            changed = true;
        }

        if (modified != null) {
            modified = null;
            changed = true;
        }

        return changed;
    }
}
