// Stand-in for com.jidesoft.pane.CollapsiblePanes (JIDE Components, commercial, no registry serves it): collapsible panes stacked top to bottom.
package com.jidesoft.pane;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Holds {@link CollapsiblePane}s (and other components) one under the other, each as wide as the
 * holder; {@link #addExpansion()} puts space at the end that takes up the rest of the height.
 */
public class CollapsiblePanes extends JPanel {

    public CollapsiblePanes() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    /**
     * Adds room at the end, so that the panes stay at the top.
     */
    public void addExpansion() {
        add(Box.createVerticalGlue());
    }
}
