package com.garvozo.ignition.designer.designable;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/** Component handles for manipulating on-screen components in the visual studio. */
public interface IHandle {

    /**
     * Text for the status bar while the pointer is over or dragging this handle.
     */
    String getStatusBarText(int screenHandlePosition);

    void paintHandle(Graphics2D g2, boolean selected, boolean primary);

    /**
     * dx and dy are the drag offsets, given as doubles so fractional values survive while zoomed.
     */
    void onDragStart(double dx, double dy, int modifiers);

    void onDrag(double dx, double dy, int modifiers);

    void onDragEnd(double dx, double dy, int modifiers);

    void onClick(int modifiers);

    /** @return the handle's bounding rectangle translated to screen points relative to <code>context</code>. */
    Rectangle getBounds(DesignPanel context);
}
