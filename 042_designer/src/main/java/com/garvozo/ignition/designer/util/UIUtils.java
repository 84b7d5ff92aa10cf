package com.garvozo.ignition.designer.util;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UIUtils {

    private UIUtils() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    public static void adjustSizeForAllComponents(JPanel panel) {
        adjustSizeForAllComponents(panel, List.of());
    }

    /**
     * Set the minimum width of all components in the given {@link JPanel} to 10, keeping their preferred height,
     * so that the components within the panel can be shrunk.
     * <br><br>
     * In {@link JLabel}s and {@link javax.swing.JCheckBox}es, the preferred size is left untouched; only the
     * minimum size is changed. All other components get the same width of 10 in their preferred size.
     *
     * @param panel The {@link JPanel} containing the children to be modified
     * @param excludeComponents a List of components that will not be touched.
     */
    public static void adjustSizeForAllComponents(JPanel panel, List<Component> excludeComponents) {
        // Only direct children are adjusted; nested components inside child containers are left
        // alone.
        var components = panel.getComponents();

        for (var component: components) {
            if (!excludeComponents.contains(component)) {

                Dimension preferredSize = component.getPreferredSize();
                // A minimum width of 10 lets layouts shrink the component while the preferred
                // height keeps its row height.
                component.setMinimumSize(new Dimension(10, preferredSize.height));

                // Each child is cast to JComponent, so a plain AWT child throws ClassCastException
                // here.
                if (shouldSetPreferredSize((JComponent) component)) {
                    component.setPreferredSize(new Dimension(10, preferredSize.height));
                }
            }
        }
    }


    /**
     * Determine whether {@code component} should have its preferred size manipulated,
     * in {@link #adjustSizeForAllComponents(JPanel)}
     * @param component the {@link JComponent} who's type will be checked.
     * @return true if the preferred size of {@code component} should be manipulated, false otherwise.
     */
    private static boolean shouldSetPreferredSize(JComponent component) {
        // Labels and check boxes keep their preferred width so they still lay out at full size
        // when space allows.
        if (component instanceof JLabel) {
            return false;
        }

        if (component instanceof JCheckBox) {
            return false;
        }

        return true;
    }
}
