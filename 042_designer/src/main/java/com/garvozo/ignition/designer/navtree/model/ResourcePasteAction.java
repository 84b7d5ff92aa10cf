/*
 * Undoable paste of designer resources under a chosen nav-tree node. execute first moves each
 * resource's path under the parent node, keeping descendants nested beneath their pasted ancestor.
 * It then creates the resources one by one through the project's collision-safe creation, carrying
 * any folder rename down to that folder's contents. The ids of the resources actually created are
 * kept so that undo deletes exactly those and then reloads the source node's loaded subtree.
 */
package com.garvozo.ignition.designer.navtree.model;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class ResourcePasteAction extends AbstractResourceUndoAction {
    /**
     * Duplicates removed, first-seen order kept; rebasePaths expects each descendant to follow its
     * ancestor directly.
     */
    private List<Resource> toPaste;
    /**
     * Null until execute runs; undo rejects a null list.
     */
    private List<ResourceId> toUndoPaste;
    private DesignerContext context;
    private AbstractNavTreeNode sourceNode;
    private AbstractResourceNavTreeNode parentNode;
    private String objectKey;
    /**
     * Suffix format for colliding names; when null, the project's default format is used.
     */
    private String nameFormat;

    public ResourcePasteAction(
        DesignerContext context,
        AbstractNavTreeNode sourceNode,
        AbstractResourceNavTreeNode parentNode,
        List<Resource> toPaste,
        String objectKey) {
        this.context = context;
        this.sourceNode = sourceNode;
        this.parentNode = parentNode;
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
        // Counts the resources left after duplicates were dropped.
        return toPaste.size();
    }

    public void setNameFormat(String nameFormat) {
        this.nameFormat = nameFormat;
    }

    @Override
    public boolean execute() {
        assert parentNode != null;

        List<Resource> pasteThese = rebasePaths();
        // Runs in rebased order, ancestors before their descendants, so a folder's rename is known
        // before its contents are created.
        List<Resource> correctlyNamedResources = createResources(pasteThese);
        // Ids come from the created resources, whose names may carry a collision suffix, so undo
        // deletes what was really made.
        toUndoPaste = correctlyNamedResources
            .stream()
            .map(Resource::getResourceId)
            .collect(Collectors.toList());

        // A parent node that has no parent of its own gets no selection or reload.
        if (parentNode.getParent() != null) {
            parentNode.selectChild(
                correctlyNamedResources
                    .stream()
                    .map(Resource::getResourcePath)
                    .toArray(ResourcePath[]::new)
            );
            // Reloads each child's children so that nested pasted items show up.
            for (AbstractNavTreeNode childNode : parentNode.children) {
                childNode.forceChildrenReload();
            }
        }

        return true;
    }

    /**
     * Builds the pasted list in toPaste order: each top-level item goes directly under parentPath
     * by its last name part, and each run of descendants right after it keeps its nesting below
     * it. A descendant that is not in that run is treated as top-level.
     */
    private List<Resource> rebasePaths() {
        List<Resource> newPathedResources = new ArrayList<>();
        ResourcePath parentPath = parentNode.getResourcePath();

        int i = 0;
        // Offset from i to the next candidate descendant; it ends one past the last descendant
        // found.
        int childWatcher = 1;
        while (i < toPaste.size()) {
            Resource current = toPaste.get(i);
            StringPath currentPath = current.getResourcePath().getPath();
            boolean keepLookingForChildren = true;
            while (keepLookingForChildren) {
                // The end of the list ends the run of descendants.
                if (childWatcher + i == toPaste.size()) {
                    keepLookingForChildren = false;
                } else {
                    Resource child = toPaste.get(childWatcher + i);
                    StringPath childPath = child.getResourcePath().getPath();
                    if (currentPath.isAncestorOf(childPath)) {
                        // Arguments are the index of the ancestor's last part and the number of
                        // parts from there to the child's end, e.g. ancestor length 2 and child
                        // length 4 give 1 and 3.
                        childPath = childPath.subPath(
                            currentPath.getPathLength() - 1,
                            childPath.getPathLength() - currentPath.getPathLength() + 1
                        );
                        newPathedResources.add(
                            Resource.newBuilder()
                                .copyFrom(child)
                                .setResourcePath(parentPath.getChild(childPath.getParts()))
                                .build()
                        );
                        childWatcher++;
                    } else {
                        keepLookingForChildren = false;
                    }
                }
            }
            if (i > newPathedResources.size()) {
                newPathedResources.add(
                    Resource.newBuilder()
                        .copyFrom(current)
                        .setResourcePath(parentPath.getChild(currentPath.getLastPathComponent()))
                        .build()
                );
            } else {
                // Inserts the ancestor at index i, ahead of the descendants just appended. For
                // example, [F, F/x, G] becomes [F', x', G'].
                newPathedResources.add(i,
                    Resource.newBuilder()
                        .copyFrom(current)
                        .setResourcePath(parentPath.getChild(currentPath.getLastPathComponent()))
                        .build()
                );
            }
            // Skips past the ancestor and every descendant already handled.
            i += childWatcher;
            childWatcher = 1;
        }

        return newPathedResources;
    }

    private List<Resource> createResources(List<Resource> pastedResources) {
        // Maps a pasted folder, at its intended path, to the name it really got after collision
        // handling.
        Map<Resource, String> folderRenames = new HashMap<>();
        List<Resource> collisionCorrectedResources = new ArrayList<>();
        for (Resource resource : pastedResources) {
            // Resource cloning logic to fix the naming of an object below a renamed folder
            StringPath path = resource.getResourcePath().getPath();

            AtomicReference<Resource> newResource = new AtomicReference<>();
            // Each renamed folder above this resource writes its new name into the path part at
            // its own depth.
            folderRenames.keySet().stream()
                .filter(renamedParent -> renamedParent.getResourcePath().isAncestorOf(resource.getResourcePath()))
                .forEach(renamedParent -> {
                    int renamedPathLength = renamedParent.getResourcePath().getPath().getPathLength();

                    // Example: folder p/F created as "F (1)" has path length 2, so part index 1 of
                    // p/F/x is checked for "F" and replaced.
                    String currentPathPart = resource.getResourcePath().getPath().getParts()[renamedPathLength - 1];
                    if (currentPathPart.equals(renamedParent.getResourceName())) {
                        path.getParts()[renamedPathLength - 1] = folderRenames.get(renamedParent);
                    }

                    newResource.set(
                        Resource.newBuilder()
                            .copyFrom(resource)
                            .setResourcePath(new ResourcePath(resource.getResourceType(), path))
                            .build()
                    );
                });

            // No renamed ancestor: the intended path is used unchanged.
            if (newResource.get() == null)
                newResource.set(resource);

            DesignableProject project = context.getProject();
            assert project != null;

            Resource renamedResource;
            if (nameFormat != null) {
                // The builder copies the pasted resource, but createResourceSafe then sets the
                // final path and collection name.
                renamedResource = project.createResourceSafe(newResource.get().getResourcePath(), b -> b.copyFrom(resource), nameFormat);
            } else {
                renamedResource = project.createResourceSafe(newResource.get().getResourcePath(), b -> b.copyFrom(resource));
            }

            // Only folders whose name changed are recorded, since only their descendants need new
            // paths.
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

        // execute must have run first; otherwise this throws NullPointerException.
        Preconditions.checkNotNull(toUndoPaste, "Undo paste resource list not defined");
        assert project != null;

        for (ResourceId resourceId : toUndoPaste) {
            try {
                project.deleteResource(resourceId);
            } catch (ResourceNotFoundException e) {
                // Stops at the first missing resource, so later ids in the list stay undeleted and
                // the source node is not reloaded.
                return false;
            }
        }

        if (sourceNode != null) {
            // Only nodes already loaded under the source node are reloaded.
            sourceNode.visitIfLoaded(AbstractNavTreeNode::forceChildrenReload);
        }

        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }
}
