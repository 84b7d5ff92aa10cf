package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Simple listener that binds the enabled status of one or more components to the
 * selected status of the component it listens to.
 *
 * Used in code such as:
 * new SelectEnabledBindItemListener(okBtn, cancelBtn);
 *
 */
public class SelectEnabledBindItemListener implements ItemListener {
    Component[] components;

    public SelectEnabledBindItemListener(Component... components){
        this.components = components;
        // Components start disabled. A subclass override of setEnabled runs here before the
        // subclass's own fields are initialised.
        setEnabled(false);
    }

    public void itemStateChanged(ItemEvent e) {
        // Any state change other than SELECTED, such as DESELECTED, disables the components.
        setEnabled(e.getStateChange() == ItemEvent.SELECTED);
    }

    /**Having a separate method this way allows extending classes to alter the enabled status in a more specific way, such as modifying color or
     * behaviors.*/
    protected void setEnabled(boolean enabled) {
        // The array is null only if a caller passes an explicit null. A null element inside it
        // would throw.
        if (components != null && components.length > 0) {
            for(Component c : components) {
                c.setEnabled(enabled);
            }
        }
    }
}
