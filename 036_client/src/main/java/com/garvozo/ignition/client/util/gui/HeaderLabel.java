package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;

/**
 * A label for "main" items in a Form.
 */
public class HeaderLabel extends JLabel {

    /**
     * Bold 11pt derived from the look-and-feel's label font, read once at class load.
     */
    public static final Font FONT = UIManager.getDefaults().getFont("Label.font").deriveFont(Font.BOLD, 11f);

    /**
     * The header font of the newer panels: the look-and-feel's label font in bold at its own size.
     */
    public static final Font FONT_V2 = UIManager.getDefaults().getFont("Label.font").deriveFont(Font.BOLD);

    public HeaderLabel(String text) {
        super(text);
        setFont(FONT);
    }

    public static HeaderLabel forKey(String bundleKey) {
        // Lenient lookup for the text; the tooltip comes from the key plus ".Tooltip" and is set
        // only when not blank.
        HeaderLabel label = new HeaderLabel(BundleUtil.get().getStringLenient(bundleKey));
        String tooltip = BundleUtil.get().getString(bundleKey + ".Tooltip");
        if (StringUtils.isNotBlank(tooltip))
            label.setToolTipText(tooltip);
        return label;
    }

    /**
     * A header label in the newer style, with {@link #FONT_V2}.
     */
    public static HeaderLabel createV2(String text) {
        HeaderLabel label = new HeaderLabel(text);
        label.setFont(FONT_V2);
        return label;
    }

    /**
     * Keeps this label's enabled state matching comp, starting from comp's current state.
     */
    public void setHeaderFor(JComponent comp) {
        comp.addPropertyChangeListener("enabled", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                HeaderLabel.this.setEnabled((Boolean) evt.getNewValue());
            }
        });
        setEnabled(comp.isEnabled());
    }

}
