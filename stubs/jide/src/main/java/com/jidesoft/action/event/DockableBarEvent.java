// Stand-in for com.jidesoft.action.event.DockableBarEvent (JIDE Action Framework, commercial, no registry serves it).
package com.jidesoft.action.event;

import com.jidesoft.action.DockableBar;

import java.awt.AWTEvent;

/**
 * A change of a dockable bar: added, removed, shown, hidden, docked or floating.
 */
public class DockableBarEvent extends AWTEvent {

    public static final int DOCKABLE_BAR_FIRST = AWTEvent.RESERVED_ID_MAX + 4200;
    public static final int DOCKABLE_BAR_ADDED = DOCKABLE_BAR_FIRST;
    public static final int DOCKABLE_BAR_REMOVED = DOCKABLE_BAR_FIRST + 1;
    public static final int DOCKABLE_BAR_SHOWN = DOCKABLE_BAR_FIRST + 2;
    public static final int DOCKABLE_BAR_HIDDEN = DOCKABLE_BAR_FIRST + 3;
    public static final int DOCKABLE_BAR_HORI_DOCKED = DOCKABLE_BAR_FIRST + 4;
    public static final int DOCKABLE_BAR_VERT_DOCKED = DOCKABLE_BAR_FIRST + 5;
    public static final int DOCKABLE_BAR_FLOATING = DOCKABLE_BAR_FIRST + 6;
    public static final int DOCKABLE_BAR_LAST = DOCKABLE_BAR_FLOATING;

    public DockableBarEvent(DockableBar source, int id) {
        super(source, id);
    }

    public DockableBar getDockableBar() {
        return (DockableBar) getSource();
    }

    /**
     * Calls the method of the listener that matches this event's id.
     */
    public void dispatchTo(DockableBarListener l) {
        switch (getID()) {
            case DOCKABLE_BAR_ADDED -> l.dockableBarAdded(this);
            case DOCKABLE_BAR_REMOVED -> l.dockableBarRemoved(this);
            case DOCKABLE_BAR_SHOWN -> l.dockableBarShown(this);
            case DOCKABLE_BAR_HIDDEN -> l.dockableBarHidden(this);
            case DOCKABLE_BAR_HORI_DOCKED -> l.dockableBarHoriDocked(this);
            case DOCKABLE_BAR_VERT_DOCKED -> l.dockableBarVertDocked(this);
            case DOCKABLE_BAR_FLOATING -> l.dockableBarFloating(this);
            default -> {
            }
        }
    }
}
