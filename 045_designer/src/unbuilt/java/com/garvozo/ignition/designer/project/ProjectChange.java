/*
 * Holds the diffs returned by a project pull together with the conflict resolutions chosen for
 * individual change operations. Callers read the diffs, record a ConflictChoice per
 * ChangeOperation with putChoice, and look choices up with getChoice when applying changes. An
 * operation with no recorded choice resolves to taking the remote version.
 */
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectDiff;
import com.garvozo.ignition.common.project.resource.ProjectResource;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ProjectChange {
    private final List<ProjectDiff> diffs;
    /**
     * Keyed by the operation objects themselves, so lookups depend on ChangeOperation's equals and
     * hashCode.
     */
    private final Map<ChangeOperation, ConflictChoice> choices = new HashMap<>();

    public ProjectChange(@Nullable final List<ProjectDiff> diffs) {
        // A null argument becomes an empty list, so getProjectDiffs never returns null and isEmpty
        // reports true.
        this.diffs = (diffs != null) ? diffs : new LinkedList<>();
    }

    @Nonnull
    public List<ProjectDiff> getProjectDiffs() {
        return diffs;
    }

    public ConflictChoice getChoice(final ChangeOperation op) {
        // Each call without a stored choice builds a fresh REMOTE choice, and nothing is stored
        // for it.
        return choices.getOrDefault(op, ConflictChoice.useRemote());
    }

    public void putChoice(final ChangeOperation op, final ConflictChoice choice) {
        choices.put(op, choice);
    }

    public boolean isEmpty() {
        // allMatch on an empty stream is true, so a change with no diffs, or only empty ones,
        // counts as empty.
        return diffs.stream().allMatch(ProjectDiff::isEmpty);
    }

    /**
     * How one conflict resolves. The private constructor limits creation to the three factories,
     * so a merged resource is present only for MERGED.
     */
    public static class ConflictChoice {
        public enum Strategy {
            LOCAL,
            REMOTE,
            MERGED
        }

        private final Strategy strategy;
        private final ProjectResource merged;

        private ConflictChoice(final Strategy strategy, @Nullable final ProjectResource merged) {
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

        public static ConflictChoice useMerged(final ProjectResource resource) {
            // The assertion only runs when assertions are enabled; otherwise a null resource is
            // accepted.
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

        public ProjectResource getMerged() {
            return merged;
        }
    }
}
