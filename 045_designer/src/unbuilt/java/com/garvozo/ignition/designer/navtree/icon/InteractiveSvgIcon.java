/*
 * An SVG icon that also supplies selected and disabled variants, each loaded from a sibling file
 * whose name is derived from the base path. The relative class decides where all three files are
 * resolved. There is no focused variant.
 */
package com.garvozo.ignition.designer.navtree.icon;

import com.garvozo.ignition.client.icons.InteractiveIcon;
import com.garvozo.ignition.client.icons.SvgIconUtil;

import javax.annotation.Nullable;
import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;

public class InteractiveSvgIcon extends SvgIconUtil.SvgIcon implements InteractiveIcon {
    private final Icon selectedIcon;
    private final Icon disabledIcon;

    public InteractiveSvgIcon(Class relativeClass, String path) {
        super(SvgIconUtil.getDocument(relativeClass, path));
        // Both variants are loaded eagerly in the constructor, so their files must exist next to
        // the base icon.
        selectedIcon = new SvgIconUtil.SvgIcon(SvgIconUtil.getDocument(relativeClass, selectedFileName(path)));
        disabledIcon = new SvgIconUtil.SvgIcon(SvgIconUtil.getDocument(relativeClass, disabledFileName(path)));
    }

    @Nullable
    @Override
    public Icon getSelected() {
        return selectedIcon;
    }

    @Nullable
    @Override
    public Icon getFocused() {
        return null;
    }

    @Nullable
    @Override
    public Icon getDisabled() {
        return disabledIcon;
    }

    public static InteractiveSvgIcon createIcon(String path) {
        return new InteractiveSvgIcon(InteractiveSvgIcon.class, path);
    }

    public static InteractiveSvgIcon createIcon(Class relativeClass, String path) {
        return new InteractiveSvgIcon(relativeClass, path);
    }

    /**
     * Strips the last dotted part twice and then appends "-selected.svg". For "nav/folder.svg" the
     * first strip gives "nav/folder", which has no dot and stays the same, so the result is
     * "nav/folder-selected.svg".
     */
    public static String selectedFileName(String path) {
        String iconPath = StringUtils.substringBeforeLast(path, ".");
        return StringUtils.substringBeforeLast(iconPath, ".") + "-selected.svg";
    }

    /**
     * Uses the same stripping as selectedFileName, so "nav/folder.svg" becomes
     * "nav/folder-disabled.svg".
     */
    public static String disabledFileName(String path) {
        String iconPath = StringUtils.substringBeforeLast(path, ".");
        return StringUtils.substringBeforeLast(iconPath, ".") + "-disabled.svg";
    }

    /**
     * Resolves the path against this class, not against a relative class passed to the
     * constructor.
     */
    public static boolean isValidFile(String path) {
        return (InteractiveSvgIcon.class.getResource(path) != null);
    }
}
