// Stand-in for com.jidesoft.docking.DockContext (JIDE Docking Framework, commercial, no registry serves it): where a dockable frame is and where it starts.
package com.jidesoft.docking;

import java.awt.Rectangle;

/**
 * The docking state of one {@link DockableFrame}: its initial placement (mode, side, index), the
 * placement it has now, and the sizes it takes when docked or floating.
 */
public class DockContext {

    public static final int STATE_HIDDEN = -1;
    public static final int STATE_FLOATING = 0;
    public static final int STATE_AUTOHIDE = 1;
    public static final int STATE_AUTOHIDE_SHOWING = 2;
    public static final int STATE_FRAMEDOCKED = 4;

    public static final int DOCK_SIDE_NORTH = 1;
    public static final int DOCK_SIDE_SOUTH = 2;
    public static final int DOCK_SIDE_EAST = 4;
    public static final int DOCK_SIDE_WEST = 8;
    public static final int DOCK_SIDE_CENTER = 16;
    public static final int DOCK_SIDE_ALL = DOCK_SIDE_NORTH | DOCK_SIDE_SOUTH | DOCK_SIDE_EAST | DOCK_SIDE_WEST;

    private int initMode = STATE_FRAMEDOCKED;
    private int initSide = DOCK_SIDE_WEST;
    private int initIndex;

    private int currentMode = STATE_HIDDEN;
    private int currentSide = DOCK_SIDE_WEST;
    private int currentIndex;
    /** the visible mode the frame goes back to when shown again */
    private int lastVisibleMode = STATE_HIDDEN;

    private int dockedWidth = 200;
    private int dockedHeight = 200;
    private Rectangle undockedBounds;

    public int getInitMode() {
        return initMode;
    }

    public void setInitMode(int initMode) {
        this.initMode = initMode;
    }

    public int getInitSide() {
        return initSide;
    }

    public void setInitSide(int initSide) {
        this.initSide = initSide;
    }

    public int getInitIndex() {
        return initIndex;
    }

    public void setInitIndex(int initIndex) {
        this.initIndex = initIndex;
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(int mode) {
        if (mode != STATE_HIDDEN) {
            lastVisibleMode = mode;
        }
        this.currentMode = mode;
    }

    public int getCurrentDockSide() {
        return currentSide;
    }

    public void setCurrentDockSide(int side) {
        this.currentSide = side;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    /**
     * The mode a hidden frame is shown in: the one it was last shown in; for a frame never shown,
     * its initial mode if that is a visible one, otherwise floating when it has undocked bounds
     * and docked on its initial side when it has none.
     */
    public int getShowMode() {
        if (lastVisibleMode != STATE_HIDDEN) {
            return lastVisibleMode;
        }
        if (initMode != STATE_HIDDEN) {
            return initMode;
        }
        return undockedBounds != null ? STATE_FLOATING : STATE_FRAMEDOCKED;
    }

    int getLastVisibleMode() {
        return lastVisibleMode;
    }

    void setLastVisibleMode(int mode) {
        this.lastVisibleMode = mode;
    }

    public boolean isHidden() {
        return currentMode == STATE_HIDDEN;
    }

    public boolean isFloated() {
        return currentMode == STATE_FLOATING;
    }

    public boolean isDocked() {
        return currentMode == STATE_FRAMEDOCKED;
    }

    public boolean isAutohide() {
        return currentMode == STATE_AUTOHIDE || currentMode == STATE_AUTOHIDE_SHOWING;
    }

    public int getDockedWidth() {
        return dockedWidth;
    }

    public void setDockedWidth(int dockedWidth) {
        this.dockedWidth = dockedWidth;
    }

    public int getDockedHeight() {
        return dockedHeight;
    }

    public void setDockedHeight(int dockedHeight) {
        this.dockedHeight = dockedHeight;
    }

    public Rectangle getUndockedBounds() {
        return undockedBounds == null ? null : new Rectangle(undockedBounds);
    }

    public void setUndockedBounds(Rectangle undockedBounds) {
        this.undockedBounds = undockedBounds == null ? null : new Rectangle(undockedBounds);
    }

    /**
     * Puts the frame back where its initial values place it.
     */
    void applyInitState() {
        currentSide = initSide;
        currentIndex = initIndex;
        lastVisibleMode = STATE_HIDDEN;
        currentMode = initMode;
        if (initMode != STATE_HIDDEN) {
            lastVisibleMode = initMode;
        }
    }
}
