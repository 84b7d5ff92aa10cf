/*
 * No-op implementation of DesignableWorkspaceListener, so a subclass overrides only the callbacks
 * it needs and inherits empty bodies for the rest.
 */
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;

import java.util.List;

import javax.swing.JComponent;

public class DesignableWorkspaceAdapter implements DesignableWorkspaceListener {


    public DesignableWorkspaceAdapter() {
    }

    public void containerOpened(DesignableContainer container) {
    }

    public void containerClosed(DesignableContainer container) {
    }
    
    public void containerSelected(DesignableContainer container) {
    }

    public void itemSelectionChanged(List<JComponent> newSelection) {
    }
}
