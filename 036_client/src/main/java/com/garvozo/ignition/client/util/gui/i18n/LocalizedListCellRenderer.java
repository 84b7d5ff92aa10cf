package com.garvozo.ignition.client.util.gui.i18n;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.plaf.ComboListCellRenderer;

import javax.swing.JList;
import java.awt.Component;

/**
 * Renders each value as the translation of the key "&lt;prefix&gt;.&lt;key&gt;", where the key is
 * {@link #getKeyNameForValue(Object)} (the value's text unless overridden). Null renders empty.
 */
public class LocalizedListCellRenderer extends ComboListCellRenderer {

    private final String propertyPrefix;

    public LocalizedListCellRenderer(String propertyPrefix) {
        this.propertyPrefix = propertyPrefix;
    }

    /**
     * @return the key of the value below the prefix
     */
    protected String getKeyNameForValue(Object o) {
        return String.valueOf(o);
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        Object text = value;
        if (value != null) {
            String key = getKeyNameForValue(value);
            // With a null or empty prefix the key is looked up on its own. For example, prefix
            // "color" and value RED give the key "color.RED".
            text = BundleUtil.get().getStringLenient(propertyPrefix == null || propertyPrefix.isEmpty()
                ? key : propertyPrefix + "." + key);
        }
        // A null value reaches the superclass unchanged, without being looked up.
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
}
