// Stand-in for de.javasoft.plaf.synthetica.painter.RadioButtonPainter (Synthetica look and feel, commercial, no registry serves it).
package de.javasoft.plaf.synthetica.painter;

import javax.swing.JComponent;
import javax.swing.plaf.synth.SynthContext;
import java.awt.Graphics;

/**
 * Paints the background of radio buttons.
 */
public class RadioButtonPainter extends SyntheticaPainter {

    public void paintRadioButtonBackground(SynthContext sc, Graphics g, int x, int y, int w, int h) {
        JComponent c = sc.getComponent();
        if (c.isOpaque()) {
            fillBackground(c, g, x, y, w, h, 0);
        }
    }
}
