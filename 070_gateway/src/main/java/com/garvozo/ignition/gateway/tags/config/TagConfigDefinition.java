/*
 * Serializable holder for one tag's definition: its node id, parent folder id, bound property set,
 * rank and index. getType reads the tag type from that config, applying property defaults unless
 * the node is a member. equals and hashCode cover all five fields, and every field has a setter.
 * Changing any of them on an instance used as a hash key or set element therefore moves its hash.
 */
package com.garvozo.ignition.gateway.tags.config;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

public class TagConfigDefinition implements Serializable {
    private static final long serialVersionUID = 1L;

    NodeId id;

    // if null this tag is at the very top of the tag tree
    NodeId folder;
    BoundPropertySet config;
    int rank;
    int index;

    /**
     * Leaves folder null, which places the tag at the top of the tree, and leaves rank and index
     * at 0.
     */
    public TagConfigDefinition(NodeId id) {
        this.id = id;

        // Never create a config unbound
        this.config = new BasicBoundPropertySet();
    }

    /**
     * Index is not taken here and stays 0 until setIndex is called.
     */
    public TagConfigDefinition(NodeId id, NodeId folder, BoundPropertySet config, int rank) {
        this.id = id;
        this.folder = folder;
        this.config = config;
        this.rank = rank;
    }

    /**
     * Builds a top-level definition with rank 0.
     */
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

    public @Nullable TagObjectType getType() {
        // Member nodes read their own type only; defaults do not apply
        if (id.isMember()) {
            return config.get(WellKnownTagProps.TagType);
        }
        return config.getOrDefault(WellKnownTagProps.TagType);
    }

    public BoundPropertySet getConfig() {
        return config;
    }

    public void setConfig(BoundPropertySet config) {
        this.config = config;
    }

    public @Nullable NodeId getFolder() {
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
        // Folder and index are left out, so two definitions that print identically can still be
        // unequal.
        return String.format("TagConfigDefinition[id=%s, config=%s, rank=%s]", id, config, rank);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TagConfigDefinition canonical) {
            return rank == canonical.rank
                && index == canonical.index
                && Objects.equal(id, canonical.id)
                && Objects.equal(folder, canonical.folder)
                && Objects.equal(config, canonical.config);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal definitions always produce
        // equal hashes.
        return Objects.hashCode(id, folder, config, rank, index);
    }
}
