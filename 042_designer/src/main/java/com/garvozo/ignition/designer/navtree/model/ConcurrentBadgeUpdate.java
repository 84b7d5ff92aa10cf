/*
 * Immutable value that pairs a badge update kind with a resource path; only code in this package
 * can construct it.
 */
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;

public class ConcurrentBadgeUpdate {
    private final BadgeUpdateType type;
    private final ResourcePath path;

    ConcurrentBadgeUpdate(BadgeUpdateType type, ResourcePath path) {
        this.type = type;
        this.path = path;
    }

    public BadgeUpdateType getType() {
        return type;
    }

    public ResourcePath getPath() {
        return path;
    }

    /**
     * ProjectBrowserRoot.getType picks SINGLE, MULTI or NONE from a user count, and its conflict
     * check picks UPDATE or UPDATE_NONE.
     */
    public enum BadgeUpdateType {
        SINGLE,
        MULTI,
        NONE,
        UPDATE,
        UPDATE_NONE;
    }
}
