package com.garvozo.ignition.client.util.gui;

import javax.swing.JComponent;

/**
 * Defines the panel to be contained inside a popup window.
 *
 */
public interface PopupWindowContents {

    /**
     * Called when the window gets closed
     */
    public void notifyClosed();

    /**
     *
     * @return the panel with the actual content on it for a dialog
     */
    public JComponent getComponent();

}
