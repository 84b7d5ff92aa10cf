// Stand-in for com.jidesoft.docking.Workspace (JIDE Docking Framework, commercial, no registry serves it): the central area that docked frames surround.
package com.jidesoft.docking;

import javax.swing.JPanel;
import java.awt.BorderLayout;

/**
 * The panel in the middle of the docking layout, which holds the application's documents.
 */
public class Workspace extends JPanel {

    public Workspace() {
        super(new BorderLayout());
    }
}
