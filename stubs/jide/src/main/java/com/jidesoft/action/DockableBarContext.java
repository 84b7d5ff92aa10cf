// Stand-in for com.jidesoft.action.DockableBarContext (JIDE Action Framework, commercial, no registry serves it): where a dockable bar starts.
package com.jidesoft.action;

/**
 * The initial placement of a {@link DockableBar}: the side of the window (as
 * {@link javax.swing.SwingConstants} TOP, BOTTOM, LEFT, RIGHT), the row on that side (index) and
 * the place in the row (subindex), and whether it starts shown.
 */
public class DockableBarContext {

    public static final int STATE_HIDDEN = -1;
    public static final int STATE_HORI_DOCKED = 1;
    public static final int STATE_VERT_DOCKED = 2;

    public static final int DOCK_SIDE_NORTH = 1;
    public static final int DOCK_SIDE_SOUTH = 2;
    public static final int DOCK_SIDE_EAST = 4;
    public static final int DOCK_SIDE_WEST = 8;

    private int initMode = STATE_HORI_DOCKED;
    private int initSide = javax.swing.SwingConstants.TOP;
    private int initIndex;
    private int initSubindex;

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

    public int getInitSubindex() {
        return initSubindex;
    }

    public void setInitSubindex(int initSubindex) {
        this.initSubindex = initSubindex;
    }
}
