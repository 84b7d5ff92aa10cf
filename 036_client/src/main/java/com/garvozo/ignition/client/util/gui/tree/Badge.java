/*
 * Holds a normal icon, an optional selected-state icon and a tooltip, and answers the
 * InteractiveIcon queries from them. The constructors differ in which icons they fill: only the
 * VectorIcon-with-tooltip constructor and the two icon-pair constructors set a selected icon, so
 * for the rest getSelected, getFocused and getIcon(true) return null. derive makes a new badge
 * that reuses this badge's icon objects but has its own tooltip.
 */
package com.garvozo.ignition.client.util.gui.tree;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.InteractiveIcon;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.util.ClientIconUtil;

import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Badge implements InteractiveIcon {

    /**
     * The height the ImageIcon-with-tooltip constructor passes when scaling its icon.
     */
    public static int SIZE_12 = 12;

    public static int SIZE_16 = 16;

    private Icon standardIcon;
    private Icon selectedIcon;
    private String tooltip;

    public Badge(ImageIcon icon) {
        standardIcon = icon;
    }

    public Badge(VectorIcon icon) {
        standardIcon = icon;
    }

    public Badge(ImageIcon icon, String tooltip) {
        // The icon is scaled to SIZE_12 at 0.9 opacity, and no selected icon is set.
        this.standardIcon = ClientIconUtil.scaleIcon(icon, SIZE_12, 0.9f);
        this.tooltip = tooltip;
    }

    public Badge(VectorIcon icon, String tooltip) {
        this.standardIcon = icon.setOpacity(0.90f);
        // The selected icon is built separately and recoloured to Base100.
        this.selectedIcon = icon.copy().setColor(IgnitionLookAndFeel.Colors.Base100);
        this.tooltip = tooltip;
    }

    public Badge(ImageIcon icon, String tooltip, int scaledHeight, float opacity) {
        this.standardIcon = ClientIconUtil.scaleIcon(icon, scaledHeight, opacity);
        this.tooltip = tooltip;

    }

    public Badge(VectorIcon standardIcon, VectorIcon selectedIcon, String tooltip) {
        this.standardIcon = standardIcon;
        this.selectedIcon = selectedIcon;
        this.tooltip = tooltip;
    }

    public Badge(SvgIconUtil.SvgIcon standardIcon, SvgIconUtil.SvgIcon selectedIcon, String tooltip) {
        this.standardIcon = standardIcon;
        this.selectedIcon = selectedIcon;
        this.tooltip = tooltip;
    }

    /**
     * Used only by derive, which fills every field itself.
     */
    private Badge() {
    }

    /**
     * A badge with this one's icons and another tooltip, for instance one that names the user.
     */
    public Badge derive(String tooltip) {
        // The new badge shares this badge's icon objects, but its tooltip is a separate field, so
        // setTooltip on one badge leaves the other unchanged.
        Badge badge = new Badge();
        badge.standardIcon = standardIcon;
        badge.selectedIcon = selectedIcon;
        badge.tooltip = tooltip;
        return badge;
    }

    public Icon getIcon() {
        return standardIcon;
    }

    public Icon getIcon(boolean selected) {
        // When selected is true, this returns whatever getSelected holds, which may be null.
        return selected ? getSelected() : getIcon();
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }


    @Override
    @Nullable
    public Icon getSelected() {
        return selectedIcon;
    }

    @Override
    @Nullable
    public Icon getFocused() {
        // The focused state reuses the selected icon, so it is also null when no selected icon was
        // given.
        return getSelected();
    }

    @Override
    @Nullable
    public Icon getDisabled() {
        // No disabled variant is ever stored.
        return null;
    }

}
