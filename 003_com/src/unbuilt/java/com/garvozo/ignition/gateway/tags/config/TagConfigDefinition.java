package com.garvozo.ignition.gateway.tags.config;

import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * A definition of a configured tag.
 * <p></p>
 * Simple cases, like {@link #TagConfigDefinition(NodeId, BoundPropertySet)} will assume the tag is a top-level, root
 * node on the provider.
 * <p></p>
 * For deeper structures, nest these like any other tree. See {@link UdtConfigDefinition#UdtConfigDefinition(NodeId, BoundPropertySet)}
 * for an example. If the node is not a root node, specify the parent with {@link #folder}
 */
public class TagConfigDefinition implements Serializable {

    private static final long serialVersionUID = 1l;
    /**
     * Package-private so that UdtConfigDefinition can read config, id and folder directly.
     */
    BoundPropertySet config;
    NodeId id, folder;
    /**
     * No constructor sets index, so it stays 0 until setIndex is called.
     */
    int rank, index;

    /**
     * Starts with an empty property set. Folder stays null and rank 0, so this is a root node.
     */
    public TagConfigDefinition(NodeId id) {
        this.id = id;
        config = new BasicBoundPropertySet();
    }

    /**
     * Keeps the given property set itself, so later changes to that set show through this
     * definition.
     */
    public TagConfigDefinition(NodeId id, @Nullable NodeId folder, BoundPropertySet config, int rank) {
        this.id = id;
        this.folder = folder;
        this.config = config;
        this.rank = rank;
    }

    public TagConfigDefinition(NodeId id, BoundPropertySet config) {
        this(id, null, config, 0);
    }

    public NodeId getId() {
        return id;
    }

    public void setId(NodeId id) {
        this.id = id;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Gets the resolved {@link TagObjectType} of this tag. For members this is the value present in the configuration
     * itself; otherwise the property's default is used when it isn't set.
     *
     * @return the TagObjectType
     */
    @Nullable
    public TagObjectType getType() {
        // id must not be null. A member returns only an explicitly set type, which may be null;
        // any other node falls back to the property default.
        if (id.isMember()) {
            return config.get(WellKnownTagProps.TagType);
        } else {
            return config.getOrDefault(WellKnownTagProps.TagType);
        }
    }

    public BoundPropertySet getConfig() {
        return config;
    }

    public void setConfig(BoundPropertySet config) {
        this.config = config;
    }

    public NodeId getFolder() {
        return folder;
    }

    public void setFolder(NodeId folder) {
        this.folder = folder;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        // Leaves out folder, rank and index.
        return String.format("TagConfigDefinition[id=%s, config=%s]", id, config);
    }
}
