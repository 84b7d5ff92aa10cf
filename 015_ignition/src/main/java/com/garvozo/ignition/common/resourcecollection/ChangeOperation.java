/*
 * Models the four kinds of change a resource collection reports: create, modify, delete and
 * manifest change. Each is a nested subclass with final fields, and static factories are the only
 * way to build them. Create, modify and delete extend ResourceChangeOperation, which derives the
 * collection name from a ResourceId. The manifest op instead holds a collection name, a manifest
 * and a base hash code. CHANGE_SORT orders a mixed list by kind, then by resource path, then by
 * manifest collection name, and throws when it compares two manifest changes for one collection.
 * Static helpers pull ids or resources out of generic ops.
 */
package com.garvozo.ignition.common.resourcecollection;

import com.google.common.base.MoreObjects;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class ChangeOperation {

    /**
     * Sort order comes from the switch in CHANGE_SORT, not from the declaration order here.
     */
    public enum OperationType {
        CREATE,
        DELETE,
        MODIFY,
        MANIFEST
    }

    /**
     * Ops without a resource id map to null and sort after all others. Resource paths use their
     * natural order.
     */
    private static final Comparator<ChangeOperation> opByResourcePath =
            Comparator.comparing(op -> op instanceof ResourceChangeOperation change ? change.getResourceId().getResourcePath() : null,
                    Comparator.nullsLast(Comparator.naturalOrder()));

    /**
     * Keys manifest ops by collection name. Resource ops map to null and go last.
     */
    private static final Comparator<ChangeOperation> opByManifestName =
            Comparator.comparing(op -> op instanceof ManifestChangeOperation manifest ? manifest.getResourceCollectionName() : null,
                    Comparator.nullsLast(Comparator.naturalOrder()));

    /**
     * Ranks kinds first: MODIFY 0, CREATE 1, DELETE 2, MANIFEST 3. A delete therefore sorts after
     * every create and modify, whatever their paths.
     */
    public static final Comparator<ChangeOperation> CHANGE_SORT = Comparator
            .comparingInt((ChangeOperation op) -> switch (op.getOperationType()) {
                case MODIFY -> 0;
                case CREATE -> 1;
                case DELETE -> 2;
                case MANIFEST -> 3;
            })
            .thenComparing((op1, op2) -> {
                // two manifest changes for the same collection cannot be ordered
                if (op1 instanceof ManifestChangeOperation manifest1 && op2 instanceof ManifestChangeOperation manifest2) {
                    if (manifest1.getResourceCollectionName().equals(manifest2.getResourceCollectionName())) {
                        // Thrown from inside the comparator, so the sort call itself fails when it
                        // compares such a pair.
                        throw new IllegalStateException("Cannot sort list of change ops with duplicate manifest changes");
                    }
                }
                // Within one kind, resource ops order by path. Two manifest ops both map to null
                // here and tie, leaving the next step to order them by collection name.
                return Objects.compare(op1, op2, opByResourcePath);
            })
            .thenComparing(opByManifestName);

    private final OperationType operationType;

    /**
     * Private, so only classes nested in ChangeOperation can extend it directly.
     */
    private ChangeOperation(@NonNull OperationType operationType) {
        this.operationType = operationType;
    }

    public @NonNull OperationType getOperationType() {
        return operationType;
    }

    public abstract String getResourceCollectionName();

    /**
     * Describes a change to a single resource.
     */
    public static abstract class ResourceChangeOperation extends ChangeOperation {

        protected ResourceChangeOperation(@NonNull OperationType operationType) {
            super(operationType);
        }

        /**
         * Every resource op resolves its collection name through this id.
         */
        public abstract @NonNull ResourceId getResourceId();

        @Override
        public String getResourceCollectionName() {
            return getResourceId().getResourceCollectionName();
        }

    }

    public static class CreateResourceOperation extends ResourceChangeOperation {

        private final Resource resource;

        private CreateResourceOperation(@NonNull Resource resource) {
            super(OperationType.CREATE);
            this.resource = resource;
        }

        /**
         * @return the {@link Resource} that will be created by this operation.
         */
        public Resource getResource() {
            return resource;
        }

        @Override
        public @NonNull ResourceId getResourceId() {
            return resource.getResourceId();
        }

        @Override
        public String toString() {
            // Prints only the id, not the resource contents.
            return MoreObjects.toStringHelper(this)
                    .add("resourceId", resource.getResourceId())
                    .toString();
        }
    }

    public static class ModifyResourceOperation extends ResourceChangeOperation {

        private final Resource resource;
        /**
         * Signature of the resource before the change. The collection diff passes the old
         * resource's signature here.
         */
        private final ResourceSignature baseSignature;

        private ModifyResourceOperation(@NonNull Resource resource, @NonNull ResourceSignature baseSignature) {
            super(OperationType.MODIFY);
            this.resource = resource;
            this.baseSignature = baseSignature;
        }

        /**
         * @return the target version of the {@link Resource} modified by this operation.
         */
        public Resource getResource() {
            return resource;
        }

        @Override
        public @NonNull ResourceId getResourceId() {
            return resource.getResourceId();
        }

        public @NonNull ResourceSignature getBaseSignature() {
            return baseSignature;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("resourceId", resource.getResourceId())
                    .toString();
        }
    }

    /**
     * Describes the <b>deletion</b> of a resource, identified by the resourceId of its signature.
     */
    public static class DeleteResourceOperation extends ResourceChangeOperation {

        private final ResourceSignature resourceSignature;

        private DeleteResourceOperation(@NonNull ResourceSignature resourceSignature) {
            super(OperationType.DELETE);
            this.resourceSignature = resourceSignature;
        }

        @Override
        public @NonNull ResourceId getResourceId() {
            // The id comes from the signature, so a delete needs no Resource instance.
            return resourceSignature.resourceId();
        }

        public ResourceSignature getResourceSignature() {
            return resourceSignature;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("resourceId", resourceSignature.resourceId())
                    .toString();
        }

    }

    /**
     * Describes a change to the manifest of a resource collection, i.e. the metadata about the collection itself.
     */
    public static class ManifestChangeOperation extends ChangeOperation {

        private final String resourceCollectionName;
        private final ResourceCollectionManifest manifest;
        /**
         * Set to the manifest's own hashCode when the two-argument constructor is used.
         */
        private final int baseHashCode;

        private ManifestChangeOperation(String collectionName, ResourceCollectionManifest manifest) {
            // For example, newManifestChangeOp(name, m) stores m.hashCode() as the base.
            this(collectionName, manifest, manifest.hashCode());
        }

        private ManifestChangeOperation(String collectionName, ResourceCollectionManifest manifest, int baseHashCode) {
            super(OperationType.MANIFEST);
            resourceCollectionName = collectionName;
            this.manifest = manifest;
            this.baseHashCode = baseHashCode;
        }

        public ResourceCollectionManifest getManifest() {
            return manifest;
        }

        public int getBaseHashCode() {
            return baseHashCode;
        }

        @Override
        public String getResourceCollectionName() {
            return resourceCollectionName;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("resourceCollection", resourceCollectionName)
                    .toString();
        }
    }

    /**
     * Create a new resource creation operation.
     *
     * @param resource the new resource to create
     * @return a new ChangeOperation
     */
    public static CreateResourceOperation newCreateOp(Resource resource) {
        return new CreateResourceOperation(resource);
    }

    /**
     * Create a new resource modify operation.
     *
     * @param resource      the target version of the resource
     * @param baseSignature the signature that this operation was created from
     * @return a new ChangeOperation
     */
    public static ModifyResourceOperation newModifyOp(Resource resource, ResourceSignature baseSignature) {
        return new ModifyResourceOperation(resource, baseSignature);
    }

    /**
     * Create a new resource delete operation.
     *
     * @param resourceSignature the signature of the resource we intend to delete
     * @return a new ChangeOperation
     */
    public static DeleteResourceOperation newDeleteOp(ResourceSignature resourceSignature) {
        return new DeleteResourceOperation(resourceSignature);
    }

    public static ManifestChangeOperation newManifestChangeOp(String collectionName, ResourceCollectionManifest manifest) {
        return new ManifestChangeOperation(collectionName, manifest);
    }

    public static ManifestChangeOperation newManifestChangeOp(String resourceCollectionName, ResourceCollectionManifest manifest, int baseHashCode) {
        return new ManifestChangeOperation(resourceCollectionName, manifest, baseHashCode);
    }

    public static @Nullable ResourceId getResourceIdFromChange(ChangeOperation op) {
        // Gives null for manifest ops, which have no resource id.
        return op instanceof ChangeOperation.ResourceChangeOperation resourceChange ? resourceChange.getResourceId() : null;
    }

    public static @Nullable Resource getResourceFromChange(ChangeOperation op) {
        // Deletes also give null, since they hold only a signature.
        if (op instanceof CreateResourceOperation create) {
            return create.getResource();
        } else if (op instanceof ModifyResourceOperation modify) {
            return modify.getResource();
        }
        return null;
    }

    public static Set<ResourceId> changeOpsToIdSet(List<ChangeOperation> changes) {
        // Drops manifest ops. An id repeated across ops collapses to one entry, and set order is
        // unspecified.
        return changes.stream()
                .filter(op -> op instanceof ChangeOperation.ResourceChangeOperation)
                .map(op -> ((ChangeOperation.ResourceChangeOperation) op).getResourceId())
                .collect(Collectors.toSet());
    }

}
