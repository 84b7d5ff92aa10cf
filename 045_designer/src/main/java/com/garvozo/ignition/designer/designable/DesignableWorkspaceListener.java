/*
 * Callback interface for workspace events: a container being opened, closed or selected, and the
 * selected components changing, delivered as the new list.
 */
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;

import java.util.List;

import javax.swing.JComponent;

public interface DesignableWorkspaceListener {

    void containerOpened(DesignableContainer container);

    void containerClosed(DesignableContainer container);

    void containerSelected(DesignableContainer container);
    
    void itemSelectionChanged(List<JComponent> newSelection);
}
