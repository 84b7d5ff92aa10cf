package com.garvozo.ignition.common.tags.config;

/**
 * Classification for collision resolution
 */

public enum CollisionPolicy {
    /** Abort all changes when any type of collision occurs */
    Abort,
    /** Overwrite existing tag configurations when collisions occur */
    Overwrite,
    /** Rename collided tags to resolve collisions */
    Rename,
    /** Ignore any differences between collided items; defer to existing items */
    Ignore,
    /** Merge config differences and overwrite existing configuration properties */
    MergeOverwrite;

    /**
     * Matching is on the first letter, ignoring case, so "o", "overwrite" and "Oxx" all give
     * Overwrite. Declaration order decides, so a new constant sharing a first letter would be
     * unreachable. An empty string throws StringIndexOutOfBoundsException, a null throws
     * NullPointerException, and an unknown letter throws IllegalArgumentException.
     */
    public static CollisionPolicy fromString(String value) {
        char first = value.toUpperCase().charAt(0);
        // 'U' is accepted as a shorthand for MergeOverwrite
        if ('U' == first) return MergeOverwrite;

        for (CollisionPolicy p : CollisionPolicy.values()) {
            if (p.name().equalsIgnoreCase(value) || p.name().charAt(0) == first) {
                return p;
            }
        }

        throw new IllegalArgumentException(String.format("Collision policy '%s' not found", value));
    }
}
