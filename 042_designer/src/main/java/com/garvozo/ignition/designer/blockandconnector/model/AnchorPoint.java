package com.garvozo.ignition.designer.blockandconnector.model;

import com.google.common.base.Objects;

import java.awt.Point;
import java.awt.Shape;
import java.util.EnumSet;

/**
 * Identity is the pair of anchor id and owning block id; the type set only decides whether a
 * connector may start or end here.
 */
public abstract class AnchorPoint {

    protected Object id;
    protected Block block;
    protected EnumSet<AnchorType> type;

    public AnchorPoint(Object id, Block block, EnumSet<AnchorType> type) {
        this.id = id;
        this.block = block;
        this.type = type;
    }

    public Object getId() {
        return id;
    }

    public Block getBlock() {
        return block;
    }

    public abstract Point getAnchor(); // the connector is "anchored" here

    public abstract Point getPathLeader();

    public abstract Shape getHotSpot(); // where in the block will an anchored connector end?

    public boolean isConnectorOrigin() {
        return this.type.contains(AnchorType.Origin);
    }

    public boolean isConnectorTerminus() {
        return this.type.contains(AnchorType.Terminus);
    }

    /**
     * Equal when both anchor ids and both block ids match, compared null-safely. Position and type
     * play no part. hashCode is derived from the same two ids.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AnchorPoint that) {
            return Objects.equal(this.getId(), that.getId()) && Objects.equal(this.getBlock()
                .getId(), that.getBlock()
                .getId());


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
        // The anchor is read twice and the hot spot once, so subclasses should compute these
        // cheaply and without side effects.
        return String.format("AnchorPoint[block=%s, point=(%d,%d), hotSpot=%s]",
            block.getId(),
            getAnchor().x,
            getAnchor().y,
            getHotSpot()
        );
    }

}
