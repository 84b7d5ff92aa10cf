package com.garvozo.ignition.designer.sqltags.editor.borders;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Border of a single property editor: a small title, looked up from the bundle by its key, above
 * the editor. When the border is given the editor component, the title is greyed out while that
 * component is disabled.
 */
public class EditorBorder extends TitledBorder {

    private final JComponent editor;

    public EditorBorder(String titleKey) {
        this(titleKey, null);
    }

    public EditorBorder(String titleKey, JComponent editor) {
        // No visible line is drawn, only empty insets of 2 pixels at the top and 4 on the other
        // sides.
        super(BorderFactory.createEmptyBorder(2, 4, 4, 4),
            titleKey == null || titleKey.isEmpty() ? "" : BundleUtil.i18n(titleKey),
            TitledBorder.LEADING, TitledBorder.TOP);
        this.editor = editor;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Read on every paint, so a change of look and feel takes effect.
        Color enabledColor = UIManager.getColor("Label.foreground");
        // Without an editor, the title follows the component the border is painted on.
        boolean enabled = editor == null ? c.isEnabled() : editor.isEnabled();
        // Set on every paint, so a change of enabled state shows at the next repaint without any
        // listener.
        setTitleColor(enabled ? enabledColor : IgnitionLookAndFeel.Colors.DisabledForeground);
        super.paintBorder(c, g, x, y, width, height);
    }
}
