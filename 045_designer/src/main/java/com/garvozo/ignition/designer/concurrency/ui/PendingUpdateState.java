/*
 * Tracks resource changes made elsewhere and reports whether any of them collide with unsaved
 * local edits. update merges the incoming signatures into externalChanges. It marks a path as
 * conflicting when the path is changed locally and either its local signature differs from the
 * incoming one, or it has no local resource while the incoming signature is non-null. hasConflict
 * caches its answer in conflicted. update, clear and the resource created, modified and deleted
 * callbacks reset that cache, and a project push clears all state. Shared state is guarded by
 * locking on externalChanges.
 */
package com.garvozo.ignition.designer.concurrency.ui;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.designer.concurrency.DesignerProjectUpdate;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.DesignerProjectResourceListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class PendingUpdateState implements DesignerProjectResourceListener {

    private DesignerContext context;

    /**
     * null means the answer has not been computed since the last reset.
     */
    private Boolean conflicted;

    /**
     * Keeps the latest signature for each path; a later update overwrites an earlier one for the
     * same path.
     */
    private final Map<ResourcePath, ResourceSignature> externalChanges = new HashMap<>();
    /**
     * Only update adds to this set, and only clear removes from it.
     */
    private final Set<ResourcePath> conflictingPaths = new HashSet<>();

    public void setContext(DesignerContext context) {
        // Replacing an existing context discards the recorded external changes.
        if (this.context != null) {
            externalChanges.clear();
        }
        this.context = context;
    }

    public void update(DesignerProjectUpdate update) {
        synchronized (externalChanges) {
            externalChanges.putAll(update.signatures());

            // update reads the project from the context, so setContext must have been called
            // before it.
            DesignableProject project = context.getProject();

            // The filter runs over every change recorded so far, not only the ones in this update.
            Set<ResourcePath> paths = externalChanges.entrySet()
                .stream()
                .filter(e -> {
                    ResourcePath path = e.getKey();
                    ResourceSignature sig = e.getValue();
                    // Example: a path changed locally with local signature S1 and incoming S2
                    // conflicts, while an incoming S1 does not. A locally changed path with no
                    // local resource and a non-null incoming signature conflicts, and a path that
                    // is not changed locally never conflicts.
                    return project.isChanged(path) && project
                        .getResource(path)
                        .map(r -> !Objects.equals(r.getResourceSignature(), sig))
                        .orElse(sig != null);
                })
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

            conflictingPaths.addAll(paths);
            // Resetting the cache makes the next hasConflict call recompute from conflictingPaths.
            conflicted = null;
        }
    }

    /**
     * The result is cached in conflicted until a resource event resets it to null. An update call
     * or clear also resets the cache. Always returns false while there is no context.
     */
    boolean hasConflict() {
        if (context != null) {
            synchronized (externalChanges) {
                if (conflicted != null) {
                    return conflicted;
                }

                conflicted = !conflictingPaths.isEmpty();

                return conflicted;
            }
        }
        return false;
    }

    public void clear() {
        synchronized (externalChanges) {
            externalChanges.clear();
            conflictingPaths.clear();
            conflicted = null;
        }
    }

    public boolean isConflict(ResourcePath path) {
        // This reads the accumulated set directly, without the cached flag.
        return conflictingPaths.contains(path);
    }

    // -- DesignerProjectResourceListener

    @Override
    public void onAfterProjectPush() {
        // A push publishes local work, so all recorded external changes and conflicts are dropped.
        // The cached flag is reset as well.
        clear();
    }

    @Override
    public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
        synchronized (externalChanges) {
            // Resource events only reset the cached flag; they leave externalChanges and
            // conflictingPaths as they are.
            conflicted = null;
        }
    }

    @Override
    public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
        synchronized (externalChanges) {
            conflicted = null;
        }
    }

    @Override
    public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
        synchronized (externalChanges) {
            conflicted = null;
        }
    }
}
