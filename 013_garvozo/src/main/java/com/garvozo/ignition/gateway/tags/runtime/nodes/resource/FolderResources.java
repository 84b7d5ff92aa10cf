/*
 * Tracks the persisted folder resource behind one folder node and turns saves, deletes and moves
 * into batch items for the storage queue, leaving per-resource bookkeeping to a ResourceState. An
 * instance is built from an optional resource configuration, then attached to a folder node, which
 * fixes its path until a move rewrites it. Moving a folder walks its child folders recursively
 * through one shared FolderMove. Moving a tag returns save items for the destination folder and,
 * when the parent changed, for the previous one.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.resource;

import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagConfiguration;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagStorageManager;
import com.garvozo.ignition.gateway.tags.runtime.nodes.FolderNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class FolderResources {

    /**
     * A null resource leaves the state unconfigured, and path stays null until attach is called.
     */
    public static FolderResources fromResource(@Nullable ResourceTagConfiguration resource) {
        FolderResources state = new FolderResources();
        state.onResourceChange(resource);
        return state;
    }

    /**
     * Set by attach and cleared by detach; move compares newNode against it by reference to
     * recognise a folder move.
     */
    private FolderNode folder = null;
    /**
     * Unlike folder, this is not cleared by detach, and moveStates overwrites it with the
     * destination path.
     */
    private TagPath path;

    private final ResourceState resourceState = new ResourceState();

    public TagPath getPath() {
        return path;
    }

    public void clearConfigSignature() {
        synchronized (this) {
            resourceState.clearConfigSignature();
        }
    }

    public void attach(FolderNode folder) {
        synchronized (this) {
            this.folder = folder;
            path = folder.getPath();

            resourceState.attachFolder(folder);
        }
    }

    public void detach() {
        synchronized (this) {
            this.folder = null;
            resourceState.detachFolder();
        }
    }

    public void onResourceChange(@Nullable ResourceTagConfiguration resource) {
        if (resource == null) {
            return;
        }

        onResourceChange(resource.getSignature(), resource.getDefiningCollection(), resource.isFolder());
    }

    /**
     * @param resourceSignature The "persisted" file resource of a folder. The corresponding {@link FolderNode} for this config should always be enabled.
     */
    public void onResourceChange(ResourceSignature resourceSignature, String definingCollection, boolean isFolder) {
        resourceState.onResourceChange(resourceSignature, definingCollection, isFolder);
    }

    public ResourceTagStorageManager.@Nullable BatchItem getSaveItem(TagNode node,
            ResourceTagStorageManager.BatchQueue pendingQueue) {
        synchronized (this) {
            return resourceState.requestSave(pendingQueue);
        }
    }

    public ResourceTagStorageManager.@Nullable BatchItem getDeleteItem(TagNode node,
            ResourceTagStorageManager.BatchQueue pendingQueue) {
        synchronized (this) {
            // Only a Folder node whose id is not a member id counts as a nested folder; UDT member
            // folders and all non-folder nodes pass false.
            boolean isNestedFolder = node.getCoreType() == TagObjectType.Folder && !node.getId().isMember();
            return resourceState.createDeleteItem(pendingQueue, isNestedFolder);
        }
    }


    /**
     * Collects the persistence requests needed when the given node is moved into this location.
     */
    public List<ResourceTagStorageManager.BatchItem> move(@Nullable FolderResources previousResource, TagNode newNode,
            ResourceTagStorageManager.BatchQueue pendingQueue) {
        if (newNode == folder) {
            // One FolderMove collects every state in the moved subtree and submits its batch items
            // straight to pendingQueue, so this branch returns an empty list.
            var folderMove = new FolderMove(pendingQueue);
            moveStates(folder.getPath(), folderMove, pendingQueue);

            // Marking ready only after the recursion has registered every state keeps the
            // FolderMove from starting early, while delete callbacks still match only a partial
            // count.
            folderMove.readyForMove();
        } else if (newNode.getId().isMember()) {
            // UDT member being added to a resource; just update the collection where the UDT instance lives
            var updateItem = resourceState.requestSave(pendingQueue);
            return updateItem != null ? List.of(updateItem) : List.of();
        } else if (newNode.getCoreType() == TagObjectType.AtomicTag || newNode.getCoreType().isComplexTag()) {
            // Atomic and complex tags only need their folder resources rewritten; any other core
            // type falls through to an empty list.
            return moveTag(previousResource, newNode, pendingQueue);
        }

        return List.of();
    }

    private void moveStates(
        TagPath targetPath,
        FolderMove folderMove,
        ResourceTagStorageManager.BatchQueue pendingQueue
    ) {
        synchronized (this) {
            this.path = targetPath;
            folderMove.registerResourceState(resourceState);

            // prepareMove reports its delete item, possibly null, through onDeleteReady;
            // FolderMove skips null items when it submits.
            resourceState.prepareMove(targetPath, folderMove::onDeleteReady, pendingQueue);

            if (folder != null) {
                // Children are read under the folder's read lock. Each recursive call takes the
                // child's monitor while this one is still held, so locks are always taken parent
                // before child.
                folder.withReadLock(() -> {
                    folder.getChildrenUnsafe(true).forEach(childNode -> {
                        // Example: moving folder A to B with child folder A/C recurses with target
                        // B/C, so both states are registered in the same FolderMove.
                        if (childNode.getCoreType() == TagObjectType.Folder &&
                            childNode instanceof FolderNode childFolder &&
                            childFolder.resources != null
                        ) {
                            // move the child folder's resource state to its new path, recursively
                            childFolder.resources.moveStates(
                                targetPath.getChildPath(childNode.getName()),
                                folderMove,
                                pendingQueue
                            );
                        }
                    });

                    return false;
                });
            }
        }
    }

    private List<ResourceTagStorageManager.BatchItem> moveTag(@Nullable FolderResources previousResource, TagNode node,
            ResourceTagStorageManager.BatchQueue pendingQueue) {
        TagPath newParent = node.getPath().getParentPath();
        List<ResourceTagStorageManager.BatchItem> folderUpdates = new ArrayList<>();

        // Example: a tag that stays in folder A yields only A's save item. A tag moved from A to B
        // yields B's item (this instance) and then A's. A null previousResource takes the else
        // branch and adds only this folder's item.
        if (previousResource != null && previousResource.path.equals(newParent)) {
            // tag is not being moved to a different location
            // or it is being deleted or added from the parent folder
            // therefore, rewrite this tag's folder resource
            ResourceTagStorageManager.BatchItem updateItem = resourceState.requestSave(pendingQueue);
            if (updateItem != null) {
                folderUpdates.add(updateItem);
            }
        } else {
            // Move tag to new parent
            // rewrite this tag's folder resource
            ResourceTagStorageManager.BatchItem thisFolderUpdate = resourceState.requestSave(pendingQueue);
            if (thisFolderUpdate != null) {
                folderUpdates.add(thisFolderUpdate);
            }

            // rewrite the previous config containing this resource
            ResourceTagStorageManager.BatchItem oldFolderUpdate = previousResource != null
                ? previousResource.resourceState.requestSave(pendingQueue) : null;
            if (oldFolderUpdate != null) {
                folderUpdates.add(oldFolderUpdate);
            }
        }

        return folderUpdates;
    }


    @Override
    public String toString() {
        return "ResourceState{" +
            "folder=" + folder +
            ", path=" + path +
            ", folderState=" + resourceState +
            '}';
    }
}
