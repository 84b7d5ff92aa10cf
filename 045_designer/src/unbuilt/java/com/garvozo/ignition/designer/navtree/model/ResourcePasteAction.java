package com.garvozo.ignition.designer.navtree.model;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * NavTree Action for pasting resources. This class handles ordered shifting of resources,
 * as well as maintaining resource relationships for pasting.
 */
public class ResourcePasteAction extends AbstractResourceUndoAction {

    private List<ProjectResource> toPaste;
    private List<ProjectResourceId> toUndoPaste;

    private DesignerContext context;
    private AbstractNavTreeNode sourceNode;
    private AbstractResourceNavTreeNode parentNode;
    private String objectKey;
    private String nameFormat;

    public ResourcePasteAction(
        DesignerContext context,
        AbstractNavTreeNode sourceNode,
        AbstractResourceNavTreeNode parentNode,
        List<ProjectResource> toPaste,
        String objectKey) {

        this.context = context;
        this.sourceNode = sourceNode;
        this.parentNode = parentNode;
        // Duplicates are dropped up front, keeping first-occurrence order, so the same resource is
        // never pasted twice and actionSize counts each resource once.
        this.toPaste = toPaste.stream().distinct().collect(Collectors.toList());
        this.objectKey = objectKey;
    }

    @Override
    protected String actionKey() {
        return "words.paste";
    }

    @Override
    protected String objectKey() {
        return objectKey;
    }

    @Override
    protected int actionSize() {
        return toPaste.size();
    }

    public void setNameFormat(String nameFormat) {
        this.nameFormat = nameFormat;
    }

    /**
     * Rebases the resources onto the parent node, creates them in the project and selects them
     * under the parent node.
     *
     * @return always true
     */
    @Override
    public boolean execute() {
        assert parentNode != null;
        // Paths are rebased before creation because createResources relies on ancestors coming
        // before their descendants in the list.
        List<ProjectResource> pasteThese = rebasePaths();
        List<ProjectResource> correctlyNamedResources = createResources(pasteThese);
        // Ids are taken from the created resources, not the requested ones, because
        // createResourceSafe may have given them new names; undo must delete what actually exists.
        toUndoPaste = correctlyNamedResources.stream().map(ProjectResource::getResourceId).collect(Collectors.toList());

        // Selection and reload only happen when the parent node is attached under another node.
        if (parentNode.getParent() != null) {
            parentNode.selectChild(correctlyNamedResources
                    .stream()
                    .map(ProjectResource::getResourcePath)
                    .toArray(ResourcePath[]::new)
            );

            for (AbstractNavTreeNode childNode : parentNode.children) {
                childNode.forceChildrenReload();
            }
        }

        return true;
    }

    /**
     * Walks toPaste in order, treating each entry as a root and the run of directly following
     * entries under its path as its children. Every resource ends up under parentPath with the
     * root's own last path component kept, so the original ancestors above the root are dropped.
     */
    private List<ProjectResource> rebasePaths() {

        List<ProjectResource> newPathedResources = new ArrayList<>();
        ResourcePath parentPath = parentNode.getResourcePath();

        int i = 0;
        int childWatcher = 1;
        while (i < this.toPaste.size()) {

            ProjectResource current = this.toPaste.get(i);
            StringPath currentPath = current.getResourcePath().getPath();
            boolean keepLookingForChildren = true;
            while (keepLookingForChildren) {
                // Stop when the look-ahead would run past the end of the list.
                if (childWatcher + i != toPaste.size()) {
                    ProjectResource child = this.toPaste.get(i + childWatcher);
                    StringPath childPath = child.getResourcePath().getPath();

                    // Only a contiguous run of descendants is collected; a descendant that appears
                    // after an unrelated entry is treated as a new root.
                    if (currentPath.isAncestorOf(childPath)) {
                        // Keeps the path from the root's name downward. Example: root a/b (length
                        // 2), child a/b/c/d (length 4) gives subPath(1, 3), which is b/c/d,
                        // rebased to parentPath/b/c/d.
                        childPath = childPath.subPath(currentPath.getPathLength() - 1, childPath.getPathLength() - currentPath.getPathLength() + 1);
                        newPathedResources.add(ProjectResource.newBuilder().copyFrom(child).setResourcePath(parentPath.getChild(childPath.getParts())).build());
                        childWatcher++;
                    } else {
                        keepLookingForChildren = false;
                    }
                } else {
                    keepLookingForChildren = false;
                }
            }

            // The root goes in at index i, ahead of the children just appended, so a folder is
            // created before its contents; when i is past the end of the list it is appended.
            if (i > newPathedResources.size()) {
                newPathedResources.add(ProjectResource.newBuilder().copyFrom(current).setResourcePath(parentPath.getChild(currentPath.getLastPathComponent())).build());
            } else {
                newPathedResources.add(i,
                    ProjectResource.newBuilder().copyFrom(current).setResourcePath(parentPath.getChild(currentPath.getLastPathComponent())).build()
                );
            }

            // Skip past the root and all of the children it consumed.
            i += childWatcher;
            childWatcher = 1;
        }

        return newPathedResources;
    }

    /**
     * Creates each resource, letting the project pick a free name on collision. Any later resource
     * whose path runs through a renamed folder is moved under that folder's new name.
     */
    private List<ProjectResource> createResources(List<ProjectResource> pastedResources) {
        // Maps each original folder resource to the name the project actually gave it; only
        // folders whose name changed are entries.
        Map<ProjectResource, String> folderRenames = new HashMap<>();
        List<ProjectResource> collisionCorrectedResources = new ArrayList<>();

        for (ProjectResource resource : pastedResources) {
            StringPath path = resource.getResourcePath().getPath();
            AtomicReference<ProjectResource> newResource = new AtomicReference<>();

            // Update the resource path with the paste location. This will update folder path/s if necessary.
            // Try and conserve the resource name and force unique resource paths
            folderRenames.keySet().stream()
                .filter(folder -> folder.getResourcePath().isAncestorOf(resource.getResourcePath()))
                .forEach(renamedParent -> {
                    int renamedPathLength = renamedParent.getResourcePath().getPath().getPathLength();
                    // The part at the renamed folder's depth; it is replaced only when it still
                    // matches the folder's original name.
                    String currentPathPart = resource.getResourcePath().getPath().getParts()[renamedPathLength - 1];
                    if (currentPathPart.equals(renamedParent.getResourceName())) {
                        // Previous resource was a folder, and this resource shares the previous folder's name.
                        // Rename this resource path to have the updated name of the folder.
                        path.getParts()[renamedPathLength - 1] = folderRenames.get(renamedParent);
                    }

                    // Update the paste data resource path to the newly renamed paths.
                    newResource.set(ProjectResource.newBuilder().copyFrom(resource)
                        .setResourcePath(new ResourcePath(resource.getResourceType(), path)).build());
                });

            // If there were no collisions found in the paste options, we want to assign the original resource
            if (newResource.get() == null) {
                // No renamed ancestor applied, so the rebased path is used unchanged.
                newResource.set(resource);
            }

            // We specify the resource path, have the designer check if its safe, and if not
            // the designer will provide a new incremental name to avoid collision
            DesignableProject project = context.getProject();
            assert project != null;

            ProjectResource renamedResource;
            if (this.nameFormat != null) {
                // The builder copies the resource's content, and createResourceSafe sets the final
                // path and project name.
                renamedResource = project.createResourceSafe(newResource.get().getResourcePath(), b -> b.copyFrom(resource), this.nameFormat);
            } else {
                renamedResource = project.createResourceSafe(newResource.get().getResourcePath(), b -> b.copyFrom(resource));
            }

            // Keep track of folder resources whose names are changing. Used to properly paste resource children
            // into the correct folder when the parent folder is renamed internally by the project.
            if (resource.isFolder() && !resource.getResourceName().equals(renamedResource.getResourceName())) {
                folderRenames.put(resource, renamedResource.getResourceName());
            }

            collisionCorrectedResources.add(renamedResource);
        }

        return collisionCorrectedResources;
    }

    @Override
    public boolean undo() {
        DesignableProject project = context.getProject();
        // Undo before execute has nothing recorded and fails here.
        Preconditions.checkNotNull(this.toUndoPaste, "Undo paste resource list not defined");

        assert project != null;
        for (ProjectResourceId resourceId : this.toUndoPaste) {
            try {
                // Deletes stop at the first missing resource; earlier deletions in this loop are
                // not rolled back.
                project.deleteResource(resourceId);
            } catch (ResourceNotFoundException e) {
                // Paste-Undo has failed. Resource was deleted out from under us.
                return false;
            }
        }

        if (sourceNode != null) {
            sourceNode.visitIfLoaded(AbstractNavTreeNode::forceChildrenReload);
        }

        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        // Reports this action as dependent on its position within a group's sequence.
        return false;
    }

}
