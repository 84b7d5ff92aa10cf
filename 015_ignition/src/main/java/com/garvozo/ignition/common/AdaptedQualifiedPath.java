package com.garvozo.ignition.common;

import java.io.IOException;
import java.util.Objects;

/**
 * A qualified path that keeps a reference to the original path it was adapted from.
 *
 * The AdaptedQualifiedPath pairs these so the system can:
 * 1. Use the adapted path for actual operations
 * 2. Know the original path it came from
 *
 * Original paths may themselves be adapted paths; the chain can be unwrapped to the deepest original.
 */
public class AdaptedQualifiedPath extends QualifiedPath {
    /**
     * Bounds how many AdaptedQualifiedPath layers unwrapToDeepestOriginal will follow; a chain of
     * 100 passes, a chain of 101 throws.
     */
    private static final int MAX_NESTING_DEPTH = 100;

    private final QualifiedPath originalPath;

    /**
     * The adapted path's parts become this path's own parts, so equality and string forms reflect
     * the adapted path, not the original.
     */
    private AdaptedQualifiedPath(QualifiedPath adaptedPath, QualifiedPath originalPath) {
        super(adaptedPath.parts);
        this.originalPath = Objects.requireNonNull(originalPath, "Original path cannot be null");
    }

    /**
     * Create a pair of AdaptedQualifiedPath, which associates an adapted path with its original path.
     *
     * @param adaptedPath The adapted path that will be used for operations
     * @param originalPath The original path before adaptation
     * @return A new AdaptedQualifiedPath pair
     */
    @SuppressWarnings("java:S6864")
    public static AdaptedQualifiedPath pair(QualifiedPath adaptedPath, QualifiedPath originalPath) {
        // Validate nesting depth to prevent infinite recursion
        unwrapToDeepestOriginal(originalPath);

        // Reached only when the original's chain is 100 layers or fewer; the unwrap above throws
        // IllegalStateException otherwise.
        return new AdaptedQualifiedPath(adaptedPath, originalPath);
    }

    /**
     * Get the original path before adaptation.
     *
     * @return The original path
     */
    public QualifiedPath getOriginalPath() {
        return originalPath;
    }

    /**
     * Get the deepest original path by unwrapping any nested AdaptedQualifiedPath layers.
     * This is useful when you need to track back to the very first path before any adaptations.
     *
     * @return The deepest non-AdaptedQualifiedPath in the chain
     */
    public QualifiedPath getDeepestOriginalPath() {
        // Starts from the original, so this path's own layer is not counted toward the depth
        // limit.
        return unwrapToDeepestOriginal(this.originalPath);
    }

    private static QualifiedPath unwrapToDeepestOriginal(QualifiedPath path) {
        int nestingDepth = 0;
        QualifiedPath current = path;

        // Walks originalPath links until a path that is not an AdaptedQualifiedPath is reached; a
        // non-adapted or null input is returned unchanged.
        while (current instanceof AdaptedQualifiedPath adapted) {
            nestingDepth++;
            if (nestingDepth > MAX_NESTING_DEPTH) {
                throw new IllegalStateException(
                        "AdaptedQualifiedPath nesting depth exceeds maximum of " +
                        MAX_NESTING_DEPTH +
                        ", possible circular reference or excessive nesting"
                );
            }
            current = adapted.originalPath;
        }

        return current;
    }

    /**
     * Check if this is actually an adapted path or just a regular path in adapted path form.
     * 
     * @return true if this path was adapted (original differs from current)
     */
    public boolean isAdaptedPath() {
        // Compares this path, built from the adapted parts, against the original; a pair whose two
        // paths are equal reports false.
        return !this.equals(this.originalPath);
    }

    @Override
    public AdaptedQualifiedPath clone() {
        // Clones both sides, so the copy keeps no reference to this instance's original path.
        return new AdaptedQualifiedPath(super.clone(), this.originalPath.clone());
    }

    public String toStringFullSimple() {
        return "{" + super.toStringSimple() + "|" + this.originalPath.toStringSimple() + "}";
    }

    public String toStringFull() {
        return "{" + super.toString() + "|" + this.originalPath + "}";
    }

    /**
     * Create a new builder for constructing AdaptedQualifiedPath pairs.
     *
     * @return A new Builder
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public static AdaptedQualifiedPath parse(String value) throws IOException {
        QualifiedPath path = QualifiedPath.parse(value);
        // A freshly parsed path is its own original, so isAdaptedPath() returns false for the
        // result.
        return path == null ? null : new AdaptedQualifiedPath(path, path);
    }

    public static AdaptedQualifiedPath parseSafe(String value) {
        QualifiedPath path = QualifiedPath.parseSafe(value);
        // Same pairing as parse, but built on QualifiedPath.parseSafe; a null result from it gives
        // null here.
        return path == null ? null : new AdaptedQualifiedPath(path, path);
    }

    public static class Builder extends QualifiedPath.Builder {
        private QualifiedPath originalPath;

        private Builder() {
            // Private constructor
        }

        /**
         * Set the original path before adaptation. Must be set before building.
         * 
         * @param originalPath The original path before adaptation
         * @return this builder for chaining
         */
        public Builder setOriginalPath(QualifiedPath originalPath) {
            this.originalPath = originalPath;
            return this;
        }

        @Override
        public AdaptedQualifiedPath build() {
            // The parts are built first, so whatever super.build() throws is thrown even when no
            // original path was set.
            QualifiedPath normalizedPath = super.build();

            // A missing original is rejected here rather than by the constructor's requireNonNull,
            // which gives this message instead.
            if(this.originalPath == null) {
                throw new IllegalStateException("Original path must be set");
            } else {
                return new AdaptedQualifiedPath(normalizedPath, this.originalPath);
            }
        }
    }
}
