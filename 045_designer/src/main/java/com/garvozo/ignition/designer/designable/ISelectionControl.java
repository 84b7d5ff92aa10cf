/*
 * Selection control that is set up through initialize with the panel, container, delegate and
 * selected objects, and then iterated for its handles.
 */
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.util.List;

import javax.swing.JComponent;

public interface ISelectionControl extends Iterable<IHandle> {


    void initialize(DesignPanel workspace, DesignableContainer container, DesignableDelegate delegate, List<JComponent> selectedObjects);


    void uninstall();


    /**
     * DesignableRepaintManager pads repaints by these insets, with at least 15 per side; null
     * insets mean 15.
     */
    Insets getInsets();


    void paintBackground(Graphics2D g2);
}
