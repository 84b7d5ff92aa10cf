package com.garvozo.ignition.designer.gui.cellrenderer;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.IconButton;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Applies the state of the cell being painted to a renderer component and the icons in it: the
 * renderer takes the table's selection or plain colours and the enabled state, icon buttons take
 * the selection foreground (so they stay readable on the selection), and every
 * {@link CellRendererIcon} of the registered labels is told the state so it paints the right
 * variant.
 */
public class CellRendererStateSupport {
    private final JComponent renderer;
    private final List<IconButton> buttons;
    private final List<JLabel> iconLabels;

    private CellRendererStateSupport(JComponent renderer, List<IconButton> buttons, List<JLabel> iconLabels) {
        this.renderer = renderer;
        this.buttons = buttons;
        this.iconLabels = iconLabels;
    }

    /**
     * Null buttons are allowed; update skips them.
     */
    public static Builder builder(JComponent renderer, IconButton... buttons) {
        return new Builder(renderer, buttons);
    }

    public void update(boolean selected, boolean enabled, boolean focused) {
        Color background = UIManager.getColor(selected ? "Table.selectionBackground" : "Table.background");
        Color foreground = UIManager.getColor(selected ? "Table.selectionForeground" : "Table.foreground");
        // UIManager gives null for a key the look and feel lacks; the renderer then keeps the
        // colours of the cell painted before.
        if (background != null) {
            renderer.setBackground(background);
        }
        if (foreground != null) {
            renderer.setForeground(foreground);
        }
        renderer.setEnabled(enabled);

        for (IconButton button : buttons) {
            if (button != null) {
                // The selection foreground only on a selected cell, and only when the key exists;
                // otherwise the default icon colour.
                button.setColor(selected && foreground != null ? foreground : IgnitionLookAndFeel.Colors.IconDefault);
                button.setEnabled(enabled);
            }
        }

        for (JLabel label : iconLabels) {
            // Labels without a CellRendererIcon are only enabled or disabled.
            if (label.getIcon() instanceof CellRendererIcon icon) {
                icon.setState(selected, enabled, focused);
            }
            label.setEnabled(enabled);
        }
    }

    public static class Builder {
        private final JComponent renderer;
        private final List<IconButton> buttons = new ArrayList<>();
        private final List<JLabel> iconLabels = new ArrayList<>();

        private Builder(JComponent renderer, IconButton... buttons) {
            this.renderer = renderer;
            this.buttons.addAll(Arrays.asList(buttons));
        }

        public Builder addIconLabels(JLabel... labels) {
            iconLabels.addAll(Arrays.asList(labels));
            return this;
        }

        public CellRendererStateSupport build() {
            // Copies, so later builder calls never change a support already built.
            return new CellRendererStateSupport(renderer, new ArrayList<>(buttons), new ArrayList<>(iconLabels));
        }
    }
}
