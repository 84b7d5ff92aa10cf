/*
 * Draws one connection along a given path, told whether it is selected or hovered.
 */
package com.garvozo.ignition.designer.blockandconnector.model;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;

public interface ConnectionPainter {
    
    public void paintConnection(Graphics2D g2d, Connection conn, Path2D path, boolean inSelectedSet, boolean isHovered);
    
    
}
