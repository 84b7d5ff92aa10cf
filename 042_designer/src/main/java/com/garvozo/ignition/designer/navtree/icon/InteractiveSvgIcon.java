/*
 * Builds an SVG icon for navigation tree nodes that also carries selected, inherited and optional
 * disabled variants for the InteractiveIcon state lookups. Every constructor funnels into the
 * six-argument one, which loads all documents eagerly through SvgIconUtil. In generate-all mode
 * each variant re-renders the base document tinted with a look-and-feel color. Otherwise the
 * selected and disabled variants come from sibling files named by selectedFileName and
 * disabledFileName and are drawn untinted. The static factories only pick the relative class, size
 * and flags.
 */
package com.garvozo.ignition.designer.navtree.icon;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.InteractiveIcon;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.SvgIconUtil.SvgIcon;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.w3c.dom.svg.SVGDocument;

/**
 * An extension of SvgIcon that will allow different icons depending on node state.
 */
public class InteractiveSvgIcon extends SvgIcon implements InteractiveIcon {

    private final Icon selectedIcon;
    /**
     * Null when construction was told not to create a disabled variant, so getDisabled returns
     * null in that case.
     */
    private final Icon disabledIcon;
    private final Icon inheritedIcon;

    /**
     * Defaults to 16x16, sibling -selected and -disabled files rather than tinting, and a disabled
     * variant.
     */
    public InteractiveSvgIcon(Class relativeClass, String path) {
        this(relativeClass, path, true);
    }

    /**
     * The flag only controls the disabled variant; selected and inherited are still loaded from
     * the sibling -selected file.
     */
    public InteractiveSvgIcon(Class relativeClass, String path, boolean useDisabledIcon) {
        this(relativeClass, path, false, useDisabledIcon);
    }

    public InteractiveSvgIcon(Class relativeClass, String path, boolean generateAllIcons, boolean createDisabledIcon) {
        this(relativeClass, path, generateAllIcons, 16, 16, createDisabledIcon);
    }

    public InteractiveSvgIcon(Class relativeClass, String path, boolean generateAllIcons, int width, int height,
                              boolean createDisabledIcon) {
        // The base document is rendered at the requested size with no tint; every variant below
        // uses the same width and height.
        super(SvgIconUtil.getDocument(relativeClass, path), width, height);

        // With generateAllIcons the base file is reused; otherwise 'folder.svg' resolves to
        // 'folder-selected.svg', loaded against the same relative class.
        String selectedPath = generateAllIcons ? path : selectedFileName(path);
        SVGDocument selectedDocument = SvgIconUtil.getDocument(relativeClass, selectedPath);
        selectedIcon = generateAllIcons
            ? new SvgIcon(selectedDocument, width, height, IgnitionLookAndFeel.Colors.Base000)
            : new SvgIcon(selectedDocument, width, height);

        // The inherited variant starts from the same document as the selected one, but it is
        // always tinted with the Inherited color, even when the selected file is drawn as-is.
        String inheritedPath = generateAllIcons ? path : selectedFileName(path);
        SVGDocument inheritedDocument = SvgIconUtil.getDocument(relativeClass, inheritedPath);
        inheritedIcon = new SvgIcon(inheritedDocument, width, height, IgnitionLookAndFeel.Colors.Inherited);

        if (createDisabledIcon) {
            // Outside generate-all mode 'folder.svg' maps to 'folder-disabled.svg'; in that mode
            // the base document is tinted with the disabled foreground color instead.
            String disabledPath = generateAllIcons ? path : disabledFileName(path);
            SVGDocument disabledDocument = SvgIconUtil.getDocument(relativeClass, disabledPath);
            disabledIcon = generateAllIcons
                ? new SvgIcon(disabledDocument, width, height, IgnitionLookAndFeel.Colors.DisabledForeground)
                : new SvgIcon(disabledDocument, width, height);
        } else {
            disabledIcon = null;
        }
    }

    @Override
    public @Nullable Icon getSelected() {
        return selectedIcon;
    }

    /**
     * No focused variant is ever produced, so callers always get null here.
     */
    @Override
    public @Nullable Icon getFocused() {
        return null;
    }

    @Override
    public @Nullable Icon getDisabled() {
        return disabledIcon;
    }

    @Override
    public @Nullable Icon getInherited() {
        return inheritedIcon;
    }

    /**
     * Uses sibling -selected and -disabled files at 16x16, resolved against this class.
     */
    public static InteractiveSvgIcon createIcon(String path) {
        return new InteractiveSvgIcon(InteractiveSvgIcon.class, path);
    }

    public static InteractiveSvgIcon createIcon(Class relativeClass, String path) {
        return new InteractiveSvgIcon(relativeClass, path);
    }
    public static InteractiveSvgIcon createIcon(Class relativeClass, String path, boolean createDisabledIcon) {
        return new InteractiveSvgIcon(relativeClass, path, createDisabledIcon);
    }

    /**
     * The createIconAll family sets generateAllIcons, so only one SVG file is needed and each
     * variant is a tinted copy of it.
     */
    public static InteractiveSvgIcon createIconAll(String path) {
        return createIconAll(InteractiveSvgIcon.class, path);
    }

    public static InteractiveSvgIcon createIconAll(String path, int width, int height) {
        return new InteractiveSvgIcon(InteractiveSvgIcon.class, path, true, width, height, true);
    }

    public static InteractiveSvgIcon createIconAll(String path, boolean createDisabledIcon) {
        return createIconAll(InteractiveSvgIcon.class, path, createDisabledIcon);
    }

    public static InteractiveSvgIcon createIconAll(Class relativeClass, String path) {
        return createIconAll(relativeClass, path, true);
    }

    public static InteractiveSvgIcon createIconAll(Class relativeClass, String path, boolean createDisabledIcon) {
        return new InteractiveSvgIcon(relativeClass, path, true, createDisabledIcon);
    }

    public static InteractiveSvgIcon createIconAll(Class relativeClass, String path, int width, int height,
                                                   boolean createDisabledIcon) {
        return new InteractiveSvgIcon(relativeClass, path, true, width, height, createDisabledIcon);
    }

    /**
     * Drops the text after the last dot, then the text after the next dot if there is one, and
     * appends '-selected.svg'. For example, 'folder.png' becomes 'folder-selected.svg', and
     * 'tag.folder.svg' becomes 'tag-selected.svg'.
     */
    public static String selectedFileName(String path) {
        String iconPath = StringUtils.substringBeforeLast(path, ".");
        return StringUtils.substringBeforeLast(iconPath, ".") + "-selected.svg";
    }

    /**
     * Applies the same trimming as selectedFileName, with a '-disabled.svg' suffix.
     */
    public static String disabledFileName(String path) {
        String iconPath = StringUtils.substringBeforeLast(path, ".");
        return StringUtils.substringBeforeLast(iconPath, ".") + "-disabled.svg";
    }

    /**
     * Class.getResource resolves a path without a leading '/' against this class's package, not
     * the caller's, and returns null when nothing is found.
     */
    public static boolean isValidFile(String path) {
        return InteractiveSvgIcon.class.getResource(path) != null;
    }
}
