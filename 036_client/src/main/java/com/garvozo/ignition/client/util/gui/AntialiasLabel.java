/*
 * Paints the label through a copy of the Graphics with the text and shape anti-aliasing hints
 * turned on, then leaves all drawing to JLabel.
 */
package com.garvozo.ignition.client.util.gui;

import javax.swing.Icon;
import javax.swing.JLabel;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A JLabel whose text is always painted anti-aliased, whatever the desktop's font settings.
 */
public class AntialiasLabel extends JLabel {

    public AntialiasLabel() {
        super();
    }

    public AntialiasLabel(String text) {
        super(text);
    }

    public AntialiasLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }

    public AntialiasLabel(Icon icon) {
        super(icon);
    }

    public AntialiasLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Working on a copy keeps these hints off the caller's Graphics, which Swing goes on using
        // for other components.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            super.paintComponent(g2);
        } finally {
            // Disposing in finally frees the copy even if painting throws.
            g2.dispose();
        }
    }
}
