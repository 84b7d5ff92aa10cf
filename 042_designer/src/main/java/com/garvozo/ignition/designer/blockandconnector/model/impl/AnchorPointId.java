/*
 * Identifies an anchor point by its block's UUID plus the anchor's own id, without holding the
 * AnchorPoint itself, so it can be stored as a key and later resolved against a model with find.
 */
package com.garvozo.ignition.designer.blockandconnector.model.impl;

import com.google.common.base.Objects;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.Block;
import com.garvozo.ignition.designer.blockandconnector.model.BlockDiagramModel;

import java.util.UUID;

public class AnchorPointId {

    private final UUID blockId;
    private final Object anchorId;

    /**
     * Reads ap.getBlock().getId(), so the anchor point must already belong to a block.
     */
    public AnchorPointId(AnchorPoint ap) {
        this(ap.getBlock().getId(), ap.getId());
    }

    public AnchorPointId(UUID blockId, Object anchorId) {
        this.blockId = blockId;
        this.anchorId = anchorId;
    }

    public UUID getBlockId() {
        return blockId;
    }

    public Object getAnchorId() {
        return anchorId;
    }

    /**
     * Returns null when the model has no block with blockId, or when none of that block's anchors
     * has an id equal to anchorId. The null-safe compare lets a null anchorId match an anchor
     * whose id is null. The first matching anchor in iteration order wins.
     */
    public AnchorPoint find(BlockDiagramModel model) {
        Block block = model.getBlock(blockId);
        if (block == null) { return null; }

        for (AnchorPoint ap : block.getAnchorPoints()) {
            if (Objects.equal(ap.getId(), anchorId)) { return ap; }
        }

        return null;
    }

    /**
     * Matches the identity used by AnchorPoint.equals. hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AnchorPointId that) {
            return Objects.equal(this.blockId, that.blockId) && Objects.equal(this.anchorId, that.anchorId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(blockId, anchorId);
    }

    @Override
    public String toString() {
        return String.format("[block=%s, anchor=%s]", blockId, anchorId);
    }

}
