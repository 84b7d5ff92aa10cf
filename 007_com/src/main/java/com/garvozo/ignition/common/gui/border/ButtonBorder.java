/*
 * Border that paints the look-and-feel's default button border around any component. Buttons are
 * passed to the delegate directly. For any other component, one shared spare button is resized to
 * match and passed instead, so the delegate always paints for a button of the right size.
 */
package com.garvozo.ignition.common.gui.border;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.border.Border;

public class ButtonBorder implements Border {
    private static final Border subBorder = new JButton().getBorder();
    private static final JButton fakeButton = new JButton("");

    @Override
    public Insets getBorderInsets(Component c) {
        return subBorder.getBorderInsets(c);
    }

    @Override
    public boolean isBorderOpaque() {
        return subBorder.isBorderOpaque();
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        if (c instanceof AbstractButton) {
            subBorder.paintBorder(c, g, x, y, width, height);
        } else {
            fakeButton.setSize(c.getSize());
            subBorder.paintBorder(fakeButton, g, x, y, width, height);
        }
    }
}
