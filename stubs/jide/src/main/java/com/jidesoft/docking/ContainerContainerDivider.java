// Stand-in for com.jidesoft.docking.ContainerContainerDivider (JIDE Docking Framework, commercial, no registry serves it): the divider between docked frames.
package com.jidesoft.docking;

import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSplitPaneDivider;

/**
 * The divider of a {@link ContainerContainer}.
 */
public class ContainerContainerDivider extends JideSplitPaneDivider {

    public ContainerContainerDivider(JideSplitPane splitPane) {
        super(splitPane);
    }
}
