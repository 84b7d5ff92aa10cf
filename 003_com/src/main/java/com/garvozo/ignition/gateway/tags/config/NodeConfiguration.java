/*
 * Pairs a node's identifier and tag path with its versioned property set, all fixed at
 * construction.
 */
package com.garvozo.ignition.gateway.tags.config;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.BasicVersionedPropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.tags.NodeId;

public class NodeConfiguration {
    private TagPath path;
    private NodeId entityId;
    private VersionedPropertySet config;

    public NodeConfiguration(NodeId entityId, TagPath path) {
        this.entityId = entityId;
        this.path = path;
        // Wrapping an empty basic property set means getConfig never returns null when this
        // constructor is used.
        this.config = new BasicVersionedPropertySet(new BasicPropertySet());
    }

    public NodeConfiguration(NodeId entityId, TagPath path, VersionedPropertySet config) {
        this.entityId = entityId;
        this.path = path;
        // The given set is stored as is, with no null check.
        this.config = config;
    }

    public NodeId getEntityId() {
        return entityId;
    }

    public TagPath getPath() {
        return path;
    }

    public VersionedPropertySet getConfig() {
        return config;
    }
}
