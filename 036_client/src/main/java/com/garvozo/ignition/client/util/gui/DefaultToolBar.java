/*
 * A toolbar that cannot be dragged loose and gives zero margins to every button it receives,
 * whether a button is added as a component or created from an Action.
 */
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Standard configuration
 */
public class DefaultToolBar extends JToolBar {
    final static Insets defaultMargin = new Insets(0, 0, 0, 0);

    public DefaultToolBar(int orientation) {
        super(orientation);
        setFloatable(false);
    }

    @Override
    public Component add(Component comp) {
        if (comp instanceof AbstractButton) {
            configureButton((AbstractButton) comp);
        }
        return super.add(comp);
    }

    @Override
    public JButton add(Action a) {
        // An Action without tooltip text gets its name as one, written into the Action itself
        // before the button is built.
        if (a.getValue(Action.SHORT_DESCRIPTION) == null) {
            a.putValue(Action.SHORT_DESCRIPTION, a.getValue(Action.NAME));
        }
        JButton b = super.add(a);
        configureButton(b);
        return b;
    }

    private void configureButton(AbstractButton b) {
        b.setMargin(defaultMargin);
    }
}
