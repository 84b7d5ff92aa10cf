package com.garvozo.ignition.designer.db.namedquery.workspace;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps a set of child components' enabled state in step with their owner: the owner passes each
 * change of its own enabled state to {@link #setEnabled(boolean)}, which enables or disables every
 * registered component. A component registered later takes the current state at once.
 */
public class ComponentEnabledPropertySupport {
    private final List<Component> components = new ArrayList<>();
    /**
     * Starts enabled, so components added before the first setEnabled call are enabled.
     */
    private boolean enabled = true;

    public void add(Component... toAdd) {
        for (Component c : toAdd) {
            // Nulls and components already registered are skipped, so repeated adds neither list a
            // component twice nor touch it again.
            if (c != null && !components.contains(c)) {
                components.add(c);
                c.setEnabled(enabled);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        for (Component c : Collections.unmodifiableList(components)) {
            c.setEnabled(enabled);
        }
    }
}
