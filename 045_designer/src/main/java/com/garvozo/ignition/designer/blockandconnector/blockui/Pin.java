/*
 * Draws one small pin shape at the edge of a block row and supplies the anchor point that
 * connectors attach to. The side is chosen once, at construction, from the anchor type and the
 * block's mirroring. The anchor point computes its coordinates lazily from the block UI's current
 * width and header height, so a resized block moves its anchors without extra calls. Hover state
 * changes only the fill colour on the next paint.
 */
package com.garvozo.ignition.designer.blockandconnector.blockui;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.designer.blockandconnector.Hoverable;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.EnumSet;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class Pin extends JComponent implements Hoverable {

    /**
     * Width and height of the pin shape in pixels; the component asks for one pixel more height.
     */
    public static final int PINOUT_SIZE = 6;

    private BasicBlockUI parent;
    private boolean hover;
    private AnchorDescriptor anchor;
    private AnchorPoint anchorPoint;

    public Pin(BasicBlockUI parent, AnchorDescriptor anchor, int yIndex) {
        this.parent = parent;
        this.anchor = anchor;
        setPreferredSize(new Dimension(PINOUT_SIZE, PINOUT_SIZE + 1));
        setOpaque(false);

        // Inputs go left and outputs go right, swapped when the block is mirrored, so a Terminus
        // pin on a mirrored block sits on the right.
        int side;
        if(anchor.getType() == AnchorType.Terminus) {
            if (parent.isMirrored()) {
                side = SwingConstants.RIGHT;
            }
            else {
                side = SwingConstants.LEFT;
            }
        } else {
            if(parent.isMirrored()) {
                side = SwingConstants.LEFT;
            }
            else {
                side = SwingConstants.RIGHT;
            }
        }

        // The side is fixed here; BasicBlockUI.setMirrored rebuilds the UI, which creates new
        // pins.
        anchorPoint = new PinAnchorPoint(anchor.getId(), parent, anchor.getType(), yIndex, side);
    }
    
    private static class PinAnchorPoint extends AnchorPoint {

        /**
         * Width and header height from the last computation; a mismatch with the UI triggers a
         * recompute.
         */
        int headerHeight;
        int width;
        int side;
        int yIndex;
        BasicBlockUI ui;
        Point anchor;
        Point leader;
        Rectangle hotspot;

        public PinAnchorPoint(Object id, BasicBlockUI block, AnchorType type, int yIndex, int side) {
            // Tied to the UI's Block and carries only this pin's own anchor type.
            super(id, block.getBlock(), EnumSet.of(type));
            
            ui = block;
            this.side = side;
            this.yIndex = yIndex;
        }
        
        @Override
        public Point getAnchor() {
            init();
            return anchor;
        }

        @Override
        public Point getPathLeader() {
            init();
            return leader;
        }

        @Override
        public Shape getHotSpot() {
            init();
            return hotspot;
        }
        
        private void init() {
            // Recomputes on first use or when the UI's width or header height has changed since
            // the last call; these are the only values checked.
            if(anchor == null || width != ui.getWidth() || ui.getHeader().getHeight() != headerHeight) {
                width = ui.getWidth();
                headerHeight = ui.getHeader().getHeight();

                // Recompute location of the anchor that this pin represents.

                int y = headerHeight + 15 + 22 * yIndex;
                int x, leaderX;

                // On a 200px-wide block a right pin anchors at (197, 89), with its leader 12px
                // outward at (209, 89) and an 8x7 hotspot at (190, 85). A left pin anchors at (3,
                // 89), with its leader at (-9, 89) and its hotspot at (0, 85).
                if (side == SwingConstants.RIGHT) {
                    x = width - 3;
                    leaderX = x+12;
                    hotspot = new Rectangle(x - 7, y - 4, 8, 7);                    
                } else {
                    x = 3;
                    leaderX = x-12;
                    hotspot = new Rectangle(x - 3, y - 4, 8, 7);                    
                }

                anchor = new Point(x,y);
                leader = new Point(leaderX,y);
            }
        }
    }

    public AnchorPoint getAnchorPoint() { return anchorPoint; }
    
    @Override
    public void setHover(boolean hover) {
        this.hover = hover;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;

        // An input is drawn as a bracket with rounded corners, open toward the block body, and an
        // output as an arrowhead pointing away from it; mirroring flips each horizontally. The
        // path is not closed, so fill closes it implicitly while draw leaves the open side
        // unstroked.
        int s = PINOUT_SIZE;
        AnchorType orientation = anchor.getType();
        Path2D.Double path = new Path2D.Double();

        if (orientation == AnchorType.Terminus) {
            if (!parent.isMirrored()) {
                path.moveTo(s, 0);
                path.lineTo(2,0);
                path.quadTo(0,0,0,2);
                path.lineTo(0, s - 2);
                path.quadTo(0,s,2,s);
                path.lineTo(s,s);
            } else {
                path.moveTo(0, 0);
                path.lineTo(s - 3, 0);
                path.quadTo(s - 1, 0, s - 1, 2);
                path.lineTo(s - 1, s - 2);
                path.quadTo(s - 1, s, s - 2, s);
                path.lineTo(0,s);
            }
        } else {
            if (!parent.isMirrored()) {
                path.moveTo(0, 0);
                path.lineTo(s - 4,0);
                path.lineTo(s - 1, s/2);
                path.lineTo(s - 4, s);
                path.lineTo(0, s);
            } else {
                path.moveTo(s, 0);
                path.lineTo(3, 0);
                path.lineTo(0, s/2);
                path.lineTo(3, s);
                path.lineTo(s, s);
            }
        }

        // The fill is the block's pin-hover colour while hovered and its unconnected background
        // otherwise; the outline is always blue.
        g.setColor(hover ? parent.getPinHover() : parent.getBackgroundUnconnected());
        g.fill(path);
        g.setColor(Color.BLUE);
        g.setStroke(DrawingUtilities.THIN_LINE);
        g.draw(path);
    }
}
