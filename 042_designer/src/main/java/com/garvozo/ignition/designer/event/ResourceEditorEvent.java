/*
 * Describes a resource editor being opened or closed for a resource path; both fields are final
 * and set once.
 */
package com.garvozo.ignition.designer.event;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;

public class ResourceEditorEvent {

    private final Type type;
    private final ResourcePath path;

    /**
     * Private, so events come only from opened and closed, each fixing the Type to match.
     */
    private ResourceEditorEvent(Type type, ResourcePath path) {
        this.type = type;
        this.path = path;
    }

    public Type getType() {
        return type;
    }

    public ResourcePath getPath() {
        return path;
    }

    public static ResourceEditorEvent opened(ResourcePath path) {
        return new ResourceEditorEvent(Type.OPENED, path);
    }

    public static ResourceEditorEvent closed(ResourcePath path) {
        return new ResourceEditorEvent(Type.CLOSED, path);
    }


    public enum Type {
        OPENED,
        CLOSED
    }
}
