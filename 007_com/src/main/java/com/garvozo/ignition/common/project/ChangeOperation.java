/*
 * Models each change to a project as a small immutable, serializable value that is tagged with an
 * OperationType and built only through the static factories, because every constructor is private.
 * The create, modify and delete kinds share ResourceChangeOperation, which derives the project
 * name from the resource id. Manifest changes carry their own project name and a base hash.
 * CHANGE_SORT orders mixed lists by type and then by resource path, and the static helpers pull
 * ids or resources out of any operation without the caller needing to know its kind.
 */
package com.garvozo.ignition.common.project;

import com.google.common.base.MoreObjects;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceSignature;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class representing a change to a project: the creation, modification, or deletion of a single resource, or a
 * change to the project manifest.
 *
 * <p>ChangeOperation objects are serializable and immutable (in a sense). Immutable in how they do not change their
 * contents.
 */
@SuppressWarnings({"SameParameterValue", "unused"})
public abstract class ChangeOperation implements Serializable {
    private static final long serialVersionUID = 0L;

    // Declaration order does not drive sorting; CHANGE_SORT ranks types through its own typeOrder
    // list, so reordering these constants leaves the sort order unchanged.
    public enum OperationType {
        CREATE,
        DELETE,
        MODIFY,
        MANIFEST
    }

    // Order change operations so that modifications come first, then creations, deletions and manifest changes.
    public static final Comparator<ChangeOperation> CHANGE_SORT = new Comparator<ChangeOperation>() {
        // The rank is the list index, so all four types must stay listed. For example, a MODIFY op
        // (index 0) against a DELETE op (index 2) gives Integer.compare(0, 2), which is negative,
        // so the modify sorts first.
        List<OperationType> typeOrder = Arrays.asList(OperationType.MODIFY,
                OperationType.CREATE,
                OperationType.DELETE,
                OperationType.MANIFEST);

        @Override
        public int compare(ChangeOperation o1, ChangeOperation o2) {
            OperationType type1 = o1.getOperationType();
            OperationType type2 = o2.getOperationType();
            // For two ops of the same type, two manifest changes cannot be ordered and abort the
            // sort. Any other pair is ordered by resource path, and two ops on the same path
            // compare as equal.
            if (type1 == type2) {
                if (type1 == OperationType.MANIFEST) {
                    throw new IllegalStateException("Cannot sort list of change ops with duplicate manifest changes");
                }
                // Only nested classes can call the private constructor, and the only nested direct
                // subclass besides ResourceChangeOperation is the manifest op. A non-MANIFEST op
                // is therefore always a ResourceChangeOperation, and these ids are non-null.
                ProjectResourceId id1 = getResourceIdFromChange(o1);
                ProjectResourceId id2 = getResourceIdFromChange(o2);
                assert id1 != null;
                assert id2 != null;
                ResourcePath path1 = id1.getResourcePath();
                ResourcePath path2 = id2.getResourcePath();
                return path1.compareTo(path2);
            } else {
                return Integer.compare(typeOrder.indexOf(type1), typeOrder.indexOf(type2));
            }
        }
    };

    private final OperationType operationType;

    // Keeping this private limits direct subclasses to the classes nested here, which is what lets
    // the comparator and helpers treat every non-manifest op as a resource op.
    private ChangeOperation(@Nonnull OperationType operationType) {
        this.operationType = operationType;
    }

    @Nonnull
    public OperationType getOperationType() {
        return operationType;
    }

    public abstract String getProjectName();

    public abstract static class ResourceChangeOperation extends ChangeOperation {

        protected ResourceChangeOperation(@Nonnull final OperationType operationType) {
            super(operationType);
        }

        @Nonnull
        public abstract ProjectResourceId getResourceId();

        /**
         * The project name is read from the resource id rather than stored, so it always matches
         * the id of the change.
         */
        @Override
        public String getProjectName() {
            return getResourceId().getProjectName();
        }
    }

    public static class CreateResourceOperation extends ResourceChangeOperation {
        private final ProjectResource resource;

        private CreateResourceOperation(@Nonnull ProjectResource resource) {
            super(OperationType.CREATE);
            this.resource = resource;
        }

        public ProjectResource getResource() {
            return resource;
        }

        @Override
        @Nonnull
        public ProjectResourceId getResourceId() {
            return resource.getResourceId();
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("resourceId", resource.getResourceId())
                    .toString();
        }
    }

    public static class ModifyResourceOperation extends ResourceChangeOperation {
        private final ProjectResource resource;
        /**
         * This is the signature the resource had before the change. When effective state is
         * recalculated, it is the old effective resource's signature, paired with the new
         * resource.
         */
        private final ResourceSignature baseSignature;

        private ModifyResourceOperation(@Nonnull ProjectResource resource, @Nonnull ResourceSignature baseSignature) {
            super(OperationType.MODIFY);
            this.resource = resource;
            this.baseSignature = baseSignature;
        }

        public ProjectResource getResource() {
            return resource;
        }

        @Override
        @Nonnull
        public ProjectResourceId getResourceId() {
            return resource.getResourceId();
        }

        @Nonnull
        public ResourceSignature getBaseSignature() {
            return baseSignature;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("resourceId", resource.getResourceId())
                    .toString();
        }
    }

    public static class DeleteResourceOperation extends ResourceChangeOperation {
        /**
         * A delete keeps only the signature, not the resource, so its id comes from the signature
         * and getResourceFromChange yields null for it.
         */
        private final ResourceSignature resourceSignature;

        private DeleteResourceOperation(@Nonnull ResourceSignature resourceSignature) {
            super(OperationType.DELETE);
            this.resourceSignature = resourceSignature;
        }

        @Override
        @Nonnull
        public ProjectResourceId getResourceId() {
            return resourceSignature.getResourceId();
        }

        public ResourceSignature getResourceSignature() {
            return resourceSignature;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("resourceId", resourceSignature.getResourceId())
                    .toString();
        }
    }

    /**
     * A class representing a change in the manifest of a project.
     *
     * <p>It carries the manifest itself together with a base hash code. Unless given explicitly, the base hash code is
     * the hash code of the manifest passed in.
     */
    public static class ManifestChangeOperation extends ChangeOperation {
        private final String projectName;
        private final ProjectManifest manifest;
        private final int baseHashCode;

        private ManifestChangeOperation(String projectName, ProjectManifest manifest) {
            // The base hash defaults to the manifest's own hashCode, so a null manifest throws a
            // NullPointerException here; use the three-argument form to supply a different base.
            this(projectName, manifest, manifest.hashCode());
        }

        private ManifestChangeOperation(String projectName, ProjectManifest manifest, int baseHashCode) {
            super(OperationType.MANIFEST);
            this.projectName = projectName;
            this.manifest = manifest;
            this.baseHashCode = baseHashCode;
        }

        public ProjectManifest getManifest() {
            return manifest;
        }

        public int getBaseHashCode() {
            return baseHashCode;
        }

        @Override
        public String getProjectName() {
            return projectName;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("project", projectName)
                    .toString();
        }
    }

    // The factories are the only way to build operations from outside this class. They pass
    // arguments through unchecked, so null resources or signatures surface later when ids are
    // read.
    public static CreateResourceOperation newCreateOp(ProjectResource resource) {
        return new CreateResourceOperation(resource);
    }

    public static ModifyResourceOperation newModifyOp(ProjectResource resource, ResourceSignature baseSignature) {
        return new ModifyResourceOperation(resource, baseSignature);
    }

    public static DeleteResourceOperation newDeleteOp(ResourceSignature resourceSignature) {
        return new DeleteResourceOperation(resourceSignature);
    }

    public static ManifestChangeOperation newManifestChangeOp(String projectName, ProjectManifest manifest) {
        return new ManifestChangeOperation(projectName, manifest);
    }

    public static ManifestChangeOperation newManifestChangeOp(String projectName, ProjectManifest manifest, int baseHashCode) {
        return new ManifestChangeOperation(projectName, manifest, baseHashCode);
    }

    @Nullable
    public static ProjectResourceId getResourceIdFromChange(ChangeOperation op) {
        // Returns null for manifest changes, which have no resource id. Callers comparing or
        // grouping ops by id must handle that case.
        return op instanceof ResourceChangeOperation ? ((ResourceChangeOperation)op).getResourceId() : null;
    }

    @Nullable
    public static ProjectResource getResourceFromChange(ChangeOperation op) {
        // Only create and modify ops hold a full resource; delete and manifest ops both give null.
        if (op instanceof CreateResourceOperation) {
            return ((CreateResourceOperation)op).getResource();
        } else if (op instanceof ModifyResourceOperation) {
            return ((ModifyResourceOperation)op).getResource();
        } else {
            return null;
        }
    }

    // Manifest changes are dropped, and several ops on the same resource id collapse into a single
    // entry. For example, a delete and a create of one id, plus a manifest op, yield a one-element
    // set.
    public static Set<ProjectResourceId> changeOpsToIdSet(List<ChangeOperation> changes) {
        return changes.stream()
                .filter(op -> op instanceof ResourceChangeOperation)
                .map(op -> ((ResourceChangeOperation)op).getResourceId())
                .collect(Collectors.toSet());
    }
}
