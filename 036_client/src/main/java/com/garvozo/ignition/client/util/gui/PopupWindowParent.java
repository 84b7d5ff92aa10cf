package com.garvozo.ignition.client.util.gui;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JButton;

/**
 * The window that hosts a PopupWindowContents. OutputConsole calls setTitle, setContents and pack
 * while it is being built, then calls center before open.
 */
public interface PopupWindowParent {
    public void close();
    public void open();

    public boolean isShowing();

    public void pack();

    public void setTitle(String title);

    /**
     * Specify the contents of the window
     *
     * @param contents the window contents to use
     */
    public void setContents(PopupWindowContents contents);

    public Component getComponent();

    /**
     * Set the default button for this dialog
     * @param defaultButton the default button
     */
    public void setDefaultButton(JButton defaultButton);

    /**
     * Center the dialog
     */
    public void center();

    /**
     * Add a toolbar to the dialog
     *
     * @param toolBar the components of this toolbar
     */
    public void setToolBar(AbstractButton[] toolBar);
}
