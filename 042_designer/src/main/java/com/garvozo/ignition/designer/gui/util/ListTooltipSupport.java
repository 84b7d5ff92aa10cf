/*
 * Installs a mouse-motion listener that sets a JList's tooltip to the text of the element under
 * the pointer when that element implements ToolTipTexter, and clears it otherwise.
 */
package com.garvozo.ignition.designer.gui.util;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JList;
import javax.swing.ListModel;

public class ListTooltipSupport {

    public ListTooltipSupport(JList<?> list) {
        list.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                ListModel<?> model = list.getModel();
                int index = list.locationToIndex(e.getPoint());
                // An index of -1 means no cell, as with an empty model; the tooltip is then left
                // unchanged.
                if (index < 0) {
                    return;
                }
                if (model.getElementAt(index) instanceof ToolTipTexter texter) {
                    list.setToolTipText(texter.toolTipText());
                } else {
                    list.setToolTipText(null);
                }
            }
        });
    }

    public static void install(JList<?> list) {
        new ListTooltipSupport(list);
    }

    public interface ToolTipTexter {

        String toolTipText();

    }

}
