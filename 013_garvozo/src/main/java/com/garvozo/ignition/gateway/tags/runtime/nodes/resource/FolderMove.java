package com.garvozo.ignition.gateway.tags.runtime.nodes.resource;

import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagStorageManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Helper to capture persistence requests required to support a folder move. The move starts once
 * all registered resource states have reported their delete items and the move has been marked
 * ready.
 */
public class FolderMove {

    /**
     * Sorts by path length, longest first, so nested folders are deleted before their parents.
     * Example: a/b/c (length 3) comes before a/b (length 2).
     */
    private final Comparator<ResourceState.DeleteItem> deleteSort = (a, b) ->
        b.folderSignature.resourceId().getResourcePath().getPath().getPathLength()
            - a.folderSignature.resourceId().getResourcePath().getPath().getPathLength();


    private final ResourceTagStorageManager.BatchQueue batchQueue;
    // DeleteItem may be mapped to null if it is not a Folder, or a Folder in a member collection
    private final List<ResourceState> resourceStatesToMove = new ArrayList<>();
    /**
     * May hold null entries; the count must match resourceStatesToMove before the move starts.
     */
    private final List<ResourceState.DeleteItem> deleteItems = new ArrayList<>();
    private boolean readyForMove = false;

    public FolderMove(ResourceTagStorageManager.BatchQueue batchQueue) {
        this.batchQueue = batchQueue;
    }

    /**
     * Each registered state must later report one delete item through onDeleteReady before the
     * move can start.
     */
    public void registerResourceState(ResourceState resourceState) {
        synchronized (this) {
            resourceStatesToMove.add(resourceState);
        }
    }

    /**
     * A null item still counts toward the total so the size check can be met, but it is never
     * submitted.
     */
    public void onDeleteReady(ResourceState.@Nullable DeleteItem delete) {
        synchronized (this) {
            deleteItems.add(delete);
            maybeStartMove();
        }
    }

    /**
     * Marks that all states are registered, so the move cannot start early while entries are still
     * being added.
     */
    public void readyForMove() {
        synchronized (this) {
            readyForMove = true;
            maybeStartMove();
        }
    }

    /**
     * Runs only under this object's lock. Nothing here blocks a second start if more items arrive
     * after the counts already match.
     */
    private void maybeStartMove() {
        // Both the ready flag and one report per registered state are needed, whichever of them
        // comes last.
        if (readyForMove && deleteItems.size() == resourceStatesToMove.size()) {
            resourceStatesToMove.forEach(state -> state.move(batchQueue));

            // Longer paths have higher depth and are deleted first
            deleteItems.stream()
                .filter(Objects::nonNull)
                .sorted(deleteSort)
                .forEach(deleteItem -> deleteItem.submit(batchQueue));
        }
    }
}
