/*
 * Lets the designable workspace treat plain Swing components as design items. Any JPanel counts as
 * a container, JLabels can be rotated, and the StandalonePanel root cannot be moved and has no
 * parent. Hit testing walks the component tree and collects every visible component under a point.
 * Moves, resizes and additions set component bounds directly, rounding the design-space geometry
 * to whole pixels. The change notifications and copyMove do nothing.
 */
package com.garvozo.ignition.designer.designable.standalone;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.designer.designable.JComponentItemDelegate;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A delegate we can use to manipulate the items on a StandaloneWorkspace / Panel.
 */
public class StandaloneDelegate extends JComponentItemDelegate {

    /**
     * Only the root panel is fixed. Every other item can be dragged.
     */
    public boolean isMovable(JComponent item) {
        return !(item instanceof StandalonePanel);
    }

    public boolean isLocked(JComponent item) {
        return false;
    }

    public boolean isContainer(JComponent item) {
        return item instanceof JPanel;
    }

    public boolean isOffsettingParent(JComponent container) {
        return true;
    }

    @Override
    public boolean isRotateCapable(JComponent item) {
        return item instanceof JLabel;
    }

    @Override
    public List<JComponent> findObjectsAt(DesignableContainer container, Point point) {
        // The container must be a StandalonePanel. The root is always the first hit, and later
        // hits are placed in front of it, so the root ends up last in the list.
        StandalonePanel sp = (StandalonePanel) container;
        LinkedList<JComponent> hits = new LinkedList<JComponent>();

        hits.addFirst(sp);
        findHits(hits, sp, point.x, point.y);
        return hits;
    }

    /**
     * Children are visited from the highest index down, and each hit is placed at the front of the
     * list. Hits at index 2, 1, 0 give [0, 1, 2, …], so the lowest index, which Swing paints on
     * top, comes first. Panels that are hit are searched after the whole loop finishes, so their
     * descendants are placed ahead of all hits at this level.
     */
    protected void findHits(LinkedList<JComponent> hits, JPanel container, int x, int y) {
        List<JPanel> scratch = new ArrayList<JPanel>();

        for (int c = container.getComponentCount() - 1; c >= 0; c--) {
            JComponent comp = (JComponent) container.getComponent(c);
            // The bounds test is strict, so edges do not count: a component at x 10 with width 20
            // is hit only for x values 11 through 29.
            if (comp.getX() < x && (comp.getX() + comp.getWidth()) > x) {
                if (comp.getY() < y && (comp.getY() + comp.getHeight()) > y) {
                    // A hidden component is not recorded, and its children are never searched.
                    if (comp.isVisible()) {
                        hits.addFirst(comp);

                        if (comp instanceof JPanel) {
                            JPanel cp = (JPanel) comp;
                            scratch.add(cp);
                        }
                    }
                }
            }
        }

        for (JPanel comp : scratch) {
            // The point is translated into the child's own coordinates: (100, 50) inside a panel
            // at (40, 20) becomes (60, 30).
            findHits(hits, comp, x - comp.getX(), y - comp.getY());
        }
    }

    public Iterator<? extends JComponent> findChildren(JComponent container) {
        return new ChildIterator(container);
    }

    public int getChildCount(JComponent container) {
        return container.getComponentCount();
    }

    public JComponent getParent(JComponent child) {
        // A null result ends any walk up the parent chain at the root panel.
        if (child instanceof StandalonePanel) {
            return null;
        }

        return (JComponent) child.getParent();
    }

    public void moveObject(JComponent object, Point2D newLocation) {
        object.setLocation(DrawingUtilities.round(newLocation));
    }

    public void scaleObject(JComponent object, Rectangle2D newBounds) {
        object.setBounds(DrawingUtilities.round(newBounds));
    }

    public void setZOrderPosition(JComponent item, int position) {
        JPanel parent = (JPanel) getParent(item);
        // The repaint makes the new stacking order visible immediately.
        parent.setComponentZOrder(item, position);
        parent.repaint();
    }

    public void notifyObjectsMoved(List<JComponent> objects, Map<JComponent, Rectangle2D> originalPositions) {}

    public void copyMove(List<JComponent> objects, double dX, double dY) {}

    public void rotateObject(JComponent object, double angle, Point2D rotationAnchor) {
        JLabel label = (JLabel) object;

        // Rotation is stored as a running total in the label's "rot.key" client property, starting
        // at 0 when it is absent. For example, rotating by 30 and then by 45 gives the text "Rot:
        // 75.0".
        Double rotation = (Double) label.getClientProperty("rot.key");
        if (rotation == null) {
            rotation = 0.0;
        }

        rotation += angle;
        label.putClientProperty("rot.key", rotation);

        String name = "Rot: " + rotation;

        label.setText(name);
    }

    public void notifyObjectsRotated(List<JComponent> objects, double angle, Point2D rotationAnchor) {}

    public void addObject(JComponent parent, JComponent newChild, Rectangle2D newBounds) {
        // The bounds are set before the child is added. Revalidate and repaint then make the
        // parent show it.
        newChild.setBounds(DrawingUtilities.round(newBounds));
        parent.add(newChild);
        parent.revalidate();
        parent.repaint();
    }
}
