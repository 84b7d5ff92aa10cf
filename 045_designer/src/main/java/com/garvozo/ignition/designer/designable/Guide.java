package com.garvozo.ignition.designer.designable;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A guide line dragged out of a ruler of the design panel: horizontal (orientation 0) at a y
 * position or vertical (orientation 1) at an x position, in unzoomed pixels. Components snap to it,
 * and it is drawn highlighted while the mouse hovers it. Listeners hear of every move and hover
 * change.
 */
public class Guide {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;
    /**
     * Package-private, so code in this package can write it directly, and such a write fires no
     * change event.
     */
    int location;
    private boolean hover = false;
    private final EventListenerList listeners = new EventListenerList();

    /**
     * The orientation is not checked against HORIZONTAL or VERTICAL.
     */
    public Guide(int orientation, int location) {
        this.orientation = orientation;
        this.location = location;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        // Setting the current location again fires nothing, so listeners hear only real moves.
        if (this.location != location) {
            this.location = location;
            fireChanged();
        }
    }

    public boolean isHover() {
        return hover;
    }

    public void setHover(boolean hover) {
        if (this.hover != hover) {
            this.hover = hover;
            fireChanged();
        }
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    private void fireChanged() {
        // One event object is shared by every listener of a single change.
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }
}
