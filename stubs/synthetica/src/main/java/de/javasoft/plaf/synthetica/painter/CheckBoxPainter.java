// Stand-in for de.javasoft.plaf.synthetica.painter.CheckBoxPainter (Synthetica look and feel, commercial, no registry serves it).
package de.javasoft.plaf.synthetica.painter;

import javax.swing.JComponent;
import javax.swing.plaf.synth.SynthContext;
import java.awt.Graphics;

/**
 * Paints the background of check boxes.
 */
public class CheckBoxPainter extends SyntheticaPainter {

    public void paintCheckBoxBackground(SynthContext sc, Graphics g, int x, int y, int w, int h) {
        JComponent c = sc.getComponent();
        if (c.isOpaque()) {
            fillBackground(c, g, x, y, w, h, 0);
        }
    }
}
