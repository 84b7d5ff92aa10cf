// Stand-in for com.jidesoft.docking.event.DockableFrameEvent (JIDE Docking Framework, commercial, no registry serves it).
package com.jidesoft.docking.event;

import com.jidesoft.docking.DockableFrame;

import java.awt.AWTEvent;

/**
 * A change of a dockable frame: added, shown, hidden, docked, floated, activated ...
 */
public class DockableFrameEvent extends AWTEvent {

    public static final int DOCKABLE_FRAME_FIRST = AWTEvent.RESERVED_ID_MAX + 4100;
    public static final int DOCKABLE_FRAME_ADDED = DOCKABLE_FRAME_FIRST;
    public static final int DOCKABLE_FRAME_REMOVED = DOCKABLE_FRAME_FIRST + 1;
    public static final int DOCKABLE_FRAME_SHOWN = DOCKABLE_FRAME_FIRST + 2;
    public static final int DOCKABLE_FRAME_HIDDEN = DOCKABLE_FRAME_FIRST + 3;
    public static final int DOCKABLE_FRAME_DOCKED = DOCKABLE_FRAME_FIRST + 4;
    public static final int DOCKABLE_FRAME_FLOATING = DOCKABLE_FRAME_FIRST + 5;
    public static final int DOCKABLE_FRAME_AUTOHIDDEN = DOCKABLE_FRAME_FIRST + 6;
    public static final int DOCKABLE_FRAME_AUTOHIDE_SHOWING = DOCKABLE_FRAME_FIRST + 7;
    public static final int DOCKABLE_FRAME_ACTIVATED = DOCKABLE_FRAME_FIRST + 8;
    public static final int DOCKABLE_FRAME_DEACTIVATED = DOCKABLE_FRAME_FIRST + 9;
    public static final int DOCKABLE_FRAME_TABSHOWN = DOCKABLE_FRAME_FIRST + 10;
    public static final int DOCKABLE_FRAME_TABHIDDEN = DOCKABLE_FRAME_FIRST + 11;
    public static final int DOCKABLE_FRAME_MAXIMIZED = DOCKABLE_FRAME_FIRST + 12;
    public static final int DOCKABLE_FRAME_RESTORED = DOCKABLE_FRAME_FIRST + 13;
    public static final int DOCKABLE_FRAME_TRANSFERRED = DOCKABLE_FRAME_FIRST + 14;
    public static final int DOCKABLE_FRAME_MOVED = DOCKABLE_FRAME_FIRST + 15;
    public static final int DOCKABLE_FRAME_LAST = DOCKABLE_FRAME_MOVED;

    public DockableFrameEvent(DockableFrame source, int id) {
        super(source, id);
    }

    public DockableFrame getDockableFrame() {
        return (DockableFrame) getSource();
    }

    /**
     * Calls the method of the listener that matches this event's id.
     */
    public void dispatchTo(DockableFrameListener l) {
        switch (getID()) {
            case DOCKABLE_FRAME_ADDED -> l.dockableFrameAdded(this);
            case DOCKABLE_FRAME_REMOVED -> l.dockableFrameRemoved(this);
            case DOCKABLE_FRAME_SHOWN -> l.dockableFrameShown(this);
            case DOCKABLE_FRAME_HIDDEN -> l.dockableFrameHidden(this);
            case DOCKABLE_FRAME_DOCKED -> l.dockableFrameDocked(this);
            case DOCKABLE_FRAME_FLOATING -> l.dockableFrameFloating(this);
            case DOCKABLE_FRAME_AUTOHIDDEN -> l.dockableFrameAutohidden(this);
            case DOCKABLE_FRAME_AUTOHIDE_SHOWING -> l.dockableFrameAutohideShowing(this);
            case DOCKABLE_FRAME_ACTIVATED -> l.dockableFrameActivated(this);
            case DOCKABLE_FRAME_DEACTIVATED -> l.dockableFrameDeactivated(this);
            case DOCKABLE_FRAME_TABSHOWN -> l.dockableFrameTabShown(this);
            case DOCKABLE_FRAME_TABHIDDEN -> l.dockableFrameTabHidden(this);
            case DOCKABLE_FRAME_MAXIMIZED -> l.dockableFrameMaximized(this);
            case DOCKABLE_FRAME_RESTORED -> l.dockableFrameRestored(this);
            case DOCKABLE_FRAME_TRANSFERRED -> l.dockableFrameTransferred(this);
            case DOCKABLE_FRAME_MOVED -> l.dockableFrameMoved(this);
            default -> {
            }
        }
    }
}
