package com.garvozo.ignition.common.resourcecollection;

import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;

/**
 * Represents a diff on a resource collection as a list of change operations. A diff is either absolute or
 * effective.
 */
public abstract class ResourceCollectionDiff {

    private final String resourceCollectionName;
    private final List<ChangeOperation> changeOperations;

    /**
     * The constructor is private, so AbsoluteDiff and EffectiveDiff are the only subclasses.
     * Exactly one of isAbsoluteDiff and isEffectiveDiff is true for any diff.
     */
    private ResourceCollectionDiff(String resourceCollectionName, List<ChangeOperation> changeOperations) {
        this.resourceCollectionName = resourceCollectionName;
        // The list is kept as given, not copied, so later changes the caller makes to it show in
        // this diff.
        this.changeOperations = changeOperations;
    }

    public boolean isEmpty() {
        return changeOperations.isEmpty();
    }

    public String getResourceCollectionName() {
        return resourceCollectionName;
    }

    /**
     * Gets the change operations of this diff.
     *
     * @return an unmodifiable view of the change operations.
     */
    public List<ChangeOperation> getChangeOperations() {
        // A read-only view over the stored list. Callers cannot add or remove operations through
        // it, but it follows changes to the underlying list.
        return Collections.unmodifiableList(changeOperations);
    }

    public boolean isAbsoluteDiff() {
        return (this instanceof AbsoluteDiff);
    }

    public boolean isEffectiveDiff() {
        return (this instanceof EffectiveDiff);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("resourceCollection", resourceCollectionName)
            .add("changes", changeOperations)
            .toString();
    }

    /**
     * Static factory method for creating diffs
     */
    public static AbsoluteDiff newAbsoluteDiff(String resourceCollectionName, List<ChangeOperation> changeOperations) {
        // Defaults hierarchyWasChanged to false.
        return new AbsoluteDiff(resourceCollectionName, changeOperations, false);
    }

    public static AbsoluteDiff newAbsoluteDiff(
        String resourceCollectionName,
        List<ChangeOperation> changeOperations,
        boolean hierarchyWasChanged
    ) {
        return new AbsoluteDiff(resourceCollectionName, changeOperations, hierarchyWasChanged);
    }

    public static EffectiveDiff newEffectiveDiff(
        String resourceCollectionName,
        List<ChangeOperation> changeOperations
    ) {
        return new EffectiveDiff(resourceCollectionName, changeOperations);
    }

    /**
     * An absolute diff on a resource collection.
     */
    public static final class AbsoluteDiff extends ResourceCollectionDiff {

        private final boolean hierarchyWasChanged;

        /**
         * Package-private; outside this package, diffs are created through the static factories.
         */
        AbsoluteDiff(
            String resourceCollectionName,
            List<ChangeOperation> changeOperations,
            boolean hierarchyWasChanged
        ) {
            super(resourceCollectionName, changeOperations);
            this.hierarchyWasChanged = hierarchyWasChanged;
        }

        /**
         * Whether the inheritance hierarchy was changed as part of this diff.
         */
        public boolean isHierarchyChanged() {
            return hierarchyWasChanged;
        }
    }

    /**
     * An effective diff on a resource collection.
     */
    public static final class EffectiveDiff extends ResourceCollectionDiff {

        EffectiveDiff(String resourceCollectionName, List<ChangeOperation> changeOperations) {
            super(resourceCollectionName, changeOperations);
        }
    }

}
