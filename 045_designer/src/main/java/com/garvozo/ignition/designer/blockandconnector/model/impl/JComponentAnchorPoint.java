/*
 * Anchors connections to a Swing component nested inside a BlockComponent. The hot spot is the
 * component's bounds mapped into BlockComponent coordinates. The anchor is the midpoint of the
 * side of that rectangle named by exitSide. The path leader is the anchor moved leaderSpacing
 * pixels outward from that side. Each call recomputes from the current layout but writes into
 * reused bounds, anchor and leader objects, so a Point or Rectangle kept by a caller changes on
 * the next call. The nested builder checks that an id, block, component, side and at least one
 * anchor type were given before constructing.
 */
package com.garvozo.ignition.designer.blockandconnector.model.impl;

import com.garvozo.ignition.designer.blockandconnector.BlockComponent;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorType;
import com.garvozo.ignition.designer.blockandconnector.model.Block;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.EnumSet;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class JComponentAnchorPoint extends AnchorPoint {
        
    protected JComponent component;
    /**
     * Reused result objects for getAnchor and getPathLeader, updated in place on every call.
     */
    private Point anchor = new Point(0,0);
    private Point leader = new Point(0,0);
    /**
     * One of SwingConstants TOP, LEFT, BOTTOM or RIGHT; any other value makes getAnchor and
     * getPathLeader throw IllegalArgumentException.
     */
    protected int exitSide;
    /**
     * Distance in pixels from the anchor to the path leader, measured outward from exitSide.
     */
    protected int leaderSpacing;
    
    /** Reused to hold the hot spot bounds of the component.
     * 
     */
    protected Rectangle bounds = new Rectangle();
    
    /**
     * The constructor does no checks of its own; missing values are rejected only by the builder.
     */
    public JComponentAnchorPoint(Object id, Block b, JComponent c, int exitSide, int leaderSpacing, EnumSet<AnchorType> types) {
        super(id, b, types);
        this.component = c;
        this.exitSide = exitSide;
        this.leaderSpacing = leaderSpacing;
    }
    
    /**
     * Later hot spot, anchor and leader calls measure the new component, which must also sit under
     * a BlockComponent for getHotSpot to succeed.
     */
    public void setComponent(JComponent c) {
        this.component = c;
    }
    
    /**
     * The hotspot is the component's bounds, relative to the enclosing BlockComponent. This result is calculated
     * by walking up the component tree and accumulating the parents' locations in the bounds. The walk stops
     * at the first BlockComponent; if there is none, an IllegalArgumentException is thrown.
     */
    @Override
    public Shape getHotSpot() {
        
        // getBounds(Rectangle) fills the given rectangle with the component's size and its
        // position inside its direct parent, so no new Rectangle is created per call.
        bounds = component.getBounds(bounds);
        
        Container p = component.getParent();
        
        // Each ancestor's x and y are added until a BlockComponent is reached, and that
        // BlockComponent's own position is not added. For example, a component at (4,6) inside a
        // panel at (10,20) inside the block gives bounds starting at (14,26).
        while (p != null && !(p instanceof BlockComponent)) {
            bounds.x += p.getX();
            bounds.y += p.getY();
            
            p = p.getParent();
        }
        
        if (p == null) {
            throw new IllegalArgumentException("Anchor component must be a child of a BlockComponent.");
        }
       
        return bounds;
    }
    
    @Override
    public Point getAnchor() {
        Rectangle rect = (Rectangle) getHotSpot();
        
        // Midpoints are rounded from float halves; for example, x 14 with width 25 gives 14 + 12.5
        // = 26.5, which rounds to 27.
        int halfX = Math.round(rect.x + rect.width / 2.0f);
        int halfY = Math.round(rect.y + rect.height / 2.0f);
        
        // Picks the middle of the chosen side; for example, bounds x 14, y 26, width 25, height 10
        // on RIGHT give (39,31).
        switch (exitSide) {
            case SwingConstants.TOP:
                anchor.move(halfX, rect.y);
                break;
                
            case SwingConstants.LEFT:
                anchor.move(rect.x, halfY);
                break;
                
            case SwingConstants.BOTTOM:
                anchor.move(halfX, rect.y + rect.height);
                break;
                
            case SwingConstants.RIGHT:
                anchor.move(rect.x + rect.width, halfY);
                break;
                
            default:
                throw new IllegalArgumentException();
        }
        
        return this.anchor;
        
    }
    
    
    @Override
    public Point getPathLeader() {
        
        // The anchor is recomputed first, so the leader follows the component's current layout and
        // also refreshes the shared anchor point.
        Point anchor = this.getAnchor();
        
        int dx = 0;
        int dy = 0;
        
        // TOP and LEFT subtract leaderSpacing and BOTTOM and RIGHT add it, moving away from the
        // component; for example, anchor (39,31) on RIGHT with spacing 9 gives leader (48,31).
        switch (exitSide) {
            case SwingConstants.TOP:
                dy = -leaderSpacing;
                break;
                
            case SwingConstants.LEFT:
                dx = -leaderSpacing;
                break;
                
            case SwingConstants.BOTTOM:
                dy = leaderSpacing;
                break;
                
            case SwingConstants.RIGHT:
                dx = leaderSpacing;
                break;
                
            default:
                throw new IllegalArgumentException();
        }
        
        leader.move(anchor.x + dx, anchor.y + dy);
        
        return leader;
        
    }
    
    //==========================================================================
    // Static Builder
    //==========================================================================
    
    public static JComponentAnchorPointBuilder builder() {
        return new JComponentAnchorPointBuilder();
    }
    
    
    //==========================================================================
    // Builder Class
    //==========================================================================
    
    public static class JComponentAnchorPointBuilder {
        
        Object id;
        Block block;
        JComponent component;
        /**
         * Spacing of 9 pixels applies unless leaderSpacing is called.
         */
        int leaderSpacing = 9;
        /**
         * A value of -1 means no side has been chosen yet, and build rejects it; a later top,
         * left, right or bottom call replaces an earlier one.
         */
        int exitSide = -1;
        /**
         * Origin and terminus flags accumulate, so calling both setters gives an anchor that may
         * start or end connections.
         */
        EnumSet<AnchorType> type = EnumSet.noneOf(AnchorType.class);
    
        public JComponentAnchorPointBuilder component(JComponent component) {
            this.component = component;
            return this;
        }
        
        public JComponentAnchorPointBuilder id(Object id) {
            this.id = id;
            return this;
        }

        public JComponentAnchorPointBuilder block(Block block) {
            this.block = block;
            return this;
        }
        
        public JComponentAnchorPointBuilder top() {
            this.exitSide = SwingConstants.TOP;
            return this;
        }
     
        public JComponentAnchorPointBuilder left() {
            this.exitSide = SwingConstants.LEFT;
            return this;
        }
        
        public JComponentAnchorPointBuilder right() {
            this.exitSide = SwingConstants.RIGHT;
            return this;
        }
        
        public JComponentAnchorPointBuilder bottom() {
            this.exitSide = SwingConstants.BOTTOM;
            return this;
        }
        
        public JComponentAnchorPointBuilder leaderSpacing(int leaderSpacing) {
            this.leaderSpacing = leaderSpacing;
            return this;
        }
        
        public JComponentAnchorPointBuilder setOrigin() {
            this.type.add(AnchorType.Origin);
            return this;
        }
        
        public JComponentAnchorPointBuilder setTerminus() {
            this.type.add(AnchorType.Terminus);
            return this;
        }
        
        /**
         * Checks run in the order id, block, component, side, type, so only the first missing
         * value is named in the exception.
         */
        public JComponentAnchorPoint build() {
            if (this.id == null) {
                throw new IllegalArgumentException("no id");
            }
            
            if (this.block == null) {
                throw new IllegalArgumentException("no block");
            }
            
            if (this.component == null) {
                throw new IllegalArgumentException("no component");
            }
            
            if (this.exitSide == -1) {
                throw new IllegalArgumentException("no orientation");
            }
            
            if (this.type.isEmpty()) {
                throw new IllegalArgumentException("neither origin nor terminus");
            }
            
            // The same EnumSet instance goes to the anchor point, which stores it as is, so later
            // setOrigin or setTerminus calls on this builder also change the built anchor's types.
            return new JComponentAnchorPoint(id, block, component, exitSide, leaderSpacing, type);
        }
        
        
    }
    
}
