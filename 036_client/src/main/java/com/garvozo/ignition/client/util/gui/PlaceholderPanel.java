/*
 * Centred empty-state panel: a large title, an optional icon and a centred paragraph stacked with
 * MigLayout. createFromKey reads the title and text from the "<key>.Title" and "<key>.Paragraph"
 * resources.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class PlaceholderPanel extends JPanel {

    /**
     * Derived once when the class loads, from whatever Label.font the UIManager holds at that
     * moment.
     */
    private static final Font TITLE = UIManager.getFont("Label.font").deriveFont(18f);

    public static PlaceholderPanel createFromKey(String resourceKey) {
        return new PlaceholderPanel(
            BundleUtil.i18n(resourceKey + ".Title"),
            BundleUtil.i18n(resourceKey + ".Paragraph")
        );
    }

    public PlaceholderPanel(String titleText, String description) {
        this(titleText, description, null);
    }

    public PlaceholderPanel(String titleText, String description, Icon icon) {
        super(new MigLayout("align 50% 50%"));

        JLabel title = new AntialiasLabel(titleText);
        title.setFont(TITLE);
        title.setForeground(IgnitionLookAndFeel.Colors.Base800);

        JLabel graphic = null;
        if (icon != null) {
            graphic = new JLabel(icon);
        }

        // Wrapping the description in HTML lets it centre and wrap; the wmax 600px constraint
        // below caps the width, so long text breaks into lines.
        JLabel words = new JLabel("<html><body style=\"text-align: center;\">" + description);
        words.setForeground(IgnitionLookAndFeel.Colors.Base800);

        // wrap 32px places the next row 32 px below the title.
        add(title, "ax 50%, wrap 32px");
        if (graphic != null) {
            add(graphic, "ax 50%, wrap");
        }
        add(words, "wmax 600px");
    }

}
