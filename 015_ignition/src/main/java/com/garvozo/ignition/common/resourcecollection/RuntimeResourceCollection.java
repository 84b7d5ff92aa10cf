/*
 * Keeps a layered collection of resources in memory: an ordered list of named manifests, with this
 * collection first and then each inherited parent up the chain, plus one map from ResourceId to
 * Resource that holds the resources of every layer. createAndValidate builds the collection and
 * checks the chain. applyChange then changes the map and the manifest list under the instance lock
 * and hands over to updateEffectiveState. getResource, browse and the effective snapshot methods
 * read through getEffectiveResources, which is keyed by ResourcePath. getSnapshots records the raw
 * state of each layer, while diff compares the effective view with an earlier EffectiveSnapshot
 * and produces create, delete, modify and manifest operations.
 */
package com.garvozo.ignition.common.resourcecollection;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class RuntimeResourceCollection extends AbstractResourceCollection {

    /**
     * Every log line carries the first manifest's name under the key project-name.
     */
    private final LoggerEx logger;
    /**
     * Ordered from child to parent, and index 0 supplies this collection's name and manifest.
     * Because the list is copy-on-write, each set in applyChange copies the array, and
     * unsynchronized readers that are iterating see the array as it was when they began.
     */
    private final CopyOnWriteArrayList<NamedManifest> manifests;
    /**
     * Holds the raw resources of all layers keyed by ResourceId, not the effective view.
     * ConcurrentHashMap rejects null keys and values, so a create or modify that carries a null
     * resource throws NullPointerException.
     */
    private final Map<ResourceId, Resource> resources = new ConcurrentHashMap<>();

    /**
     * Creates a RuntimeResourceCollection given the provided manifest list and initial resources.
     * This will validate that the manifests are arranged in the proper sequence, that is that
     * each manifest's `parent` entry correctly AND only reference the next item in the list.
     * The entries of the resources map are copied into this collection.
     * @param manifestList The manifests in order from child to parent.
     * @param resources The map containing the initial resources of this project.
     */
    public static RuntimeResourceCollection createAndValidate(
            @NonNull List<NamedManifest> manifestList,
            @NonNull Map<ResourceId, Resource> resources
    ) throws ResourceCollectionInvalidException {
        // These checks run before construction because the constructor reads manifestList.get(0)
        // for the logger, which would fail with an index error on an empty list.
        Preconditions.checkNotNull(manifestList, "manifestList must be non-null");
        Preconditions.checkNotNull(resources, "resources must be non-null");
        Preconditions.checkArgument(!manifestList.isEmpty(), "manifestList cannot be empty");
        // Validation runs on the instance once it is built; if it throws, the instance is dropped
        // and the exception reaches the caller.
        return new RuntimeResourceCollection(manifestList, resources).validateOrThrow();

    }

    public RuntimeResourceCollection(
            @NonNull List<NamedManifest> manifestList,
            @NonNull Map<ResourceId, Resource> resources
    ) {
        // The list is copied, so later changes to the caller's list and to this collection's list
        // do not affect each other.
        this.manifests = new CopyOnWriteArrayList<>(manifestList);
        // Only the map entries are copied; the Resource objects are shared with the caller's map.
        this.resources.putAll(resources);
        this.logger = LoggerEx.newBuilder()
            .mdcContext("project-name", manifestList.get(0).name())
            .build("RuntimeProject");
    }

    /**
     * Validates that the manifests are arranged in the proper sequence, that is that
     * each manifest's `parent` entry correctly AND only references the next item in the list.
     * @return `this` iff this collection is valid, else empty.
     */
    public Optional<RuntimeResourceCollection> validate() {
        try {
            // Any Throwable, runtime errors included, becomes an empty Optional, so the reason for
            // the failure is not kept; validateOrThrow reports it.
            return Optional.of(validateOrThrow());
        } catch (Throwable t) {
            return Optional.empty();
        }
    }


    /**
     * Walks the list once and compares each manifest's declared parent with the name of the next
     * entry. For example, [A with parent "B", B with parent "C", C with parent ""] passes, but if
     * B declared parent "D" this throws at index 1 with expected 'D' but found 'C'.
     */
    public RuntimeResourceCollection validateOrThrow() throws ResourceCollectionInvalidException {
        for (int i = 0; i < manifests.size(); i++) {
            boolean last = i == manifests.size() - 1;
            String thisName = manifests.get(i).name();
            String expectedParentName = manifests.get(i).manifest().parent();
            // The last entry has no next entry, so its declared parent must be exactly the empty
            // string.
            String actualParentName = last ? "" : manifests.get(i + 1).name();

            if (!Objects.equals(expectedParentName, actualParentName)) {
                throw new ResourceCollectionInvalidException(String.format(
                        "Resource collection '%s' expected parent '%s' but found '%s'",
                        thisName,
                        expectedParentName,
                        actualParentName
                ));
            }

            // Every entry after the first is named as some entry's parent and must be inheritable;
            // the first entry's own inheritable flag is not checked.
            if (!last) {
                boolean parentInheritable = manifests.get(i + 1).manifest().inheritable();
                if (!parentInheritable) {
                    throw new ResourceCollectionInvalidException(String.format(
                            "Resource collection '%s' specifies a parent that is not inheritable: '%s'",
                            thisName,
                            actualParentName
                    ));
                }
            }
        }

        return this;
    }

    @Override
    public String getName() {
        // applyChange only replaces manifest entries, so the list size fixed at construction never
        // changes and index 0 stays filled.
        return manifests.get(0).name();
    }

    @Override
    public ResourceCollectionManifest getManifest() {
        return manifests.get(0).manifest();
    }

    @Override
    public List<NamedManifest> getInheritanceStructure() {
        // This is a read-only view over the live list, so later manifest replacements show through
        // it.
        return Collections.unmodifiableList(manifests);
    }

    @Override
    public Map<ResourceId, Resource> getAllResources() {
        // Returns a read-only live view of the raw per-layer map keyed by ResourceId, unlike
        // getResource and browse, which use the effective map keyed by ResourcePath.
        return Collections.unmodifiableMap(resources);
    }

    @Override
    public Optional<Resource> getResource(ResourcePath path) {
        return Optional.ofNullable(getEffectiveResources().get(path));
    }

    @Override
    public Optional<List<Resource>> browse(@NonNull ResourcePath path) {
        // The Optional is always present, and a path with no children gives an empty list.
        // ResourcePath.isParentOf picks the direct children: a module root lists its resource type
        // roots, and other paths list paths of the same type that are one component deeper.
        return Optional.of(
                getEffectiveResources().values().stream().filter(resource -> path.isParentOf(resource.getResourcePath())).toList()
        );
    }

    @Override
    public List<Snapshot> getSnapshots() {
        // Groups each raw resource's signature by the collection named in its ResourceId, then
        // builds one Snapshot per manifest in list order. A layer with no resources gets an empty
        // set from the multimap, and resources naming a collection outside the manifest list are
        // left out.
        SetMultimap<String, ResourceSignature> signatures = HashMultimap.create();

        resources.forEach((key, value) -> {
            String projectName = key.getResourceCollectionName();
            ResourceSignature signature = value.getResourceSignature();
            signatures.put(projectName, signature);
        });

        return manifests.stream()
                .map(namedManifest ->
                        new Snapshot(namedManifest.name(), namedManifest.manifest(), signatures.get(namedManifest.name()))
                )
                .toList();
    }


    /**
     * Applies changes to this project's current state and, if any of the diffs carried changes,
     * updates the effective state.
     *
     * @param diffs The original diffs from the caller.
     */
    public ResourceCollectionDiff.EffectiveDiff applyChange(List<ResourceCollectionDiff.AbsoluteDiff> diffs) {
        // This overload is not synchronized itself but delegates to the synchronized overload with
        // a null context object.
        return applyChange(diffs, null);
    }

    /**
     * Applies changes to this project's current state and, if any of the diffs carried changes,
     * updates the effective state.
     *
     * @param diffs The original diffs from the caller.
     * @param contextObject optional context object to associate with the effect of the operations and pass to
     *                      the effective state update.
     */
    public synchronized ResourceCollectionDiff.EffectiveDiff applyChange(List<ResourceCollectionDiff.AbsoluteDiff> diffs,
            @Nullable Object contextObject) {
        // Operations are applied in order across all diffs, so a later operation on the same
        // ResourceId wins. Operation types other than the four handled here are skipped.
        for (ResourceCollectionDiff diff : diffs) {
            for (ChangeOperation operation : diff.getChangeOperations()) {
                if (operation instanceof ChangeOperation.CreateResourceOperation createOperation) {
                    // A create for an id that already exists replaces the existing resource
                    // without any log above trace level.
                    resources.put(createOperation.getResourceId(), createOperation.getResource());
                    logger.tracef("Added resource with path %s to resource collection %s",
                            createOperation.getResourceId().getResourcePath(), this.getName());
                } else if (operation instanceof ChangeOperation.DeleteResourceOperation deleteOperation) {
                    Resource deletionResult = resources.remove(deleteOperation.getResourceId());
                    if (deletionResult == null) {
                        logger.debugf("Tried to delete non-existent resource %s from resource collection %s",
                                deleteOperation.getResourceId().getResourcePath(), this.getName());
                    } else {
                        logger.tracef("Deleted resource with path %s from resource collection %s",
                                deleteOperation.getResourceId().getResourcePath(), this.getName());
                    }
                } else if (operation instanceof ChangeOperation.ModifyResourceOperation modifyOperation) {
                    // put both replaces and inserts, so a modify of a missing id still adds the
                    // resource and only logs a warning.
                    Resource modifyResult = resources.put(modifyOperation.getResourceId(), modifyOperation.getResource());
                    if (modifyResult == null) {
                        logger.warnf("Tried to modify non-existent resource %s in resource collection %s. Will add instead.",
                                modifyOperation.getResourceId(), this.getName());
                    } else {
                        logger.tracef("Replaced resource with path %s in resource collection %s",
                                modifyOperation.getResourceId().getResourcePath(), this.getName());
                    }
                } else if (operation instanceof ChangeOperation.ManifestChangeOperation manifestChangeOperation) {
                    String changedName = manifestChangeOperation.getResourceCollectionName();
                    ResourceCollectionManifest changedManifest = manifestChangeOperation.getManifest();

                    // Finds the entry with a linear search by name. The replacement keeps the
                    // entry's position, so the child-to-parent order is unchanged, and a name that
                    // is not in the list changes nothing.
                    int foundIndex = -1;
                    for (int i = 0; i < manifests.size(); i++) {
                        if (Objects.equals(changedName, manifests.get(i).name())) {
                            foundIndex = i;
                            break;
                        }
                    }

                    if (foundIndex >= 0) {
                        manifests.set(foundIndex, new NamedManifest(changedName, changedManifest));
                    } else {
                        logger.tracef("ManifestChangeOperation indicates missing resource collection %s", changedName);
                    }
                }
            }
        }

        // updateEffectiveState runs only when at least one diff is not empty. Otherwise an empty
        // EffectiveDiff named after this collection is returned and the effective state is left as
        // it is.
        if (diffs.stream().anyMatch(d -> !d.isEmpty())) {
            // If any of the diffs carried actual change operations, update with the effective representation
            return updateEffectiveState(contextObject);
        } else {
            return ResourceCollectionDiff.newEffectiveDiff(getName(), Collections.emptyList());
        }
    }

    /**
     * Synchronized on the same lock as applyChange, so the effective resources, manifest and
     * parent names are read without a change applied in between.
     */
    public synchronized EffectiveSnapshot getEffectiveSnapshot() {
        // The signatures are collected into a set, so equal signatures collapse into one.
        var resourceSignatures = getEffectiveResources().values().stream()
                .map(Resource::getResourceSignature)
                .collect(Collectors.toSet());

        return new EffectiveSnapshot(getName(), getManifest(), resourceSignatures, getParentCollectionNames());
    }

    private List<String> getParentCollectionNames() {
        // Skips index 0, so [A, B, C] gives [B, C].
        return manifests.stream().skip(1).map(NamedManifest::name).toList();
    }

    public synchronized ResourceCollectionDiff.EffectiveDiff diff(EffectiveSnapshot effectiveSnapshot)
            throws DiffException {
        String name = getName();
        // A mismatched name throws IllegalArgumentException, while a changed hierarchy below
        // throws the checked DiffException.
        Preconditions.checkArgument(
                Objects.equals(name, effectiveSnapshot.getResourceCollectionName()),
                "this resource collection name (%s) differs from snapshot collection name (%s)",
                name,
                effectiveSnapshot.getResourceCollectionName()
        );

        List<String> inheritedCollections = getParentCollectionNames();

        // List equality depends on order, so the same parents in a different order also fail.
        if (!Objects.equals(inheritedCollections, effectiveSnapshot.getParentCollections())) {
            throw new DiffException(
                    "diff failed: resource collection hierarchy changed",
                    inheritedCollections,
                    effectiveSnapshot.getParentCollections()
            );
        }

        Map<ResourcePath, Resource> currentResources = getEffectiveResources();

        // Collectors.toMap, used here and for the current signatures, throws IllegalStateException
        // when two signatures share a ResourceId.
        Map<ResourceId, ResourceSignature> snapshotSignatures = effectiveSnapshot.getSignatures()
                .stream()
                .collect(Collectors.toMap(ResourceSignature::resourceId, rs -> rs));

        Map<ResourceId, ResourceSignature> currentSignatures = currentResources.values().stream()
                .map(Resource::getResourceSignature)
                .collect(Collectors.toMap(ResourceSignature::resourceId, rs -> rs));

        // For example, current {a:s1, b:s2} and snapshot {b:s3, c:s4} give create a, delete c and
        // modify b against s3, followed by a manifest change if the manifests differ. The groups
        // come in that order, but the order within each group follows hash set iteration and is
        // not fixed.
        List<ChangeOperation> changeOperations = new ArrayList<>();

        // Create resources that we have that the snapshot does not
        Sets.difference(currentSignatures.keySet(), snapshotSignatures.keySet()).forEach(id -> {
            // The effective map is keyed by path, so the id's path is used to fetch the resource
            // to create.
            Resource resource = currentResources.get(id.getResourcePath());
            changeOperations.add(ChangeOperation.newCreateOp(resource));
        });

        // Delete resources that we don't have that the snapshot does
        Sets.difference(snapshotSignatures.keySet(), currentSignatures.keySet()).forEach(id -> {
            ResourceSignature signature = snapshotSignatures.get(id);
            // No current resource exists for this id, so the delete is built from the snapshot's
            // signature.
            changeOperations.add(ChangeOperation.newDeleteOp(signature));
        });

        // Modify resources that are in both but with different signatures; our version is pushed.
        Sets.intersection(currentSignatures.keySet(), snapshotSignatures.keySet()).forEach(id -> {
            ResourceSignature currentSignature = currentSignatures.get(id);
            ResourceSignature snapshotSignature = snapshotSignatures.get(id);
            if (!Objects.equals(currentSignature, snapshotSignature)) {
                Resource currentResource = currentResources.get(currentSignature.resourceId().getResourcePath());
                // Passes our resource together with the snapshot's signature for the same id.
                changeOperations.add(ChangeOperation.newModifyOp(currentResource, snapshotSignature));
            }
        });

        ResourceCollectionManifest manifest = getManifest();
        // Only this collection's manifest is compared; parent layers are compared by name alone in
        // the hierarchy check.
        if (!Objects.equals(manifest, effectiveSnapshot.getManifest())) {
            changeOperations.add(ChangeOperation.newManifestChangeOp(name, manifest));
        }

        return ResourceCollectionDiff.newEffectiveDiff(name, changeOperations);
    }

    /**
     * Thrown by diff when the parent name lists differ, and it carries both lists so the caller
     * can inspect them.
     */
    public static class DiffException extends Exception {
        private final List<String> currentHierarchy;
        private final List<String> snapshotHierarchy;

        public DiffException(String message, List<String> currentHierarchy, List<String> snapshotHierarchy) {
            super(message);

            this.currentHierarchy = currentHierarchy;
            this.snapshotHierarchy = snapshotHierarchy;
        }

        public List<String> getCurrentHierarchy() {
            return currentHierarchy;
        }

        public List<String> getSnapshotHierarchy() {
            return snapshotHierarchy;
        }
    }

    /**
     * This type extends Snapshot by including in the snapshot the list of parent collections.
     */
    public static class EffectiveSnapshot extends Snapshot {

        /**
         * Parent names in child-to-parent order, without this collection's own name.
         */
        private final ImmutableList<String> parentCollections;

        public EffectiveSnapshot(
                @NonNull String resourceCollectionName,
                @NonNull ResourceCollectionManifest resourceCollectionManifest,
                @NonNull Set<ResourceSignature> signatures,
                @NonNull Collection<String> parentCollections
        ) {
            super(resourceCollectionName, resourceCollectionManifest, signatures);
            // Copied, so later changes to the passed collection do not reach the snapshot. equals
            // and hashCode come from Snapshot and ignore this list.
            this.parentCollections = ImmutableList.copyOf(parentCollections);
        }

        public ImmutableList<String> getParentCollections() {
            return parentCollections;
        }
    }
}
