// Stand-in for com.jidesoft.docking.ContainerContainer (JIDE Docking Framework, commercial, no registry serves it): the split pane that lays docked frames side by side.
package com.jidesoft.docking;

import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSplitPaneDivider;

/**
 * A {@link JideSplitPane} of the docking layout; its dividers are {@link ContainerContainerDivider}s.
 */
public class ContainerContainer extends JideSplitPane {

    private final DockingManager dockingManager;

    public ContainerContainer(DockingManager dockingManager) {
        this.dockingManager = dockingManager;
        setContinuousLayout(true);
    }

    public DockingManager getDockingManager() {
        return dockingManager;
    }

    @Override
    protected JideSplitPaneDivider createSplitPaneDivider() {
        return new ContainerContainerDivider(this);
    }
}
