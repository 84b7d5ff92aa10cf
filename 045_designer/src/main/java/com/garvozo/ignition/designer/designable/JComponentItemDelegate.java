/*
 * Base delegate for JComponent design items. It reports bounds and shapes in another component's
 * coordinates by finding the offset through screen space, starting from the item's offsetting
 * parent. It also stores a rotation anchor as a client property and walks direct children with a
 * lookahead iterator. The scratch point, the transform and the bounds buffer are shared by every
 * call on an instance.
 */
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * An item delegate that knows how to deal with items that are subclasses of JComponent.
 */
public abstract class JComponentItemDelegate implements DesignableDelegate {
    /**
     * Buffer that getBounds overwrites on each call.
     */
    private Rectangle sourceBoundsRect = new Rectangle();
    protected static final String ROTATION_CENTER_KEY = "rotation.center";

    // internal use points to avoid creating too many point objects.
    protected   Point scratch = new Point(0,0);
    protected   AffineTransform tx = new AffineTransform();

    /**
     * Reuses the caller's rect when given, copies in the component bounds (which are
     * parent-relative) and shifts them into relativeTo. A null or non-displayable source yields a
     * new zero rectangle, and the passed rect is left unchanged.
     */
    public Rectangle2D getBounds(final JComponent source, final JComponent relativeTo, Rectangle2D rect) {
        if(source != null && source.isDisplayable()) {
            source.getBounds(sourceBoundsRect);
            rect = initRect(rect, sourceBoundsRect);
            return convertRect(source, relativeTo, rect);
        } else {
            return new Rectangle2D.Double(0, 0, 0, 0);
        }
    }

    /**
     * Allocates only when rv is null. A null copyFrom leaves the target's contents as they were.
     */
    protected Rectangle2D initRect(Rectangle2D rv, Rectangle2D copyFrom) {
        final Rectangle2D r;
        if(rv == null) {
            r = new Rectangle2D.Double();
        } else {
            r = rv;
        }
        if(copyFrom != null) {
            r.setRect(copyFrom);
        }
        return r;
    }

    /**
     * The converted rectangle itself is returned as the shape, with rect serving as the reusable
     * output.
     */
    public Shape getShapeBounds(JComponent item, JComponent relativeTo, Rectangle rect) {
        return getBounds(item, relativeTo, rect);
    }

    /**
     * Component bounds are parent-relative, so conversions start from this parent. The cast throws
     * ClassCastException if the parent is not a JComponent.
     */
    public JComponent getOffsettingParent(JComponent source) {
        return (JComponent)source.getParent();
    }

    /**
     * The offset is found by mapping the rounded origin through the screen, and only the integer
     * delta is added, so any fractional part survives. Example: origin (10,5), parent at screen
     * (100,100) and relativeTo at (90,80) give (110,105), then (20,25), so the delta is (10,20).
     */
    protected Rectangle2D convertRect(JComponent source, JComponent relativeTo, Rectangle2D r) {
        scratch.x = DrawingUtilities.round(r.getX());
        scratch.y = DrawingUtilities.round(r.getY());

        int ox = scratch.x;
        int oy = scratch.y;

        JComponent parent = getOffsettingParent(source);

        try {
            SwingUtilities.convertPointToScreen(scratch, parent);
            SwingUtilities.convertPointFromScreen(scratch, relativeTo);
        } catch(NullPointerException ex) {
            ex.printStackTrace();
        }

        int dx = scratch.x - ox;
        int dy = scratch.y - oy;

        r.setRect(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
        return r;
    }

    /**
     * Maps the parent's origin (0,0) into relativeTo and returns a translated copy of the shape.
     * The argument is not modified.
     */
    protected Shape convertShape(JComponent source, JComponent relativeTo, Shape shape) {
        scratch.x = 0;
        scratch.y = 0;

        JComponent parent = getOffsettingParent(source);

        try {
            SwingUtilities.convertPointToScreen(scratch, parent);
            SwingUtilities.convertPointFromScreen(scratch, relativeTo);
        } catch(NullPointerException ex) {
            ex.printStackTrace();
        }

        tx.setToTranslation(scratch.x, scratch.y);
        return tx.createTransformedShape(shape);
    }

    public Point2D getRotationAnchor(JComponent c) {
        // Returns the stored Point2D object itself, or (0.5,0.5) when none is stored.
        Point2D storedAnchor = (Point2D)c.getClientProperty(ROTATION_CENTER_KEY);
        if(storedAnchor != null) {
            return storedAnchor;
        } else {
            return new Point2D.Float(0.5f, 0.5f);
        }
    }

    public void setRotationAnchor(JComponent object, Point2D point) {
        object.putClientProperty(ROTATION_CENTER_KEY, point);
    }

    public String getName(JComponent object) {
        return object.getName();
    }

    public Iterator<? extends JComponent> findChildren(JComponent container) {
        return new ChildIterator(container);
    }

    /**
     * Non-containers report zero children, while findChildren iterates any component.
     */
    public int getChildCount(JComponent container) {
        return isContainer(container) ? container.getComponentCount() : 0;
    }

    /**
     * Lookahead iterator: next holds the upcoming child, and i holds its index. Because the
     * constructor sets selectInvisible to true, the skip loop never skips, so hidden children are
     * returned too.
     */
    public static class ChildIterator implements Iterator<JComponent> {
        boolean selectInvisible;
        JComponent container;
        int i = -1;
        JComponent next;


        public ChildIterator(JComponent container) {
            this.container = container;
            this.selectInvisible = true;
            findNext();
        }

        public boolean hasNext() {
            return next != null;
        }

        public JComponent next() {
            JComponent next = this.next;
            findNext();
            return next;
        }

        private void findNext() {
            i++;

            while(i < container.getComponentCount() && !selectInvisible && !container.getComponent(i).isVisible()) {
                i++;
            }

            // Throws ClassCastException if a child is not a JComponent.
            next = i < container.getComponentCount() ? (JComponent)container.getComponent(i) : null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
