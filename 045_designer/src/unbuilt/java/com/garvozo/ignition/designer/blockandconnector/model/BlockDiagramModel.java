/*
 * Declares a diagram model: blocks looked up by UUID, connections between anchor points, a name,
 * size and resource path, a connected-set root id, and ChangeListener registration.
 * AnchorPointId.find resolves anchors through getBlock, and isConnectionValid lets callers test
 * two anchors before calling addConnection.
 */
package com.garvozo.ignition.designer.blockandconnector.model;

import com.garvozo.ignition.common.project.resource.ResourcePath;

import java.awt.Dimension;
import java.util.Collection;
import java.util.UUID;

import javax.swing.event.ChangeListener;

public interface BlockDiagramModel {
        
    public ResourcePath getResourcePath();
    
    public String getDiagramName();
    
    public Dimension getDiagramSize();
    
    public void setDiagramSize(Dimension d);
    
    public UUID getConnectedSetRoot();
    
    public Block getBlock(UUID id);
    
    public void addBlock(Block b);
    
    public void deleteBlock(Block b);
    
    public Iterable<? extends Block> getBlocks();
    
    public boolean isConnectionValid(AnchorPoint a, AnchorPoint b);
    
    public void addChangeListener(ChangeListener l);
    
    public void removeChangeListener(ChangeListener l);
    
    public void addConnection(AnchorPoint source, AnchorPoint dest); 
    
    
    public void deleteConnection(AnchorPoint a, AnchorPoint b);
    
    
    public Collection<Connection> getConnections();
    
}
