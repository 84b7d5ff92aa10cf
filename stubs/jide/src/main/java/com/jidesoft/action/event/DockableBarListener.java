// Stand-in for com.jidesoft.action.event.DockableBarListener (JIDE Action Framework, commercial, no registry serves it).
package com.jidesoft.action.event;

import java.util.EventListener;

/**
 * Told of every change of a dockable bar.
 */
public interface DockableBarListener extends EventListener {

    void dockableBarAdded(DockableBarEvent event);

    void dockableBarRemoved(DockableBarEvent event);

    void dockableBarShown(DockableBarEvent event);

    void dockableBarHidden(DockableBarEvent event);

    void dockableBarHoriDocked(DockableBarEvent event);

    void dockableBarVertDocked(DockableBarEvent event);

    void dockableBarFloating(DockableBarEvent event);
}
