package com.garvozo.ignition.designer.gui.flowpane;

import com.jidesoft.swing.SimpleScrollPane;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Panel that wraps a {@link FlowPanel} and provides a {@link javax.swing.JScrollPane} parent.
 */
public class FlowNavigationPanel extends JPanel {
    private final SimpleScrollPane scrollPane;

    public FlowNavigationPanel(FlowPanel flowPanel) {
        scrollPane = new SimpleScrollPane(flowPanel);
        // Removes both borders so the flow panel sits flush inside its parent.
        scrollPane.setViewportBorder(null);
        scrollPane.setBorder(null);

        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
    }
}
