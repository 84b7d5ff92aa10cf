/*
 * Wraps a raster ImageIcon for navigation tree nodes and supplies selected, disabled and inherited
 * variants to InteractiveIcon callers. The disabled and inherited images are built lazily on first
 * request through memoized suppliers and then reused. The same applies to the selected image when
 * none is given. The inherited image is derived from the selected one, so requesting it also
 * forces the selected variant to be built.
 */
package com.garvozo.ignition.designer.navtree.icon;

import com.google.common.base.Suppliers;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.InteractiveIcon;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.util.function.Supplier;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Icon containing normal, dimmed, or 'selected' variations.
 * The selected colored icon is either provided as a second file containing '-selected' in
 * the filename, or it is colorized on first use.
 */
public class NavTreeIcon extends ImageIcon implements InteractiveIcon {
    private final transient Supplier<ImageIcon> selected;
    private final transient Supplier<ImageIcon> disabled;
    private final transient Supplier<ImageIcon> inherited;

    public NavTreeIcon(ImageIcon icon) {
        this(icon, null);
    }

    /**
     * The normal image becomes this icon's own image; a null selected icon means the selected
     * variant is tinted from it with Base000.
     */
    public NavTreeIcon(@NonNull ImageIcon normal, ImageIcon selected) {
        super(normal.getImage());

        if (selected == null) {
            this.selected = Suppliers.memoize(
                    () -> new ImageIcon(IconUtil.createColorizedImage(normal.getImage(), IgnitionLookAndFeel.Colors.Base000)));
        } else {
            // A supplied selected icon is returned as-is, without recoloring.
            this.selected = Suppliers.ofInstance(selected);
        }

        // GrayFilter yields a dimmed copy of the normal image, computed once.
        this.disabled = Suppliers.memoize(() -> new ImageIcon(GrayFilter.createDisabledImage(normal.getImage())));
        // Tinting the selected image rather than the normal one means a provided -selected file
        // also shapes the inherited look.
        this.inherited = Suppliers.memoize(() -> new ImageIcon(
                IconUtil.createColorizedImage(this.selected.get().getImage(), IgnitionLookAndFeel.Colors.Inherited)));
    }

    @Override
    public @Nullable Icon getSelected() {
        return selected.get();
    }

    @Override
    public @Nullable Icon getFocused() {
        return null;
    }

    @Override
    public @Nullable Icon getDisabled() {
        return disabled.get();
    }

    @Override
    public @Nullable Icon getInherited() {
        return inherited.get();
    }

    /**
     * Both images are scaled to 16 pixels; if the -selected lookup yields null, the constructor
     * tints the normal image instead.
     */
    public static NavTreeIcon createIcon(String path) {
        return new NavTreeIcon(IconUtil.getRootIconScaled(path, 16),
                IconUtil.getRootIconScaled(selectedFilename(path), 16));
    }

    public static NavTreeIcon createIcon(Class<?> relativeClass, String path) {
        return new NavTreeIcon(IconUtil.getRootIconScaled(relativeClass, path, 16),
                IconUtil.getRootIconScaled(relativeClass, selectedFilename(path), 16));
    }

    /**
     * Inserts '-selected' before the last extension and keeps that extension, so 'folder.png'
     * becomes 'folder-selected.png'.
     */
    private static String selectedFilename(String filename) {
        String ext = StringUtils.substringAfterLast(filename, ".");
        return StringUtils.substringBeforeLast(filename, ".") + "-selected." + ext;
    }
}
