/*
 * Computes and caches the effective view of a collection that draws resources from an inheritance
 * chain, and reports each change to registered listeners. calculateEffectiveState walks the
 * inheritance structure from its last entry to its first. A later collection takes over a path
 * only when the resource already holding it is overridable, and each winner is wrapped in an
 * EffectiveResource with the list of collections defining that path. The result sits in an
 * AtomicReference, built lazily on first read and rebuilt by updateEffectiveState. That method
 * diffs old against new into change operations and notifies listeners after leaving the lock. The
 * chain, the full resource map and the name come from getInheritanceStructure, getAllResources and
 * getName, which this class calls but does not define.
 */
package com.garvozo.ignition.common.resourcecollection;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.CreateResourceOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.DeleteResourceOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.ManifestChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.ModifyResourceOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Implements minimal functionality for a {@link ResourceCollection}, including listener-related behavior.
 */
public abstract class AbstractResourceCollection implements ResourceCollection {

    /**
     * Keeps the manifest and the path-to-resource map together, so one swap replaces both at once.
     */
    private record EffectiveState(NamedManifest manifest, Map<ResourcePath, Resource> resources) {
    }

    /**
     * Null until the first read or update. getEffectiveState fills it lazily and
     * updateEffectiveState replaces it.
     */
    private final AtomicReference<EffectiveState> effectiveState = new AtomicReference<>();
    /**
     * Copy-on-write lets notifyResourceListeners iterate without locking while listeners are added
     * or removed concurrently.
     */
    private final CopyOnWriteArrayList<ResourceListener> listeners = new CopyOnWriteArrayList<>();

    protected CopyOnWriteArrayList<ResourceListener> getListeners() {
        return listeners;
    }

    /**
     * Triggers the first calculation if none has run yet. The returned map is unmodifiable.
     */
    protected synchronized Map<ResourcePath, Resource> getEffectiveResources() {
        return getEffectiveState().resources();
    }

    private synchronized EffectiveState getEffectiveState() {
        // updateAndGet only calculates when the held state is null. Because the method is
        // synchronized, the calculation lambda is not raced by a second first reader.
        return effectiveState.updateAndGet(state -> Objects.requireNonNullElseGet(state, this::calculateEffectiveState));
    }

    private synchronized EffectiveState calculateEffectiveState() {
        // Reversed so iteration starts at the last entry of getInheritanceStructure and ends at
        // index 0. Index 0 is therefore examined last and takes over any path whose current holder
        // is overridable.
        List<NamedManifest> inheritanceChain = Lists.reverse(getInheritanceStructure());
        Map<ResourceId, Resource> allResources = getAllResources();

        // determine effective resource ids
        Map<ResourcePath, ResourceId> effectiveIds = new HashMap<>();
        // For each collection in the reversed chain, claims every path that collection defines.
        // Example: chain [child, parent] becomes [parent, child]; parent claims path p first, and
        // child replaces it only if parent's resource at p is overridable.
        inheritanceChain.stream()
                .map(NamedManifest::name)
                .forEach(name -> allResources.entrySet().stream()
                        .filter(e -> e.getKey().getResourceCollectionName().equals(name))
                        .filter(e -> {
                            ResourceId resourceId = e.getKey();
                            ResourcePath resourcePath = resourceId.getResourcePath();
                            if (effectiveIds.containsKey(resourcePath)) {
                                ResourceId effectiveId = effectiveIds.get(resourcePath);
                                Resource existing = allResources.get(effectiveId);
                                // A missing resource for the claimed id counts as not overridable,
                                // so the earlier claim stays.
                                return existing != null && existing.isOverridable();
                            }
                            return true;
                        })
                        .forEach(e -> effectiveIds.put(e.getKey().getResourcePath(), e.getKey())));

        // define the order in which resource collections are examined
        Map<String, Integer> inheritanceOrder = new HashMap<>();
        // Rank is the position in the reversed chain, e.g. [parent, child] gives parent 0 and
        // child 1.
        for (int i = 0; i < inheritanceChain.size(); i++) {
            inheritanceOrder.put(inheritanceChain.get(i).name(), i);
        }

        // for each resource path, create a list describing which collections define the resource
        Map<ResourcePath, LinkedList<String>> definedBy = new HashMap<>();
        allResources.keySet().stream()
                // sort by inheritance order; pushing puts the most derived collection first
                .sorted(Comparator.comparingInt(id -> inheritanceOrder.get(id.getResourceCollectionName())))
                .forEach(resourceId -> {
                    String collectionName = resourceId.getResourceCollectionName();
                    // push adds at the head. With parent (0) visited before child (1), the list
                    // for a shared path ends up [child, parent].
                    definedBy.computeIfAbsent(resourceId.getResourcePath(), k -> new LinkedList<>()).push(collectionName);
                });
        // Each winning resource is wrapped with this collection's name, the resource chosen for
        // its path, and its definedBy list.
        String resourceCollectionName = getName();
        Map<ResourcePath, Resource> effectiveResources = Collections.unmodifiableMap(effectiveIds.entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey, e -> new EffectiveResource(resourceCollectionName, allResources.get(e.getValue()), definedBy.get(e.getKey())))
        ));
        // getInheritanceStructure is read a second time, and its element 0 supplies the effective
        // manifest. An empty structure therefore throws IndexOutOfBoundsException here.
        return new EffectiveState(getInheritanceStructure().get(0), effectiveResources);
    }

    @Override
    public List<Resource> getResources() {
        // Returns a new mutable list on each call. Its order follows the effective map built by
        // Collectors.toMap, so it is unspecified.
        return new ArrayList<>(getEffectiveResources().values());
    }

    protected ResourceCollectionDiff.EffectiveDiff updateEffectiveState() {
        // Same as the overload below, with no context object.
        return updateEffectiveState(null);
    }

    protected ResourceCollectionDiff.EffectiveDiff updateEffectiveState(@Nullable Object contextObject) {
        ResourceCollectionDiff.EffectiveDiff diff;
        // Recalculation, swap and diff run under the lock, so each diff compares against the state
        // installed just before it. Listener callbacks run only after the lock is released.
        synchronized (this) {
            EffectiveState newEffectiveState = calculateEffectiveState();
            // getAndSet returns null if the state was never read. The diff then reports every path
            // as a create and reports the manifest as changed.
            EffectiveState oldEffectiveState = effectiveState.getAndSet(newEffectiveState);
            List<ChangeOperation> effectiveChangeOperations = calculateChangeOperations(oldEffectiveState, newEffectiveState);
            diff = ResourceCollectionDiff.newEffectiveDiff(getName(), effectiveChangeOperations);
        }
        notifyResourceListeners(Collections.singletonList(diff), contextObject);
        return diff;
    }

    /**
     * Emits creates, then deletes, then modifies, then at most one manifest change. Callers
     * needing another order can sort with ChangeOperation.CHANGE_SORT.
     */
    private static List<ChangeOperation> calculateChangeOperations(EffectiveState oldEffectiveState, EffectiveState newEffectiveState) {
        // there is no old state before the first calculation
        Map<ResourcePath, Resource> oldEffectiveResources = oldEffectiveState != null ? oldEffectiveState.resources() : Collections.emptyMap();
        Map<ResourcePath, Resource> newEffectiveResources = newEffectiveState.resources();

        List<ChangeOperation> effectiveChangeOperations = new ArrayList<>();
        // create new ops for all added item in new state
        Sets.difference(newEffectiveResources.keySet(), oldEffectiveResources.keySet()).stream()
                .map(path -> {
                    Resource resource = newEffectiveResources.get(path);
                    return ChangeOperation.newCreateOp(resource);
                })
                .forEach(effectiveChangeOperations::add);

        // create delete ops for all removed items in old state
        Sets.difference(oldEffectiveResources.keySet(), newEffectiveResources.keySet()).stream()
                .map(path -> {
                    Resource resource = oldEffectiveResources.get(path);
                    // A delete carries only the old signature, since the resource is absent from
                    // the new state.
                    return ChangeOperation.newDeleteOp(resource.getResourceSignature());
                })
                .forEach(effectiveChangeOperations::add);

        // create modify ops for anything left
        Sets.intersection(oldEffectiveResources.keySet(), newEffectiveResources.keySet()).stream()
                .filter(path -> {
                    ResourceSignature oldSignature = oldEffectiveResources.get(path).getResourceSignature();
                    ResourceSignature newSignature = newEffectiveResources.get(path).getResourceSignature();
                    // A path present in both states yields an op only when the signatures differ;
                    // equal signatures count as unchanged.
                    return !Objects.equals(oldSignature, newSignature);
                })
                .map(path -> {
                    Resource oldResource = oldEffectiveResources.get(path);
                    Resource resource = newEffectiveResources.get(path);
                    // The old resource's signature becomes the base signature of the modify op.
                    return ChangeOperation.newModifyOp(resource, oldResource.getResourceSignature());
                })
                .forEach(effectiveChangeOperations::add);

        NamedManifest oldManifest = oldEffectiveState != null ? oldEffectiveState.manifest() : null;
        NamedManifest newManifest = newEffectiveState.manifest();

        // NamedManifest equality decides. On the first calculation oldManifest is null, so any
        // non-null new manifest is reported.
        if (!Objects.equals(oldManifest, newManifest)) {
            // report a manifest change when the effective manifest differs
            ManifestChangeOperation changeOp = ChangeOperation.newManifestChangeOp(newManifest.name(), newManifest.manifest());
            effectiveChangeOperations.add(changeOp);
        }

        return effectiveChangeOperations;
    }

    private void notifyResourceListeners(List<ResourceCollectionDiff> diffs, @Nullable Object contextObject) {
        // For a null or empty list nothing is sent, not even onBeforeChanges.
        if (diffs == null || diffs.isEmpty()) return;

        // Ops are grouped by collection name and by kind, so each listener gets at most one call
        // per collection and kind.
        Map<String, List<CreateResourceOperation>> createOpsMap = new HashMap<>();
        Map<String, List<ModifyResourceOperation>> modifyOpsMap = new HashMap<>();
        Map<String, List<DeleteResourceOperation>> deleteOpsMap = new HashMap<>();
        Map<String, List<ManifestChangeOperation>> manifestOpsMap = new HashMap<>();

        for (ResourceCollectionDiff diff : diffs) {
            String resourceCollectionName = diff.getResourceCollectionName();

            List<ChangeOperation> diffOps = diff.getChangeOperations();

            // getOrDefault followed by put merges ops from several diffs naming the same
            // collection into one list. A kind with no ops still gets an empty list, which
            // notifyListener skips.
            List<CreateResourceOperation> createOps = createOpsMap.getOrDefault(resourceCollectionName, new LinkedList<>());
            createOps.addAll(diffOps.stream()
                    .filter(CreateResourceOperation.class::isInstance)
                    .map(op -> (CreateResourceOperation) op)
                    .toList());
            createOpsMap.put(resourceCollectionName, createOps);

            List<ModifyResourceOperation> modifyOps = modifyOpsMap.getOrDefault(resourceCollectionName, new LinkedList<>());
            modifyOps.addAll(diffOps.stream()
                    .filter(ModifyResourceOperation.class::isInstance)
                    .map(op -> (ModifyResourceOperation) op)
                    .toList());
            modifyOpsMap.put(resourceCollectionName, modifyOps);

            List<DeleteResourceOperation> deleteOps = deleteOpsMap.getOrDefault(resourceCollectionName, new LinkedList<>());
            deleteOps.addAll(diffOps.stream()
                    .filter(DeleteResourceOperation.class::isInstance)
                    .map(op -> (DeleteResourceOperation) op)
                    .toList());
            deleteOpsMap.put(resourceCollectionName, deleteOps);

            List<ManifestChangeOperation> manifestOps = manifestOpsMap.getOrDefault(resourceCollectionName, new LinkedList<>());
            manifestOps.addAll(diffOps.stream()
                    .filter(ManifestChangeOperation.class::isInstance)
                    .map(op -> (ManifestChangeOperation) op)
                    .toList());
            manifestOpsMap.put(resourceCollectionName, manifestOps);
        }

        // One context is built and shared by every listener in this round.
        ResourceChangeContext context = ResourceChangeContext.forContextObject(contextObject);
        // Listeners are called one after another on the calling thread. If one throws, the
        // exception leaves this loop after that listener's onAfterChanges has run, and later
        // listeners are not called.
        for (ResourceListener listener : listeners) {
            notifyListener(listener, deleteOpsMap, createOpsMap, modifyOpsMap, manifestOpsMap, context);
        }
    }

    private void notifyListener(
            ResourceListener listener,
            Map<String, List<DeleteResourceOperation>> deletes,
            Map<String, List<CreateResourceOperation>> creates,
            Map<String, List<ModifyResourceOperation>> modifies,
            Map<String, List<ManifestChangeOperation>> manifestChanges,
            ResourceChangeContext context) {

        // The filter is read once, before onBeforeChanges.
        ResourceFilter resourceFilter = listener.getResourceFilter();

        try {
            // Delivery order is fixed: deletes, then creates, then modifies, then manifest
            // changes, between onBeforeChanges and onAfterChanges.
            listener.onBeforeChanges(context);

            for (var entry : deletes.entrySet()) {
                String collectionName = entry.getKey();
                List<DeleteResourceOperation> ops = entry.getValue().stream()
                        .filter(op -> resourceFilter.apply(op.getResourceId()))
                        .toList();

                if (!ops.isEmpty()) {
                    listener.resourcesDeleted(collectionName, ops);
                }
            }

            for (var entry : creates.entrySet()) {
                String collectionName = entry.getKey();
                List<CreateResourceOperation> ops = entry.getValue().stream()
                        .filter(op -> resourceFilter.apply(op.getResource()))
                        .toList();

                if (!ops.isEmpty()) {
                    listener.resourcesCreated(collectionName, ops);
                }
            }

            for (var entry : modifies.entrySet()) {
                String collectionName = entry.getKey();
                List<ModifyResourceOperation> ops = entry.getValue().stream()
                        .filter(op -> resourceFilter.apply(op.getResource()))
                        .toList();

                if (!ops.isEmpty()) {
                    listener.resourcesModified(collectionName, ops);
                }
            }

            for (var entry : manifestChanges.entrySet()) {
                String collectionName = entry.getKey();
                // Manifest changes skip the resource filter.
                List<ManifestChangeOperation> ops = entry.getValue();

                if (!ops.isEmpty()) {
                    listener.manifestChanged(collectionName, ops);
                }
            }
        } finally {
            // Runs even when onBeforeChanges or a callback throws; the exception still propagates
            // afterwards.
            listener.onAfterChanges();
        }
    }

    @Override
    public List<Resource> getResourcesOfType(ResourceType type) {
        // Folders are excluded even when their type matches. Results are sorted by path and
        // returned in an unmodifiable list.
        return getEffectiveResources().values().stream()
                .filter(r -> !r.isFolder() && Objects.equals(r.getResourceType(), type))
                .sorted(Comparator.comparing(Resource::getResourcePath))
                .toList();
    }

    @Override
    public boolean hasResourcesOfType(ResourceType type) {
        // Same test as getResourcesOfType, but it stops at the first match without building a
        // list.
        return getEffectiveResources().values().stream()
                .anyMatch(r -> !r.isFolder() && Objects.equals(r.getResourceType(), type));
    }

    @Override
    public void addResourceListener(ResourceListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice per change.
        listeners.add(listener);
    }

    @Override
    public void removeResourceListener(ResourceListener listener) {
        // CopyOnWriteArrayList.remove drops only the first matching entry, so a listener added
        // twice stays registered once.
        listeners.remove(listener);
    }

}
