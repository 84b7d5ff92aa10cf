/*
 * Identifies an anchor point by its block's UUID and the anchor's own id, so it can be stored,
 * compared and hashed without holding the anchor or block objects. find turns it back into a live
 * AnchorPoint by looking up the block in a model and scanning that block's anchors.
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
    
    public AnchorPointId(AnchorPoint pt) {
        this(pt.getBlock().getId(), pt.getId());
    }
    
    public AnchorPointId(UUID blockId, Object anchorId) {
        this.blockId = blockId;
        this.anchorId = anchorId;
    }

    /**
     * @return the blockId
     */
    public UUID getBlockId() {
        return blockId;
    }

    /**
     * @return the anchorId
     */
    public Object getAnchorId() {
        return anchorId;
    }
    
    /**
     * Returns null when the model has no block with this id or the block has no anchor with a
     * matching id; if anchor ids repeat, the first one in the block's collection order wins.
     */
    public AnchorPoint find(BlockDiagramModel bdm) {
        Block blk = bdm.getBlock(blockId);
        if (blk == null) {
            return null;
        }
        for (AnchorPoint ap : blk.getAnchorPoints()) {
            if (Objects.equal(ap.getId(), anchorId)) {
                return ap;
            }
        }
        return null;
    }
    
    @Override
    public int hashCode() {
        // Either id may be null, since Objects.hashCode and Objects.equal both accept nulls.
        return Objects.hashCode(blockId, anchorId);
    }
    
    @Override
    public boolean equals(Object obj) {
        // hashCode uses the same two fields, so equal ids land in the same hash bucket.
        if (obj instanceof AnchorPointId) {
            AnchorPointId that = (AnchorPointId) obj;
            
            return (
                    Objects.equal(this.blockId, that.blockId) && 
                    Objects.equal(this.anchorId, that.anchorId)
                );
        } else {
            return false;
        }
    }
    
    @Override
    public String toString() {
        return String.format("[block=%s, anchor=%s]", blockId, anchorId);
    }
}
