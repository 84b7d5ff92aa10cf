/*
 * JIDE collapsible pane with the shared styling set in its constructor: carat icons for the
 * collapsed and expanded states, a base-colored line border, no focus painting, a 250 by 20
 * minimum size and no content border. The given component becomes its content pane.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Wrapper class around {@link com.jidesoft.pane.CollapsiblePane} to streamline styling that's shared
 * across uses.
 */
public class CollapsiblePane extends com.jidesoft.pane.CollapsiblePane {
    public CollapsiblePane(String panelTitle, JComponent content) {
        super(panelTitle);

        setCollapsedIcon(VectorIcons.get("carat-right"));
        setExpandedIcon(VectorIcons.get("carat-down"));
        setStyle(1);
        setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));
        setFocusPainted(false);
        setSteps(0);
        setMinimumSize(new Dimension(250, 20));
        setContentAreaFilled(true);
        setContentBorderVisible(false);
        setContentPane(content);
    }
}
