/*
 * Sets a component's tooltip as HTML wrapped to the text's pixel width, capped at maxWidth; a null
 * text is ignored.
 */
package com.garvozo.ignition.designer.gui.util;

import java.awt.FontMetrics;

import javax.swing.JComponent;

/**
 * Utilities for dealing with tooltips
 */
public class TooltipUtilities {

    private TooltipUtilities() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    public static void setTooltip(JComponent component, String text, int maxWidth) {
        if (text == null) {
            return;
        }

        FontMetrics fontMetrics = component.getFontMetrics(component.getFont());
        int length = fontMetrics.stringWidth(text);

        // Example: text 350 px wide with maxWidth 250 gives a width of 250, and 120 px text gives
        // 120.
        component.setToolTipText("<html><p width=\"" +
            "" + (length > maxWidth ? maxWidth : length) + "px\">" + text + "</p></html>\"");
    }

}
