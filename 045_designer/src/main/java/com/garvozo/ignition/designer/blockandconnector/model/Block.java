/*
 * Declares what a diagram block offers: a UUID identity, a location point, the anchor points that
 * connections attach to, copying with a map of UUIDs, UI setup on a BlockComponent, and
 * registration of BlockListener callbacks for moves and UI changes.
 */
package com.garvozo.ignition.designer.blockandconnector.model;

import com.garvozo.ignition.designer.blockandconnector.BlockComponent;

import java.awt.Point;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * A generic Block interface, with listener capability
 */
public interface Block {
        
    public UUID getId();
    
    public void addBlockListener(BlockListener l);
    
    public void removeBlockListener(BlockListener l);
    
    public Point getLocation();
    
    public void setLocation(Point p);
    
    public Block copy(Map<UUID,UUID> newIdMap);
    
    public Collection<AnchorPoint> getAnchorPoints();
    
    public AnchorPoint getDefaultDropAnchor(AnchorPoint a);
    
    public void initUI(BlockComponent bc);
    
}
