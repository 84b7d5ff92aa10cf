package com.garvozo.ignition.designer.auth.tree;

/**
 * <p>
 * This enum is used by {@link SecurityLevelTreeNode} to keep track
 * of differences in known and persisted security levels.
 * {@link ExistsVisitor} sets tree-node state by comparing the
 * tree nodes' user-object paths with the known
 * {@code SecurityLevelConfig}s, and marks the ancestors of an
 * absent node with {@link SecurityLevelState#PARENT_OF_ABSENT}.
 * </p>
 *
 * @see ExistsVisitor
 */
public enum SecurityLevelState {

    /**
     * <p>
     * This path's element exists both in the user-object
     * tree node and in the corresponding {@code SecurityLevelConfig}.
     * </p>
     */
    PRESENT,

    /**
     * <p>
     * This path's element does not exist among the known
     * {@code SecurityLevelConfig}s.
     * </p>
     */
    ABSENT,

    /**
     * <p>
     * This path's element has been identified as a
     * parent of an absent path.
     * </p>
     */
    PARENT_OF_ABSENT
}
