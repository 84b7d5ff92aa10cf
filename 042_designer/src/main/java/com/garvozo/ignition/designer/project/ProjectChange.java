package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * This class encapsulates a project push and all its associated state,
 * either in progress or not yet pushed.
 */
public class ProjectChange {

    private final List<ResourceCollectionDiff> diffs;

    private final Map<ChangeOperation, ConflictChoice> choices = new HashMap<>();

    public ProjectChange(@Nullable List<ResourceCollectionDiff> diffs) {
        // A null list becomes an empty one, so getProjectDiffs never returns null and isEmpty
        // holds for no diffs.
        this.diffs = diffs != null ? diffs : new LinkedList<>();
    }

    /**
     * @return the known project diffs in this change.
     */
    public @NonNull List<ResourceCollectionDiff> getProjectDiffs() {
        return diffs;
    }

    /**
     * Operations with no recorded choice default to the remote side.
     */
    public ConflictChoice getChoice(ChangeOperation op) {
        return choices.getOrDefault(op, ConflictChoice.useRemote());
    }

    /**
     * Choices are keyed by the operation object, so lookup depends on ChangeOperation's equals and
     * hashCode.
     */
    public void putChoice(ChangeOperation op, ConflictChoice choice) {
        choices.put(op, choice);
    }

    /**
     * True when every diff is empty, and also when there are no diffs at all.
     */
    public boolean isEmpty() {
        return diffs.stream().allMatch(ResourceCollectionDiff::isEmpty);
    }

    /**
     * A ConflictChoice is a chosen strategy for a certain {@link ChangeOperation}.
     * The remote may win (the default), the local may win, or they may be merged together.
     */
    public static class ConflictChoice {

        private final Strategy strategy;
        private final Resource merged;

        public enum Strategy {
            LOCAL,
            REMOTE,
            MERGED
        }

        /**
         * merged is non-null only for the MERGED strategy. The factories below enforce this.
         */
        private ConflictChoice(Strategy strategy, @Nullable Resource merged) {
            this.strategy = strategy;
            this.merged = merged;
        }

        public Strategy getStrategy() {
            return strategy;
        }

        public static ConflictChoice useLocal() {
            return new ConflictChoice(Strategy.LOCAL, null);
        }

        public static ConflictChoice useRemote() {
            return new ConflictChoice(Strategy.REMOTE, null);
        }

        /**
         * The null check is an assert, so it runs only when assertions are enabled.
         */
        public static ConflictChoice useMerged(Resource resource) {
            assert resource != null;
            return new ConflictChoice(Strategy.MERGED, resource);
        }

        public boolean isUseLocal() {
            return strategy == Strategy.LOCAL;
        }

        public boolean isUseRemote() {
            return strategy == Strategy.REMOTE;
        }

        public boolean isMerged() {
            return strategy == Strategy.MERGED;
        }

        public Resource getMerged() {
            return merged;
        }
    }

}
