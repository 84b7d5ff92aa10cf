/*
 * Paints a connection as a thick stroked path with a filled triangular arrowhead at its terminus.
 * The colour is the selected colour if selected, else the hover colour if hovered, else dark grey.
 * The arrowhead's direction comes from where the terminus path leader lies compared with the
 * terminus anchor, both shifted by the terminus block's location.
 */
package com.garvozo.ignition.designer.blockandconnector.model.impl;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.designer.blockandconnector.model.Connection;
import com.garvozo.ignition.designer.blockandconnector.model.ConnectionPainter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;

public class ArrowConnectionPainter implements ConnectionPainter {
    protected Stroke stroke = DrawingUtilities.THICK_LINE;
    protected Color standardColor = Color.darkGray;
    protected Color selectedColor = new Color(247, 144, 30);
    protected Color hoverColor = selectedColor.brighter();

    private Shape leftArrow;
    private Shape rightArrow;
    private Shape downArrow;
    private Shape upArrow;

    public ArrowConnectionPainter() {
        // Every triangle has its tip at (0,0), so once the graphics are translated to the anchor
        // the tip touches it; for example, leftArrow's base lies 6 pixels to the left of its tip.
        leftArrow = new Polygon(new int[]{0, -6, -6}, new int[]{0, -5, 5}, 3);
        rightArrow = new Polygon(new int[]{0, 6, 6}, new int[]{0, -5, 5}, 3);
        downArrow = new Polygon(new int[]{0, 5, -5}, new int[]{0, -6, -6}, 3);
        upArrow = new Polygon(new int[]{0, 5, -5}, new int[]{0, 6, 6}, 3);
    }

    @Override
    public void paintConnection(Graphics2D g2d, Connection conn, Path2D path, boolean inSelectedSet, boolean isHovered) {
        Color c = standardColor;

        // Selection is checked first, so a selected connection under the mouse keeps the selected
        // colour.
        if (inSelectedSet) {
            c = selectedColor;
        }
        else if (isHovered) {
            c = hoverColor;
        }

        g2d.setStroke(stroke);
        g2d.setColor(c);
        g2d.draw(path);

        // need to render arrow pointing towards destination of connector
        Shape arrow;
        Point p = conn.getTerminus().getBlock().getLocation();
        Point anchorPt = conn.getTerminus().getAnchor();

        // Anchor points are relative to the block's top-left corner, so the block location is
        // added to get diagram coordinates, and the path leader is shifted the same way in the
        // comparisons below.
        int x = p.x + anchorPt.x;
        int y = p.y + anchorPt.y;

        Point pathLeader = conn.getTerminus().getPathLeader();

        // Screen y grows downward and vertical offsets are checked before horizontal ones. For
        // example, anchor y 40 with leader y 31 gives downArrow, whose base sits 6 pixels above
        // its tip.
        if (p.y + pathLeader.y < y) {
            arrow = downArrow;
        }
        else if (p.y + pathLeader.y > y) {
            arrow = upArrow;
        }
        else if (p.x + pathLeader.x < x) {
            arrow = leftArrow;
        }
        else {
            arrow = rightArrow;
        }

        // Translate so the arrow tip lands on the anchor, then undo the translation so later
        // painting on this Graphics2D is not shifted.
        g2d.translate(x, y);
        g2d.fill(arrow);
        g2d.translate(-x, -y);
    }
}
