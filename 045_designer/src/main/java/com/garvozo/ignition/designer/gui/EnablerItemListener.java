/*
 * Enables or disables a group of components to follow a checkbox, optionally inverted. install
 * sets the starting state from the checkbox at once, because the listener only reacts to later
 * item changes.
 */
package com.garvozo.ignition.designer.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A utility class to enable a group of components based on a driving checkbox in the gui.
 */
public class EnablerItemListener implements ItemListener {
    private JComponent[] dependents;
    private boolean reverse;

    public static void install(JCheckBox driver, boolean reverse, JComponent... dependents) {
        for (JComponent c : dependents) {
            c.setEnabled(driver.isSelected() != reverse);
        }
        driver.addItemListener(new EnablerItemListener(reverse, dependents));
    }

    public EnablerItemListener(JComponent[] dependents, boolean reverse) {
        this.dependents = dependents;
        this.reverse = reverse;
    }

    public EnablerItemListener(boolean reverse, JComponent... deps) {
        this(deps, reverse);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Example: with reverse true, a SELECTED event yields false and disables every dependent,
        // while DESELECTED enables them.
        boolean selected = e.getStateChange() == ItemEvent.SELECTED;
        if (reverse) {
            selected = !selected;
        }
        for (JComponent dependent : dependents) {
            dependent.setEnabled(selected);
        }
    }
}
