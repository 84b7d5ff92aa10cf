package com.garvozo.ignition.common.gui.border;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

/**
 * A copy of the default text field border. When painting for a text component, the border is painted against a
 * stand-in panel instead, so the text component's own state does not affect how the border is drawn.
 */
public class FieldBorder implements Border {
    /**
     * Taken from a throwaway text field, so it reflects the look and feel in effect when this
     * class loads.
     */
    private static final Border subBorder = new JTextField().getBorder();
    private static final JPanel fakeField = new JPanel();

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
        if (c instanceof JTextComponent) {
            // Resized before each paint so the border sees the real component's size. The panel is
            // shared by every use of this border.
            fakeField.setSize(c.getSize());
            subBorder.paintBorder(fakeField, g, x, y, width, height);
        } else {
            subBorder.paintBorder(c, g, x, y, width, height);
        }
    }
}
