/*
 * Contract for a block diagram: blocks looked up by UUID, connections joining an origin anchor
 * point to a terminus anchor point, a diagram size, and change listeners. It also exposes the
 * diagram's resource path and name, and a root UUID for a connected set.
 */
package com.garvozo.ignition.designer.blockandconnector.model;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.awt.Dimension;
import java.util.Collection;
import java.util.UUID;

import javax.swing.event.ChangeListener;

public interface BlockDiagramModel {

    ResourcePath getResourcePath();

    String getDiagramName();

    Dimension getDiagramSize();

    void setDiagramSize(Dimension size);

    UUID getConnectedSetRoot();

    Block getBlock(UUID blockId);

    void addBlock(Block block);

    void deleteBlock(Block block);

    Iterable<? extends Block> getBlocks();

    boolean isConnectionValid(AnchorPoint origin, AnchorPoint terminus);

    void addChangeListener(ChangeListener l);

    void removeChangeListener(ChangeListener l);

    void addConnection(AnchorPoint origin, AnchorPoint terminus);

    void deleteConnection(AnchorPoint origin, AnchorPoint terminus);

    Collection<Connection> getConnections();

}
