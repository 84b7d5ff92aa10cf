/*
 * Keeps at most one Swing Popup open at a time and places each new one directly under its owner
 * component.
 */
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

public class PopupWrapper
{
    private Popup currentPopup = null;

    /**
     * Returns true only if a popup was open and has now been hidden.
     */
    public boolean hidePopup()
    {
        if (currentPopup != null)
        {
            currentPopup.hide();
            currentPopup = null;
            return true;
        }
        else
            return false;
    }

    public void showPopup(Component owner, JComponent contents)
    {
        // Any popup already open is hidden first, so only one is ever shown.
        hidePopup();

        // The owner's bottom-left corner, converted to screen coordinates because PopupFactory
        // takes screen positions.
        Point location = new Point(0, owner.getHeight());
        SwingUtilities.convertPointToScreen(location, owner);

        currentPopup = PopupFactory.getSharedInstance().getPopup(owner, contents, location.x, location.y);
        currentPopup.show();
    }
}
