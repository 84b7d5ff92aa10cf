/*
 * Restyles a JIDE property pane with the designer's look and feel. The constructor puts a Base500
 * line border around the inherited scroll pane and a matte border on its vertical scroll bar. It
 * then gives the toolbar actions, looked up by their string keys, new vector icons. The overridden
 * createDescriptionPanel keeps the base panel and only wraps it in a bordered, padded frame.
 */
package com.garvozo.ignition.designer.propertyeditor;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

public class DefaultPropertyPane extends PropertyPane {
    public DefaultPropertyPane(PropertyTable propTable) {
        super(propTable);

        getScrollPane().setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));
        getScrollPane().getVerticalScrollBar().setBorder(BorderFactory.createMatteBorder(-1, -1, -1, -1, IgnitionLookAndFeel.Colors.Base500));

        // Only the SMALL_ICON value of each action is replaced, so the action's behaviour and its
        // wiring to the pane stay as the base class set them.
        getAction("CATEGORIED").putValue(Action.SMALL_ICON, VectorIcons.get("sort-categorized"));
        getAction("ALPHEBETIC").putValue(Action.SMALL_ICON, VectorIcons.get("sort-az"));
        getAction("DESCRIPTION").putValue(Action.SMALL_ICON, VectorIcons.get("description"));
        getAction("EXPAND").putValue(Action.SMALL_ICON, VectorIcons.get("expand-all"));
        getAction("COLLAPSE").putValue(Action.SMALL_ICON, VectorIcons.get("collapse-all"));
    }

    @Override
    protected JComponent createDescriptionPanel() {
        JComponent panel = super.createDescriptionPanel();

        // The outer line border matches the scroll pane's border. The inner empty border adds 4
        // pixels of padding on each side, so the description text does not touch the line.
        Border border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500),
            BorderFactory.createEmptyBorder(4, 4, 4, 4));

        panel.setBorder(border);

        return panel;
    }
}
