package com.garvozo.ignition.common.project;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceSignature;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.gateway.project.ResourceFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * An abstract class that contains a living implementation regarding how to calculate and update effective state for a
 * Project.
 */
@SuppressWarnings("Duplicates")
public abstract class AbstractProject implements Project {

    /**
     * Immutable snapshot of the project's manifest and effective resources, swapped as a whole so
     * readers never see a manifest from one calculation paired with resources from another.
     */
    private static class EffectiveState {
        private final NamedManifest projectManifest;
        private final Map<ResourcePath, ProjectResource> resources;

        EffectiveState(NamedManifest projectManifest, Map<ResourcePath, ProjectResource> resources) {
            this.projectManifest = projectManifest;
            this.resources = resources;
        }

        NamedManifest getProjectManifest() {
            return projectManifest;
        }

        Map<ResourcePath, ProjectResource> getResources() {
            return resources;
        }
    }

    /**
     * Null until the state is first requested or first updated; getEffectiveState fills it lazily.
     */
    private final AtomicReference<EffectiveState> effectiveState = new AtomicReference<>();
    private final CopyOnWriteArrayList<ProjectResourceListener> listeners = new CopyOnWriteArrayList<>();


    protected CopyOnWriteArrayList<ProjectResourceListener> getListeners() {
        return listeners;
    }

    /**
     * The returned map is unmodifiable, so callers must go through updateEffectiveState to change
     * what the project exposes.
     */
    protected synchronized Map<ResourcePath, ProjectResource> getEffectiveResources() {
        return getEffectiveState().getResources();
    }

    /**
     * The lock keeps two threads from calculating the initial state at the same time; updateAndGet
     * alone could run the calculation more than once under contention.
     */
    private synchronized EffectiveState getEffectiveState() {
        return effectiveState.updateAndGet(m -> {
            if (m != null)
                return m;
            else
                return calculateEffectiveState();
        });
    }

    /**
     * Given all of the available resources in this project, create mappings from {@link ResourcePath} to {@link
     * ProjectResourceId}. Then, apply inheritance based on this project's inheritance chain. The result is a map of all
     * of the resources that are available in this project (factoring in inheritance and overrides).
     *
     * @return the effective state of this project at this point in time
     */
    private synchronized EffectiveState calculateEffectiveState() {
        // The inheritance structure lists this project first, so reversing it visits the furthest
        // ancestor first and lets each descendant override what came before it.
        List<NamedManifest> projectChain = Lists.reverse(getProjectInheritanceStructure());
        Map<ProjectResourceId, ProjectResource> allResources = getAllResources();
        Map<ResourcePath, ProjectResourceId> effectiveIds = new HashMap<>();
        // For example, with a chain of root, then parent, then child, a path defined in root and
        // child ends up pointing at the child's resource, unless root's copy is not overridable.
        projectChain.stream().map(NamedManifest::getName).forEach(chainProjectName -> allResources.entrySet()
                .stream().filter(e -> e.getKey().getProjectName().equals(chainProjectName))
                .filter(e -> {
                    ProjectResourceId resourceId = e.getKey();
                    ResourcePath resourcePath = resourceId.getResourcePath();
                    // A path already claimed by an earlier project in the chain is replaced only
                    // when the claiming resource is overridable; if its resource is missing from
                    // allResources, the later one is skipped.
                    if (effectiveIds.containsKey(resourcePath)) {
                        ProjectResourceId effectiveId = effectiveIds.get(resourcePath);
                        ProjectResource existing = allResources.get(effectiveId);
                        return existing != null && existing.isOverridable();
                    } else {
                        return true;
                    }

                })
                .forEach(e -> effectiveIds.put(e.getKey().getResourcePath(), e.getKey())));
        String projectName = getName();
        // Every value is wrapped so that it reports this project's name, even when the resource is
        // inherited from an ancestor.
        Map<ResourcePath, ProjectResource> effectiveResources = Collections.unmodifiableMap(effectiveIds.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> new EffectiveProjectResource(projectName, allResources.get(e.getValue())))));
        // The first entry of the inheritance structure is this project's own manifest.
        return new EffectiveState(getProjectInheritanceStructure().get(0), effectiveResources);
    }

    @Override
    public List<ProjectResource> getResources() {
        // Returns a copy, so callers may change the list without touching the effective state.
        return new ArrayList<>(getEffectiveResources().values());
    }

    /**
     * Update this project's effective state to the "new" effective state.
     *
     * @return the difference object representing the changes made when calculating the state
     */
    protected ProjectDiff.EffectiveDiff updateEffectiveState() {
        ProjectDiff.EffectiveDiff projectDiff;

        // we only will hold the lock long enough to calculate changeOperations and the diff object
        synchronized (this) {
            // Calculating and swapping under one lock keeps the old state and the new state in the
            // diff consistent with each other.
            EffectiveState newEffectiveState = calculateEffectiveState();
            EffectiveState oldEffectiveState = this.effectiveState.getAndSet(newEffectiveState);
            List<ChangeOperation> effectiveChangeOperations =
                calculateChangeOperations(oldEffectiveState, newEffectiveState);
            projectDiff = ProjectDiff.newEffectiveDiff(getName(), effectiveChangeOperations);
        }

        // wait to notify our resource listeners until we've released our lock
        notifyResourceListeners(Collections.singletonList(projectDiff));

        return projectDiff;
    }

    private static List<ChangeOperation> calculateChangeOperations(EffectiveState oldEffectiveState,
                                                                   EffectiveState newEffectiveState) {

        // A null old state, as on the first update, makes every current resource show up as a
        // create.
        Map<ResourcePath, ProjectResource> oldEffectiveResources = oldEffectiveState != null ?
                oldEffectiveState.getResources() :
                Collections.emptyMap();

        Map<ResourcePath, ProjectResource> newEffectiveResources =
                newEffectiveState.getResources();

        List<ChangeOperation> effectiveChangeOperations = new ArrayList<>();
        Sets.difference(newEffectiveResources.keySet(), oldEffectiveResources.keySet()).stream()
                .map(path -> {
                    ProjectResource resource = newEffectiveResources.get(path);
                    return ChangeOperation.newCreateOp(resource);
                })
                .forEach(effectiveChangeOperations::add);
        Sets.difference(oldEffectiveResources.keySet(), newEffectiveResources.keySet()).stream()
                .map(path -> {
                    ProjectResource resource = oldEffectiveResources.get(path);
                    return ChangeOperation.newDeleteOp(resource.getResourceSignature());
                })
                .forEach(effectiveChangeOperations::add);
        // Paths present in both states count as modified only when their signatures differ;
        // unchanged resources produce no operation.
        Sets.intersection(oldEffectiveResources.keySet(), newEffectiveResources.keySet()).stream()
                .filter(path -> {
                    ResourceSignature oldSignature = oldEffectiveResources.get(path).getResourceSignature();
                    ResourceSignature newSignature = newEffectiveResources.get(path).getResourceSignature();
                    return !Objects.equals(oldSignature, newSignature);
                })
                .map(path -> {
                    ProjectResource oldResource = oldEffectiveResources.get(path);
                    ProjectResource resource = newEffectiveResources.get(path);
                    return ChangeOperation.newModifyOp(resource, oldResource.getResourceSignature());
                })
                .forEach(effectiveChangeOperations::add);

        NamedManifest oldManifest = oldEffectiveState != null ? oldEffectiveState.getProjectManifest() : null;
        NamedManifest newManifest = newEffectiveState.getProjectManifest();
        // With no old state the old manifest is null, so the first update always reports a
        // manifest change.
        if (!Objects.equals(oldManifest, newManifest)) {
            ChangeOperation.ManifestChangeOperation changeOp = ChangeOperation.newManifestChangeOp(
                    newManifest.getName(),
                    newManifest.getManifest());
            effectiveChangeOperations.add(changeOp);
        }

        return effectiveChangeOperations;
    }

    /**
     * Notifies each of the local {@link ProjectResourceListener} instances after filtering {@link ChangeOperation}
     * lists by their associated {@link ResourceFilter}. Notifies each listener with the separated maps of operations.
     * @param projectDiffs a list of ProjectDiff instances that represent changes that have been made
     */
    private void notifyResourceListeners(List<ProjectDiff> projectDiffs) {
        // Listeners receive no onBeforeChanges or onAfterChanges calls when there is nothing to
        // report.
        if (projectDiffs == null || projectDiffs.isEmpty()) {
            return;
        }

        // Use separate maps to hold each kind of change, keyed by project name
        Map<String, List<ChangeOperation.CreateResourceOperation>> createOpsMap = new HashMap<>();
        Map<String, List<ChangeOperation.ModifyResourceOperation>> modifyOpsMap = new HashMap<>();
        Map<String, List<ChangeOperation.DeleteResourceOperation>> deleteOpsMap = new HashMap<>();
        Map<String, List<ChangeOperation.ManifestChangeOperation>> manifestOpsMap = new HashMap<>();

        // For every projectDiff that is passed in we need to separate the change operations
        for(ProjectDiff diff : projectDiffs) {
            String projectName = diff.getProjectName();
            List<ChangeOperation> diffOps = diff.getChangeOperations();

            // Put any create change operations in the create map
            // extract the current LinkedList or create a new one
            List<ChangeOperation.CreateResourceOperation> createOps =
                    createOpsMap.getOrDefault(projectName, new LinkedList<>());
            // add all the operations in this list that match the proper type
            createOps.addAll(diffOps.stream().filter(op -> op instanceof ChangeOperation.CreateResourceOperation)
            .map(op -> (ChangeOperation.CreateResourceOperation)op)
            .collect(Collectors.toList()));
            // put the list in the map
            createOpsMap.put(projectName, createOps);

            // Operations to Modify pass through here
            List<ChangeOperation.ModifyResourceOperation> modifyOps =
                    modifyOpsMap.getOrDefault(projectName, new LinkedList<>());
            // Filter by type of object on this list
            modifyOps.addAll(diffOps.stream()
                    .filter(op -> op instanceof ChangeOperation.ModifyResourceOperation)
                    .map(op -> (ChangeOperation.ModifyResourceOperation)op)
                    .collect(Collectors.toList()));
            modifyOpsMap.put(projectName, modifyOps);

            // Operations to Delete come through here
            List<ChangeOperation.DeleteResourceOperation> deleteOps =
                    deleteOpsMap.getOrDefault(projectName, new LinkedList<>());
            deleteOps.addAll(diffOps.stream().filter(op -> op instanceof ChangeOperation.DeleteResourceOperation)
            .map(op -> (ChangeOperation.DeleteResourceOperation)op)
            .collect(Collectors.toList()));
            deleteOpsMap.put(projectName, deleteOps);

            // Operations for Manifest come through here
            List<ChangeOperation.ManifestChangeOperation> manifestOps =
                    manifestOpsMap.getOrDefault(projectName, new LinkedList<>());
            manifestOps.addAll(diffOps.stream().filter(op -> op instanceof ChangeOperation.ManifestChangeOperation)
                    .map(op -> (ChangeOperation.ManifestChangeOperation)op)
                    .collect(Collectors.toList()));
            manifestOpsMap.put(projectName, manifestOps);
        }
        // For each listener we need to send it lists of changes it is interested in
        for(ProjectResourceListener listener : listeners) {
            ResourceFilter resourceFilter = listener.getResourceFilter();
            listener.onBeforeChanges();

            // Check the delete operations for this project
            for(Map.Entry<String, List<ChangeOperation.DeleteResourceOperation>> entry : deleteOpsMap.entrySet()) {
                // For each projectName and the list of changes in that project...
                String projectName = entry.getKey();
                List<ChangeOperation.DeleteResourceOperation> ops =
                        entry.getValue().stream()
                                .filter(op -> resourceFilter.apply(op.getResourceId()))
                                .collect(Collectors.toList());
                if (!ops.isEmpty()) {
                    listener.resourcesDeleted(projectName, ops);
                }
            }

            for(Map.Entry<String, List<ChangeOperation.CreateResourceOperation>> entry : createOpsMap.entrySet()) {
                // For each projectName and the list of changes in that project...
                String projectName = entry.getKey();
                List<ChangeOperation.CreateResourceOperation> ops =
                        entry.getValue().stream()
                                .filter(op -> resourceFilter.apply(op.getResource()))
                                .collect(Collectors.toList());
                if (!ops.isEmpty()) {
                    listener.resourcesCreated(projectName, ops);
                }
            }

            for(Map.Entry<String, List<ChangeOperation.ModifyResourceOperation>> entry : modifyOpsMap.entrySet()) {
                // For each projectName and the list of changes in that project...
                String projectName = entry.getKey();
                List<ChangeOperation.ModifyResourceOperation> ops =
                        entry.getValue().stream()
                                .filter(op -> resourceFilter.apply(op.getResource()))
                                .collect(Collectors.toList());
                if (!ops.isEmpty()) {
                    listener.resourcesModified(projectName, ops);
                }
            }

            // Manifest changes skip the resource filter, so every listener sees them.
            for(Map.Entry<String, List<ChangeOperation.ManifestChangeOperation>> entry : manifestOpsMap.entrySet()) {
                // For each projectName and the list of changes in that project...
                String projectName = entry.getKey();
                List<ChangeOperation.ManifestChangeOperation> ops = entry.getValue();
                if (!ops.isEmpty()) {
                    listener.manifestChanged(projectName, ops);
                }
            }

            listener.onAfterChanges();
        }

    }

    @Override
    public List<ProjectResource> getResourcesOfType(ResourceType type) {
        // Folders are excluded, so only actual resources of the type are returned.
        return getEffectiveResources()
                .values()
                .stream()
                .filter(r -> !r.isFolder() && Objects.equals(r.getResourceType(), type))
                .collect(Collectors.toList());
    }

    @Override
    public boolean hasResourcesOfType(ResourceType type) {
        return getEffectiveResources()
                .values()
                .stream()
                .anyMatch(r -> !r.isFolder() && Objects.equals(r.getResourceType(), type));
    }

    @Override
    public void addProjectResourceListener(ProjectResourceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeProjectResourceListener(ProjectResourceListener listener) {
        listeners.remove(listener);
    }
}
