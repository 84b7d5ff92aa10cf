package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.IconUtil;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

/**
 * A single check box that is displayed next to editable fields on inherited properties. If this
 * box is checked, it means this property is overridden. That is, the value given
 * to the property is not the inherited value.
 */
public class OverrideControl extends JCheckBox {

    /**
     * Shared with AlarmListPanel, which uses the same icons for overridden and non-overridden
     * inherited alarms.
     */
    public static final ImageIcon OVERRIDE_ICON = IconUtil.getIcon("bullet_ball_green");
    public static final ImageIcon NON_OVERRIDE_ICON = IconUtil.getIcon("bullet_ball_glass_grey");

    public OverrideControl() {
        setBorder(null);
        setToolTipText(BundleUtil.get().getStringLenient("TagEditor.OverrideControl.Tooltip"));
        // The checked state shows the green icon, meaning overridden; the unchecked state shows
        // the grey icon.
        setSelectedIcon(OVERRIDE_ICON);
        setIcon(NON_OVERRIDE_ICON);
    }
}
