// Stand-in for com.jidesoft.docking.event.DockableFrameAdapter (JIDE Docking Framework, commercial, no registry serves it).
package com.jidesoft.docking.event;

/**
 * A {@link DockableFrameListener} that ignores every change; subclasses override the ones they
 * want.
 */
public abstract class DockableFrameAdapter implements DockableFrameListener {

    @Override
    public void dockableFrameAdded(DockableFrameEvent e) {
    }

    @Override
    public void dockableFrameRemoved(DockableFrameEvent e) {
    }

    @Override
    public void dockableFrameShown(DockableFrameEvent e) {
    }

    @Override
    public void dockableFrameHidden(DockableFrameEvent e) {
    }

    @Override
    public void dockableFrameDocked(DockableFrameEvent e) {
    }

    @Override
    public void dockableFrameFloating(DockableFrameEvent e) {
    }

    @Override
    public void dockableFrameAutohidden(DockableFrameEvent e) {
    }

    @Override
    public void dockableFrameAutohideShowing(DockableFrameEvent e) {
    }

    @Override
    public void dockableFrameActivated(DockableFrameEvent e) {
    }

    @Override
    public void dockableFrameDeactivated(DockableFrameEvent e) {
    }

    @Override
    public void dockableFrameTabShown(DockableFrameEvent e) {
    }

    @Override
    public void dockableFrameTabHidden(DockableFrameEvent e) {
    }

    @Override
    public void dockableFrameMaximized(DockableFrameEvent e) {
    }

    @Override
    public void dockableFrameRestored(DockableFrameEvent e) {
    }

    @Override
    public void dockableFrameTransferred(DockableFrameEvent e) {
    }

    @Override
    public void dockableFrameMoved(DockableFrameEvent e) {
    }
}
