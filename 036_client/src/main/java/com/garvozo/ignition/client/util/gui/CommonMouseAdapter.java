package com.garvozo.ignition.client.util.gui;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * This class is used to provide a <b>very</b> simple means of converting
 * <code>MouseEvent</code>s into callbacks. Rather than create multiple
 * <code>MouseListener</code>, <code>MouseMotionListener</code> objects, all
 * you have to do is create a simple extension of this adapter and override
 * methods that are useful to you. Some of the more advanced
 * mouse mechanics (like multi-drag) aren't provided, but the majority
 * of operations are. Any events consumed are ignored.
 */
public abstract class CommonMouseAdapter extends MouseAdapterEx {
    /**
     * Default threshold in pixels; subclasses may override getMinDragDistance.
     */
    public static final double MIN_DRAG_DIST = 5.0f;

    private boolean popupTrigger;
    private boolean drag;
    private Point press;
    private Rectangle dragRect;
    
    public CommonMouseAdapter() {
        dragRect = new Rectangle();
    }

    /**
     * Given a MouseEvent, this method should indicate
     * if the mouse event causes any listening callbacks
     * to be executed. This is by default implemented to check
     * if the event has been "consumed."
     * @param e the mouse event to test
     * @return true if the event should be processed
     */
    protected boolean process(MouseEvent e) {
        return !e.isConsumed();
    }

    protected double getMinDragDistance() {
        return MIN_DRAG_DIST;
    }

    // Concrete methods

    public void mousePressed(MouseEvent e) {
        if (process(e)) {
            press = e.getPoint();
            drag = false;
            if (e.isPopupTrigger()) {
                // Clearing press blocks drag detection and the release callbacks for this gesture.
                press = null;
                popupTrigger = true;

                onPopupTrigger(e, e.getPoint(), e.getModifiersEx());
            } else {
                onPress(e, e.getPoint(), e.getModifiersEx());
            }
        }
    }

    public void mouseReleased(MouseEvent e) {
        // A null press means the press was a popup trigger or was skipped, so this release fires
        // no drag, click or release callbacks; the flags below are still cleared.
        if (process(e) && (press != null)) {
            if (drag) {
                onDragEnd(e, press, e.getPoint(), dragRect, e.getModifiersEx());
            } else {
                // Accumulates so that a popup trigger seen on either press or release suppresses
                // the click.
                popupTrigger |= e.isPopupTrigger();
                // the popup trigger may arrive on release instead of press
                if (e.isPopupTrigger()) {
                    onPopupTrigger(e, e.getPoint(), e.getModifiersEx());
                }
                // onRelease and onClick both receive the press point, not the release point.
                if (!popupTrigger) {
                    onRelease(e, press, e.getModifiersEx());
                    onClick(e, press, e.getModifiersEx());
                }
            }
        }
        // Reset unconditionally so a consumed release cannot leave the adapter stuck in drag or
        // popup state.
        drag = false;
        popupTrigger = false;
    }

    public void mouseMoved(MouseEvent e) {
        // Moves are suppressed while a drag is active.
        if (process(e) && !drag) {
            onMove(e, e.getPoint(), e.getModifiersEx());
        }
    }

    public void mouseDragged(MouseEvent e) {
        if ((press != null) && process(e)) {
            boolean dragStart = false;
            if (!drag) {
                // Drag begins only once the pointer moves strictly farther than getMinDragDistance
                // from the press point; smaller jitter still counts as a click.
                double dst = DrawingUtilities.dist(press, e.getPoint());
                if (dst > getMinDragDistance()) {
                    dragStart = true;
                    drag = true;
                }
            }
            if (drag) {
                Point point = e.getPoint();
                // Normalizes to a non-negative rectangle whatever the drag direction, e.g. press
                // (10,10) to (4,20) gives x=4, y=10, w=6, h=10. The same Rectangle instance is
                // reused and mutated on every event.
                dragRect.x = Math.min(press.x, point.x);
                dragRect.y = Math.min(press.y, point.y);
                dragRect.width = Math.abs(press.x - point.x);
                dragRect.height = Math.abs(press.y - point.y);
                // The first qualifying motion fires onDragStart instead of onDrag, never both.
                if (dragStart) {
                    onDragStart(e, press, point, dragRect, e.getModifiersEx());
                } else {
                    onDrag(e, press, point, dragRect, e.getModifiersEx());
                }
            }
        }
    }

    // Ready-to-override methods

    protected void onDragStart(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
    }

    protected void onDrag(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
    }

    protected void onDragEnd(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
    }

    protected void onMove(MouseEvent event, Point point, int modifiers) {
    }

    protected void onPress(MouseEvent event, Point point, int modifiers) {
    }

    protected void onRelease(MouseEvent event, Point point, int modifiers) {
    }

    protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {
    }

    protected void onClick(MouseEvent event, Point point, int modifiers) {
    }
}
