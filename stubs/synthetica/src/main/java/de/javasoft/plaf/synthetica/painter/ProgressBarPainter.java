// Stand-in for de.javasoft.plaf.synthetica.painter.ProgressBarPainter (Synthetica look and feel, commercial, no registry serves it).
package de.javasoft.plaf.synthetica.painter;

import javax.swing.JComponent;
import javax.swing.plaf.synth.SynthContext;
import java.awt.Graphics;

/**
 * Paints the filled part of progress bars in the background color of the component's
 * "Synthetica.background" client property.
 */
public class ProgressBarPainter extends SyntheticaPainter {

    public void paintProgressBarForeground(SynthContext sc, Graphics g, int x, int y, int w, int h, int orient) {
        JComponent c = sc.getComponent();
        fillBackground(c, g, x, y, w, h, 4);
    }
}
