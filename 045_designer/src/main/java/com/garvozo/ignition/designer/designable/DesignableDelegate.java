/*
 * Interface through which designer code reads and changes component geometry, nesting, rotation
 * and z-order without calling the components directly. Movement is given as a delta, while scaling
 * takes a target rectangle. The move notice carries a map of each target's earlier bounds, and the
 * rotate notice carries the same delta and anchor as rotateObject.
 */
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public interface DesignableDelegate {

    Rectangle2D getBounds(JComponent dc,JComponent parent, Rectangle2D bounds);


    Shape getShapeBounds(JComponent dc,JComponent parent, Rectangle bounds);


    JComponent getOffsettingParent(JComponent dc);


    boolean isOffsettingParent(JComponent dc);


    boolean isMovable(JComponent dc);

    boolean isLocked(JComponent dc);


    boolean isRotateCapable(JComponent dc);


    boolean isContainer(JComponent dc);


    /**
     * Takes the container and a mouse point and returns the objects found at that point as a list.
     */
    List<JComponent> findObjectsAt(DesignableContainer container, Point mousePoint);


    Iterator<? extends JComponent> findChildren(JComponent dc);


    int getChildCount(JComponent dc);


    JComponent getParent(JComponent dc);


    void moveObject(JComponent dc, Point2D delta);


    void scaleObject(JComponent dc, Rectangle2D targetBounds);

    void rotateObject(JComponent targets, double delta, Point2D anchor);


    Point2D getRotationAnchor(JComponent c);


    void setRotationAnchor(JComponent c, Point2D anchor);


    void setZOrderPosition(JComponent c, int newPosition);


    void notifyObjectsMoved(List<JComponent> targets, Map<JComponent, Rectangle2D> oldBoundsMap);


    void notifyObjectsRotated(List<JComponent> targets, double delta, Point2D anchor);


    String getName(JComponent dc);


    /**
     * Takes the current selection and a separate x and y offset.
     */
    void copyMove(List<JComponent> selection, double deltaX, double deltaY);


    void addObject(final JComponent dc,JComponent parent,  Rectangle2D targetBounds);

}
