/*
 * Serializable value pairing a node id with a scope that says whether a tag, a folder or an
 * inherited one is being removed; toString renders the scope followed by the bracketed id, such as
 * "Folder[id]".
 */
package com.garvozo.ignition.gateway.tags.config.storage;

import com.garvozo.ignition.common.tags.NodeId;

import java.io.Serializable;

public class DeletionDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    public static enum Scope {
        Tag, Folder, InheritedTag, InheritedFolder
    }

    NodeId id;
    Scope scope;

    public DeletionDescriptor(NodeId id, Scope scope) {
        super();
        this.id = id;
        this.scope = scope;
    }

    public NodeId getId() {
        return id;
    }

    public Scope getScope() {
        return scope;
    }

    @Override
    public String toString() {
        return String.format("%s[%s]", scope, id);
    }
}
