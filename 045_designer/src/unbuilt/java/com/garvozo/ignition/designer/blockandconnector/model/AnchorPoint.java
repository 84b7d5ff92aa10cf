package com.garvozo.ignition.designer.blockandconnector.model;

import com.google.common.base.Objects;

import java.awt.Point;
import java.awt.Shape;
import java.util.EnumSet;

/**
 * Base for a connection end on a block. Two anchor points are equal when both their ids and their
 * blocks' ids match.
 */
public abstract class AnchorPoint {
    
    protected Object id;
    protected Block block;
    protected EnumSet<AnchorType> type;
        
    public AnchorPoint(Object id, Block b, EnumSet<AnchorType> t) {
        this.id = id;
        this.block = b;
        this.type = t;
    }
    
    public Object getId() {
        return id;
    }
    
    public Block getBlock() {
        return this.block;
    }
    
    /**
     * 
     * @return The point, in relation to the top-left corner of the owning Block
     *         at which connectors go from or to.
     */
    public abstract Point getAnchor();
    
    /**
     * 
     * @return The point just outside the anchor that a connector passes through
     *         on its way to or from the anchor. If the pathleader is above the
     *         anchor, a connection ending at this anchor gets a down arrow.
     *         This is used to get the exit section from the anchor (if this is
     *         an origin point for a connector) or the entry path for the
     *         connector to the anchor (if this is a terminus point for the
     *         connector)
     */
    public abstract Point getPathLeader();
    
    /**
     * Area, relative to the owning block, in which this anchor is picked up by the pointer.
     */
    public abstract Shape getHotSpot();
            
    /**
     * 
     * @return true if this anchor is allowed to be used as the origin of
     *         a connection
     */
    public boolean isConnectorOrigin() {
        return type.contains(AnchorType.Origin);
    }
    
    /**
     * 
     * @return  true if this anchor is allowed to be used as the terminus
     *          of a connection
     */
    public boolean isConnectorTerminus() {
        return type.contains(AnchorType.Terminus);
    }
    
    
    //==========================================================================
    // Overrides of java.lang.Object
    //==========================================================================

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AnchorPoint) {
            AnchorPoint that = (AnchorPoint)obj;
            // Compares block ids rather than block objects, so an anchor matches one rebuilt on a
            // copy of a block that keeps its id. Throws if either block is null.
            return (Objects.equal(this.getId(), that.getId()) && Objects.equal(this.getBlock().getId(), that.getBlock().getId()));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId(), getBlock().getId());
    }

    @Override
    public String toString() {
        // Calls getAnchor and getHotSpot, so a subclass whose geometry cannot be worked out makes
        // toString throw too.
        return String.format("AnchorPoint[block=%s, point=(%d,%d), hotSpot=%s]", 
                block.getId(), getAnchor().x, getAnchor().y, getHotSpot());
    }
    
    
}
