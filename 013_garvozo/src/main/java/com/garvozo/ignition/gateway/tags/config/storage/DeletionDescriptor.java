/*
 * Captures one deleted tag-configuration node as a serializable value holding its path, node id,
 * optional parent folder id, deletion scope and object type. All are set once in the constructor
 * and read through getters. The Scope enum separates plain tags and folders from inherited ones.
 */
package com.garvozo.ignition.gateway.tags.config.storage;

import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

public class DeletionDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final TagPath path;
    private final NodeId id;
    /**
     * May be null, so callers of getFolderId must check before use.
     */
    private final @Nullable NodeId folderId;
    private final Scope scope;
    private final TagObjectType type;

    public DeletionDescriptor(TagPath path, NodeId id, @Nullable NodeId folderId, Scope scope, TagObjectType type) {
        this.path = path;
        this.id = id;
        this.folderId = folderId;
        this.scope = scope;
        this.type = type;
    }

    public TagPath getPath() {
        return path;
    }

    public NodeId getId() {
        return id;
    }

    public @Nullable NodeId getFolderId() {
        return folderId;
    }

    public Scope getScope() {
        return scope;
    }

    public TagObjectType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Prints scope, then the id in brackets, e.g. scope Folder with id abc gives Folder[abc].
        return String.format("%s[%s]", scope, id);
    }

    public enum Scope {
        Tag,
        Folder,
        InheritedTag,
        InheritedFolder
    }
}
