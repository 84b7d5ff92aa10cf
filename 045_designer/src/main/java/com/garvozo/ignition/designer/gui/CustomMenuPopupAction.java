package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.util.action.BaseAction;
import com.jidesoft.swing.JideMenu;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * An action that pops up a custom menu on demand.
 */
public class CustomMenuPopupAction extends BaseAction {
    JideMenu.PopupMenuCustomizer customizer;

    public CustomMenuPopupAction(String bundleKey, Icon icon, JideMenu.PopupMenuCustomizer customizer) {
        super(bundleKey, icon);
        this.customizer = customizer;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new popup is built on every invocation, so the customizer always starts from an empty
        // menu.
        JPopupMenu m = new JPopupMenu();
        customizer.customize(m);
        // The event source must be a JComponent; any other source fails this cast.
        JComponent source = (JComponent)e.getSource();
        m.show(source,0, source.getHeight()); //show the menu on the source's bottom edge
    }
}
