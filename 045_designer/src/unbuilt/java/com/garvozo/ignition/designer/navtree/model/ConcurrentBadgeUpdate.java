/*
 * Pairs a badge update kind with the resource path it applies to. Both are set once by the
 * package-private constructor and exposed only through getters.
 */
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.project.resource.ResourcePath;

public class ConcurrentBadgeUpdate {

    public enum BadgeUpdateType {
        SINGLE, MULTI, NONE, UPDATE, UPDATE_NONE
    }

    private BadgeUpdateType type;
    private ResourcePath path;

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

}
