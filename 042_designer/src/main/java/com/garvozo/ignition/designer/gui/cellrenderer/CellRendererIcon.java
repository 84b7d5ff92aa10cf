package com.garvozo.ignition.designer.gui.cellrenderer;

import com.garvozo.ignition.client.icons.InteractiveIcon;
import com.garvozo.ignition.client.icons.InteractiveVectorIcon;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon for a component that is used as a cell renderer (a "stamp"): a renderer gets no real
 * selection or focus, so the state of the cell being painted is set on the icon before painting
 * ({@link #setState}, usually through {@link CellRendererStateSupport}), and the icon paints the
 * matching variant of the interactive icon it wraps: the disabled, selected or focused one, where
 * the icon has it, and its plain form otherwise.
 */
public class CellRendererIcon implements Icon, InteractiveIcon {
    private final InteractiveVectorIcon icon;
    private boolean selected;
    private boolean focused;
    /**
     * Plain state until setState is called: enabled, not selected, not focused.
     */
    private boolean enabled = true;

    public CellRendererIcon(InteractiveVectorIcon icon) {
        this.icon = icon;
    }

    public void setState(boolean selected, boolean enabled, boolean focused) {
        this.selected = selected;
        this.enabled = enabled;
        this.focused = focused;
    }

    private Icon current() {
        Icon variant = null;
        // Disabled wins over selected, and selected over focused; a missing variant falls back to
        // the plain icon, not to the next state.
        if (!enabled) {
            variant = icon.getDisabled();
        } else if (selected) {
            variant = icon.getSelected();
        } else if (focused) {
            variant = icon.getFocused();
        }
        return variant != null ? variant : icon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        current().paintIcon(c, g, x, y);
    }

    @Override
    public int getIconWidth() {
        // Size is always the plain icon's, so a change of state never changes the layout.
        return icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight();
    }

    @Override
    public Icon getSelected() {
        // Passes through the wrapped icon's variants, whatever the current state.
        return icon.getSelected();
    }

    @Override
    public Icon getFocused() {
        return icon.getFocused();
    }

    @Override
    public Icon getDisabled() {
        return icon.getDisabled();
    }
}
