/*
 * An image icon for tree nodes that carries an optional selected image and a disabled image. The
 * disabled image is always a grayed copy of the normal image. The factory methods load the normal
 * and "-selected" images at 16 pixels, either from the root or relative to a class.
 */
package com.garvozo.ignition.designer.navtree.icon;

import com.garvozo.ignition.client.icons.InteractiveIcon;
import com.garvozo.ignition.designer.gui.IconUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;

public class NavTreeIcon extends ImageIcon implements InteractiveIcon {
    private final ImageIcon selected;
    private final ImageIcon disabled;

    public NavTreeIcon(ImageIcon icon) {
        // With this constructor the selected icon is null.
        this(icon, null);
    }

    public NavTreeIcon(@Nonnull ImageIcon normal, ImageIcon selected) {
        super(normal.getImage());
        this.selected = selected;
        // The disabled image is computed once here from the normal image, so it never needs its
        // own file.
        this.disabled = new ImageIcon(GrayFilter.createDisabledImage(normal.getImage()));
    }

    @Nullable
    @Override
    public Icon getSelected() {
        return selected;
    }

    @Nullable
    @Override
    public Icon getFocused() {
        return null;
    }

    @Nullable
    @Override
    public Icon getDisabled() {
        return disabled;
    }

    /**
     * The selected image is loaded from the sibling file, for example "nav/script-package.png"
     * pairs with "nav/script-package-selected.png".
     */
    public static NavTreeIcon createIcon(String path) {
        return new NavTreeIcon(
            IconUtil.getRootIconScaled(path, 16),
            IconUtil.getRootIconScaled(selectedFilename(path), 16)
        );
    }

    public static NavTreeIcon createIcon(Class relativeClass, String path) {
        return new NavTreeIcon(
            IconUtil.getRootIconScaled(relativeClass, path, 16),
            IconUtil.getRootIconScaled(relativeClass, selectedFilename(path), 16)
        );
    }

    private static String selectedFilename(String filename) {
        // If there is no dot, the extension is empty and the whole name is kept, so "icon" becomes
        // "icon-selected.".
        String ext = StringUtils.substringAfterLast(filename, ".");
        return StringUtils.substringBeforeLast(filename, ".") + "-selected." + ext;
    }
}
