package com.garvozo.ignition.designer.project;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.EffectiveResource;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.NameCollisionException;
import com.garvozo.ignition.common.resourcecollection.NameInvalidException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceNamingException;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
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

import org.jspecify.annotations.NonNull;

/**
 * A single node in a project tree, representing either a resource or
 * a "marker" that represents a resource was deleted from the parent project
 * but not this leaf. In addition to the resource definition, the node also
 * keeps track of a list of "inherited" resources that are overridden or
 * overridable by this node.
 *
 */
class ResourceTreeNode {
    private final DesignerProjectTreeImpl localProject;
    private final ResourcePath path;
    private List<ResourceTreeNode> children;
    private final LinkedList<Resource> inherited;

    private Resource local;
    private Resource modified;
    private boolean deleted;

    ResourceTreeNode(DesignerProjectTreeImpl localProject, ResourcePath path, Resource local) {
        this(localProject, path, local, Collections.emptyList(), Collections.emptyList());
    }

    ResourceTreeNode(DesignerProjectTreeImpl localProject, ResourcePath path, Resource local, List<Resource> inherited,
                     List<ResourceTreeNode> children) {

        this.localProject = localProject;
        this.path = path;
        this.local = local;
        // Copied into a LinkedList so getFirst and in-place ListIterator edits work and the
        // caller's list is never mutated.
        this.inherited = new LinkedList<>(inherited);
        this.children = new ArrayList<>();
        // Each child goes through addChild, so name and parent checks and sorting apply at
        // construction too.
        if ( children != null )
            children.forEach(this::addChild);
        this.modified = null;
        this.deleted = false;
    }

    /**
     * Gets the currently "active" resource for this node. In most cases it should be safe to call
     * {@code getResource()}. If this resource is under consideration from the perspective of some
     * child project, then that resource will be returned, so as long as this node is being considered
     * from its parent project this will fetch the current version.
     */
    Optional<Resource> getResource() {
        // A non-overridable inherited resource wins over any local state, so local edits are never
        // exposed while such an ancestor exists; the first such entry in inherited order is used.
        Optional<Resource> finalAncestor = getFinalAncestor();

        if ( finalAncestor.isPresent() ) {
            return Optional.of(new EffectiveResource(localProject.getName(), finalAncestor.get()));
        }

        else if ( modified != null && !deleted )
            return Optional.of(modified);

        else if ( local != null && !deleted )
            return Optional.of(local);

        else if ( !inherited.isEmpty() ) {
            // The head of the inherited list is the nearest ancestor because the list is kept
            // sorted by the project's inheritance comparator.
            return Optional.of(new EffectiveResource(localProject.getName(), inherited.getFirst()));
        }

        else {
            return Optional.empty();
        }
    }

    /**
     * Allows the contents of this resource to be updated.
     *
     * @return true if this node changed
     */
    boolean update(Resource resource) {

        if ( !resource.getResourcePath().equals(path) )
            throw new IllegalArgumentException("Resource path does not match node.");

        else if ( getFinalAncestor().isPresent() )
            throw new IllegalArgumentException("Resource cannot be overridden.");

        ResourceSignature newSignature = resource.getResourceSignature();

        // A matching pending modification means nothing to do; returning false lets callers skip
        // change events.
        if ( modified != null && !deleted && modified.getResourceSignature().equals(newSignature) )
            return false;

        else if ( local != null && modified == null && local.getResourceSignature().equals(newSignature) ) {
            if ( deleted ) {
                deleted = false;
                return true;
            }
            else {
                return false;
            }
        }

        else {
            deleted = false;
            // Folders are stored as given; only non-folders get a last-modification stamp.
            if (resource.isFolder()) {
                modified = resource;
            } else{

                String actor = null;
                if ( GatewayConnectionManager.isInitialized() )
                    actor = GatewayConnectionManager.getInstance().getUsername();

                // Falls back to "designer" when no gateway connection exists or the username is
                // blank, so the stamp always names an actor.
                if ( Strings.isNullOrEmpty(actor) )
                    actor = "designer";

                modified = LastModification.update(resource, actor);
            }
            return true;
        }
    }

    /**
     * This variant of {@link #getResource()} goes a step further and allows the resource contained by a specific
     * project override to be fetched, without the constraint that that project override needs to be the "active"
     * override of this node.
     *
     * @param project The project name
     * @return An {@code Optional<Resource>} that contains a resource if one is defined by this project. The returned
     * resource is not returned as {@link EffectiveResource}.
     */
    Optional<Resource> getProjectSpecificResource(String project) {
        // Project names compare case-insensitively, the local resource first, then the inherited
        // entries in order.
        if ( local != null && project.equalsIgnoreCase(local.getCollectionName()) ) {
            return Optional.of(local);
        }
        else {
            return inherited.stream()
                .filter( pr -> project.equalsIgnoreCase(pr.getCollectionName()) )
                .findFirst();
        }
    }

    /**
     * Find a descendant or self by the supplied path.
     * @return an Optional of the discovered Node.
     */
    Optional<ResourceTreeNode> find(ResourcePath path) {
        if (this.path.equals(path))
            return Optional.of(this);

        else if ( this.path.isAncestorOf(path) ) {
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
     * Find a direct child by the supplied path, ignoring case differences
     */
    Optional<ResourceTreeNode> findIgnoreCase(ResourcePath path) {
        // Only direct children are searched; deeper descendants never match even when they lie
        // under this path.
        if ( this.path.isAncestorOf(path) ) {
            // make sure this is a local resource and not deleted, only get children
            return children.stream()
                .filter(treeNode -> !treeNode.isDeleted())
                .filter(ResourceTreeNode::isLocal)
                .filter(treeNode -> treeNode.path.toString().equalsIgnoreCase(path.toString()))
                .findAny();
        }
        return Optional.empty();

    }

    /*
     * Gets the local resource without resolving {@link EffectiveResource} links to inherited resources. If {@code this}
     * node is not local or modified, calling this is invalid and will throw an Exception.
     */
    Resource getLocalResourceUnsafe() {
        if ( modified != null )
            return modified;

        else if ( local != null )
            return local;

        else
            throw new IllegalStateException();
    }

    /**
     * Sets the local copy from the remote operation first, then the conflict choice decides the
     * pending edit; with neither remote nor merged chosen, the user's pending modification and
     * delete flag are kept.
     */
    void applyChange(ChangeOperation op, ProjectChange.ConflictChoice conflict) {
        ChangeOperation.OperationType type = op.getOperationType();

        if ( type == ChangeOperation.OperationType.DELETE )
            local = null;

        if ( type == ChangeOperation.OperationType.MODIFY )
            local = ChangeOperation.getResourceFromChange(op);

        if ( type == ChangeOperation.OperationType.CREATE )
            local = ChangeOperation.getResourceFromChange(op);

        if ( conflict.isUseRemote() ) {
            modified = null;
            deleted = false;
        }
        else if ( conflict.isMerged() ) {
            modified = conflict.getMerged();
            deleted = false;
        }
    }

    /**
     * Remove a resource from the inherited section that the supplied project
     * defined. This is used when a resource has been deleted at the supplied project.
     * @param projectName the name of the project the delete occurred in.
     */
    void applyInheritedDelete(String projectName) {
        // Removes only the first entry from that project; a missing entry trips the assertion when
        // assertions are enabled and is otherwise ignored.
        for ( ListIterator<Resource> iterator = inherited.listIterator(); iterator.hasNext(); ) {
            Resource resource = iterator.next();
            if ( projectName.equals( resource.getCollectionName() ) ) {
                iterator.remove();
                return;
            }
        }
        assert false;
    }

    /**
     * Updates the inherited list with the new inherited resource, replacing
     * the old resource from the supplied project at the same location in the list.
     * @param newInheritedResource the new Resource that should be inherited
     */
    void applyInheritedModify(Resource newInheritedResource) {
        String projectName = newInheritedResource.getCollectionName();
        for ( ListIterator<Resource> iterator = inherited.listIterator(); iterator.hasNext(); ) {
            Resource resource = iterator.next();
            if ( projectName.equals( resource.getCollectionName() ) ) {
                // Replaced in place so the inheritance order of the list is preserved without
                // re-sorting.
                iterator.set(newInheritedResource);
                return;
            }
        }
        assert false;
    }

    /**
     * Adds the new Resource, and then re-sorts it using the inheritanceComparator
     * @param resource the Resource that should be inherited
     */
    void applyInheritedCreate(Resource resource) {
        // Each project may appear at most once in the inherited list.
        assert inherited.stream().noneMatch(r -> r.getCollectionName().equals(resource.getCollectionName()));

        inherited.add(resource);
        // Re-sorting keeps the nearest ancestor at the head, which getResource relies on.
        inherited.sort(localProject.inheritanceComparator);
    }

    /**
     * Executes the supplied function on every node in this sub tree
     */
    void visit(Consumer<ResourceTreeNode> visitor) {
        visit(n -> {
            visitor.accept(n);
            return true;
        });
    }

    /**
     * Step through the resource tree, using the visitor function to
     * forward along each node in the tree.  The visitor can return
     * a false to stop traversing the tree.  This is a useful mechanism
     * to implement a search and terminate upon finding the match.
     * @param visitor The supplied visitor will visit every node,
     *      the return value if it will continue down a branch
     */
    void visit(Function<ResourceTreeNode, Boolean> visitor) {
        // A false return skips this node's children but sibling branches are still visited.
        if (visitor.apply(this)) {
            children.forEach(node -> node.visit(visitor));
        }
    }

    /**
     * Adds a child node. Each node must have a unique name and must already have this node's path as its parent.
     * After the child is registered they will be sorted using {@link #NODE_SORTER}.
     * If the specified node creates a naming conflict, an {@link IllegalArgumentException} will be thrown.
     */
    void addChild(@NonNull ResourceTreeNode node) {
        try {
            addChildInternal(node);

        } catch ( ResourceNamingException e ) {
            throw new IllegalArgumentException(e);
        }

        // Sorted after every insert so children stay in alphanumeric name order.
        children.sort(NODE_SORTER);
    }

    private void addChildInternal(ResourceTreeNode node) throws ResourceNamingException {
        Preconditions.checkNotNull(node,"Cannot add null node.");

        if (!ResourceUtil.isLegalName(node.getName())) {
            throw new NameInvalidException(node.getName());

        } else if (!node.getPath().getParent().equals(path)) {
            throw new ResourceNamingException(String.format("Cannot add child '%s' to parent '%s'", node.getPath(), getPath()));
        }

        for (ResourceTreeNode child : children) {
            // Name comparison is case-sensitive here, and deleted children still count as
            // collisions.
            if (node.getName().equals(child.getName())) {
                throw new NameCollisionException(node.getName());
            }
        }

        children.add(node);
    }

    /**
     * Marks the whole subtree deleted and drops pending edits; local copies are kept so getChange
     * can emit delete operations.
     */
    void delete() {

        visit(n -> {
            n.modified = null;
            n.deleted = true;
        });
    }

    void discardOverrides() {
        modified = null;
        deleted = true;
    }

    void discardChildOverrides() {
        visit(ResourceTreeNode::discardOverrides);
    }

    boolean hasAnyLocalChildren() {
        return children.stream().anyMatch(ResourceTreeNode::isLocal);
    }

    String getName() {
        return path.getName();
    }

    /**
     * Registers all resources referenced by this node into the supplied {@code Map},
     * without resolving {@link EffectiveResource} references.
      */
    void gatherAllResources(Map<ResourceId, Resource> allResources) {
        inherited.forEach(r -> allResources.put(r.getResourceId(), r));

        if ( !deleted ) {
            if ( modified != null ) {
                allResources.put(modified.getResourceId(), modified);
            }
            else if ( local != null ) {
                allResources.put(local.getResourceId(), local);
            }
        }
    }

    /**
     * Builds the pending change operation for this node, if there is one.
     */
    Optional<ChangeOperation> getChange() {
        // A delete operation is only produced when something exists locally; a
        // created-then-deleted node yields nothing.
        if ( local != null && deleted )
            return Optional.of(ChangeOperation.newDeleteOp(local.getResourceSignature()));

        else if ( local == null && modified != null )
            return Optional.of(ChangeOperation.newCreateOp(modified));

        else if ( local != null && modified != null )
            return Optional.of(ChangeOperation.newModifyOp(modified, local.getResourceSignature()));

        else
            return Optional.empty();
    }

    /**
     * Promotes the pushed state to local: deleted nodes lose their local copy, modified ones
     * become the new local. The deleted flag is left set.
     */
    void notifyPushComplete() {
        if ( local != null && deleted ) {
            local = null;
        }

        if ( modified != null ) {
            local = modified;
            modified = null;
        }
    }

    @Override
    public String toString() {
        String localState;

        if ( deleted )
            localState = "deleted";

        else if ( modified != null )
            localState = "modified";

        else if ( local != null )
            localState = "present";

        else
            localState = "n/a";

        return String.format(
            "%s%s local=%s, inherited=%s",
            path,
            isFolder() ? "/" : "",
            localState,
            inherited.size()
        );
    }

    ResourcePath getPath() {
        return path;
    }

    List<ResourceTreeNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    boolean isFolder() {
        return getResource().map(Resource::isFolder).orElse(false);
    }

    boolean isInherited() {
        return !inherited.isEmpty() && !isLocal();
    }

    boolean isLocal() {
        return getFinalAncestor().isEmpty() &&
            (local != null || modified != null) &&
            !deleted;
    }

    boolean isOverridden() {
        return getFinalAncestor().isEmpty() &&
            !inherited.isEmpty() &&
            !deleted &&
            (local != null || modified != null);
    }

    boolean isDeleted() {
        return deleted;
    }

    boolean isChanged() {
        return getFinalAncestor().isEmpty() &&
            ( (deleted && local != null) || modified != null );
    }

    void removeChildren() {
        children = new ArrayList<>();
    }

    ResourceTreeNode move(@NonNull ResourcePath newParent) {
        ResourcePath newPath = newParent.getChild(getName());
        ResourceTreeNode newNode = new ResourceTreeNode(
                localProject,
                newPath,
                null);

        // The paths of both copies are rewritten; this node keeps only its inherited entries, so
        // it reverts to inherited or empty.
        newNode.local = (local == null) ? null : local.toBuilder().setResourcePath(newPath).build();
        newNode.modified = (modified == null) ? null : modified.toBuilder().setResourcePath(newPath).build();
        newNode.deleted = deleted;

        modified = null;
        local = null;


        // Only local children move; inherited-only children stay behind under the old path.
        for (ResourceTreeNode child : children) {
            if (child.isLocal()) {
                newNode.addChild(child.move(newNode.getPath()));
            }
        }

        return newNode;
    }

    /**
     * Discard any local modifications to this node.  Used when reverting
     * project changes.
     *
     * @return true if there was a change to this node
     */
    boolean discardChanges() {
        boolean changed = false;
        // Undeletion only counts when a local copy exists; a deleted node with no local copy stays
        // deleted.
        if ((deleted) && (local != null)) {
            deleted = false;
            changed = true;
        }
        if (modified != null) {
            modified = null;
            changed = true;
        }
        return changed;
    }

    boolean isOverridable() {
        return getFinalAncestor().isEmpty();
    }

    private Optional<Resource> getFinalAncestor() {
        // The first non-overridable inherited resource, in inheritance order, locks this node
        // against local changes.
        return inherited.stream().filter(resource -> !resource.isOverridable()).findFirst();
    }

    private static final Comparator<ResourceTreeNode> NODE_SORTER =
        Comparators.alphaNumeric(ResourceTreeNode::getName, false);
}
