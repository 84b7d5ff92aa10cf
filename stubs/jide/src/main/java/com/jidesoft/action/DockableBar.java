// Stand-in for com.jidesoft.action.DockableBar (JIDE Action Framework, commercial, no registry serves it): a tool bar that a DockableBarManager places, shows and hides.
package com.jidesoft.action;

import com.jidesoft.action.event.DockableBarEvent;
import com.jidesoft.action.event.DockableBarListener;

import javax.swing.JToolBar;

/**
 * A tool bar identified by its key in a {@link DockableBarManager}, with a title (shown in menus),
 * an initial place ({@link #getContext()}) and hidden and available states.
 */
public class DockableBar extends JToolBar {

    private final DockableBarContext context = new DockableBarContext();
    private String key;
    private String title;
    private boolean hidden = true;
    private boolean available = true;
    private DockableBarManager dockableBarManager;

    public DockableBar() {
        this("");
    }

    public DockableBar(String key) {
        this.key = key;
        this.title = key;
        setName(key);
        setFloatable(false);
        setRollover(true);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        String old = this.title;
        this.title = title;
        firePropertyChange("title", old, title);
    }

    public DockableBarContext getContext() {
        return context;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Sets the hidden state; the bar manager calls it when it shows or hides the bar.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Makes the bar available or not; an unavailable bar is not shown.
     */
    public void setAvailable(boolean available) {
        if (this.available != available) {
            this.available = available;
            if (dockableBarManager != null) {
                dockableBarManager.doLayout();
            }
        }
    }

    public DockableBarManager getDockableBarManager() {
        return dockableBarManager;
    }

    public void setDockableBarManager(DockableBarManager dockableBarManager) {
        this.dockableBarManager = dockableBarManager;
    }

    public void addDockableBarListener(DockableBarListener l) {
        listenerList.add(DockableBarListener.class, l);
    }

    public void removeDockableBarListener(DockableBarListener l) {
        listenerList.remove(DockableBarListener.class, l);
    }

    public DockableBarListener[] getDockableBarListeners() {
        return listenerList.getListeners(DockableBarListener.class);
    }

    /**
     * Tells the bar's listeners of a change, given by one of the ids of {@link DockableBarEvent}.
     */
    public void fireDockableBarEvent(int id) {
        DockableBarEvent e = new DockableBarEvent(this, id);
        for (DockableBarListener l : getDockableBarListeners()) {
            e.dispatchTo(l);
        }
    }
}
