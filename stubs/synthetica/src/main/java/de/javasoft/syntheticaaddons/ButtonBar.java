// Stand-in for de.javasoft.syntheticaaddons.ButtonBar (Synthetica addons, commercial, no registry serves it): buttons joined into one bar.
package de.javasoft.syntheticaaddons;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.Component;

/**
 * Lays buttons out side by side without gaps, as the segments of one bar. Each button gets the
 * client property "JButton.segmentPosition" ("only", "first", "middle" or "last") that look and
 * feels read to draw joined segments.
 */
public class ButtonBar extends JPanel {

    public ButtonBar() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setOpaque(false);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        updateSegments();
    }

    @Override
    public void remove(int index) {
        super.remove(index);
        updateSegments();
    }

    private void updateSegments() {
        int n = getComponentCount();
        int count = 0;
        for (int i = 0; i < n; i++) {
            Component c = getComponent(i);
            if (!(c instanceof AbstractButton)) {
                continue;
            }
            String position;
            if (n == 1) {
                position = "only";
            } else if (i == 0) {
                position = "first";
            } else if (i == n - 1) {
                position = "last";
            } else {
                position = "middle";
            }
            ((JComponent) c).putClientProperty("JButton.segmentPosition", position);
            count++;
        }
        if (count > 0) {
            revalidate();
        }
    }
}
