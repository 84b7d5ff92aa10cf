// Stand-in for de.javasoft.plaf.synthetica.painter.ToggleButtonPainter (Synthetica look and feel, commercial, no registry serves it).
package de.javasoft.plaf.synthetica.painter;

import de.javasoft.plaf.synthetica.SyntheticaState;

import javax.swing.JComponent;
import java.awt.Graphics;

/**
 * Paints the background of toggle buttons as a rounded rectangle; a segment of a button bar
 * ("first", "middle", "last") gets square corners.
 */
public class ToggleButtonPainter extends SyntheticaPainter {

    public void paintToggleButtonBackground(JComponent c, SyntheticaState state, String segmentPosition, Graphics g,
                                            int x, int y, int w, int h) {
        if (!c.isOpaque() && c.getClientProperty("Synthetica.background") == null) {
            return;
        }
        int arc = segmentPosition == null || "only".equals(segmentPosition) ? 6 : 0;
        fillBackground(c, g, x, y, w, h, arc);
    }
}
