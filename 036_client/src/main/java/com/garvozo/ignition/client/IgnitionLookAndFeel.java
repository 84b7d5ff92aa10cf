package com.garvozo.ignition.client;

import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.paints.LinearGradientPaint;
import com.garvozo.ignition.client.util.gui.paints.MultipleGradientPaint;
import de.javasoft.plaf.synthetica.util.Synthetica2DUtils;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * The look of the desktop programs: the color palette ({@link Colors}), the status icons, the
 * branded gradient, and helpers that set the look-and-feel client properties of single components.
 * {@link #init()} installs the look and feel once per process.
 */
public final class IgnitionLookAndFeel {

    /** Client property: paint the component's background or not. */
    public static final String OPAQUE_PROPERTY = "Synthetica.opaque";
    /** Client property: the component's background blend mode (a Synthetica2DUtils.BlendMode). */
    public static final String BLEND_MODE_PROPERTY = "Synthetica.blendMode";
    /** Client property on a root pane: the window has no decoration of the look and feel. */
    public static final String UNDECORATED_PROPERTY = "Synthetica.undecorated";
    /** Client property: the alpha (0..1) the background of the component is painted with. */
    public static final String BACKGROUND_ALPHA_PROPERTY = "Synthetica.background.alpha";

    /**
     * Read and written only inside the synchronized init, under the class lock.
     */
    private static boolean initialized;

    private IgnitionLookAndFeel() {
    }

    /**
     * The palette. BaseNNN is the gray scale from white (Base000) to nearly black (Base900).
     */
    public static final class Colors {
        private Colors() {
        }

        /**
         * ColorUIResource marks these as look-and-feel defaults. Swing may replace such a color on
         * a component when its UI is updated, unlike a plain Color set by code.
         */
        public static final Color Base000 = new ColorUIResource(0xFFFFFF);
        public static final Color Base100 = new ColorUIResource(0xF5F6F7);
        public static final Color Base200 = new ColorUIResource(0xE7E9EB);
        public static final Color Base300 = new ColorUIResource(0xD4D7DA);
        public static final Color Base400 = new ColorUIResource(0xB6BBBF);
        public static final Color Base500 = new ColorUIResource(0x8E959B);
        public static final Color Base600 = new ColorUIResource(0x6B7278);
        public static final Color Base700 = new ColorUIResource(0x4D5358);
        public static final Color Base800 = new ColorUIResource(0x32373B);
        public static final Color Base900 = new ColorUIResource(0x1C1F22);

        /** The accent color of selections, links and primary buttons. */
        public static final Color Primary = new ColorUIResource(0x0C7BB3);
        public static final Color Hover = new ColorUIResource(0xE3F1F9);
        public static final Color Active = new ColorUIResource(0xC5E2F2);
        /**
         * Role colors are aliases of the gray scale. Changing a BaseNNN value changes every alias
         * that points to it.
         */
        public static final Color Border = Base300;
        public static final Color Background = Base100;
        public static final Color WorkspaceBackground = Base200;
        public static final Color DisabledForeground = Base500;
        public static final Color DisabledBackground = Base200;
        public static final Color DisabledButtonForeground = Base400;

        public static final Color IconDefault = Base700;
        public static final Color IconPositive = new ColorUIResource(0x2E9E4F);
        public static final Color IconNegative = new ColorUIResource(0xD13434);
        public static final Color IconWarning = new ColorUIResource(0xE89A0C);
        public static final Color IconBadge = Primary;
        public static final Color IndicatorSuccess = IconPositive;
        public static final Color IndicatorError = IconNegative;
        /** Values read live from the gateway. */
        public static final Color LiveValue = new ColorUIResource(0x2A7F3B);
        /**
         * The color an icon takes when it follows its component's foreground (see
         * InteractiveVectorIcon's inherited color).
         */
        public static final Color Inherited = new ColorUIResource(0x4D5358);
    }

    /**
     * The icons of a status: success, warning, error, unknown.
     */
    public static final class StatusIcons {
        private StatusIcons() {
        }

        /**
         * These are created when StatusIcons is first used, not when IgnitionLookAndFeel is
         * loaded.
         */
        public static final VectorIcon SuccessIcon = VectorIcons.get("status-success", Colors.IconPositive);
        public static final VectorIcon WarningIcon = VectorIcons.get("status-warning", Colors.IconWarning);
        public static final VectorIcon ErrorIcon = VectorIcons.get("status-error", Colors.IconNegative);
        public static final VectorIcon UnknownIcon = VectorIcons.get("status-unknown", Colors.IconDefault);
    }

    /**
     * Which status icon a window shows as its frame icon.
     */
    public enum FrameIconStyle {
        /**
         * The constants are lower case. info has no case of its own in setFrameIcon, so it shows
         * the unknown icon.
         */
        error, warning, info
    }

    /**
     * Installs the look and feel and the palette's UI defaults. Only the first call does anything.
     */
    public static synchronized void init() {
        // The flag is set before the install is attempted, so a failed install still counts and
        // later calls never retry it.
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            // a Synth look and feel: components set Synth UIs of their own (SynthTabbedPaneUI)
            UIManager.setLookAndFeel(new NimbusLookAndFeel());
        } catch (Exception e) {
            // keeps the current look and feel
        }
        // Values put into UIManager take precedence over the look and feel's own defaults.
        // Components created before init keep their colors until their UI is updated.
        UIManager.put("Panel.background", Colors.Base100);
        UIManager.put("control", Colors.Base100);
        UIManager.put("nimbusBase", Colors.Primary);
        UIManager.put("textHighlight", Colors.Active);
        UIManager.put("Table.selectionBackground", Colors.Active);
        UIManager.put("List.selectionBackground", Colors.Active);
        UIManager.put("Tree.selectionBackground", Colors.Active);
        UIManager.put("Label.disabledForeground", Colors.DisabledForeground);
        UIManager.put("Button.disabledText", Colors.DisabledButtonForeground);
        UIManager.put("Separator.foreground", Colors.Border);
    }

    /**
     * Sets whether the component paints its background, for the look and feel as well as Swing.
     */
    public static void setOpaque(JComponent c, boolean opaque) {
        // Both are needed. Swing's flag decides whether the background is filled, and the client
        // property carries the same choice to the look and feel's painting.
        c.setOpaque(opaque);
        c.putClientProperty(OPAQUE_PROPERTY, opaque);
    }

    /**
     * Removes the window's title bar and border (the window must not be displayable yet).
     */
    public static void setUndecorated(Window window) {
        // Frame and Dialog throw IllegalComponentStateException for setUndecorated once the window
        // is displayable. A window that is already shown keeps its native title bar and border.
        if (window instanceof Frame && !window.isDisplayable()) {
            ((Frame) window).setUndecorated(true);
        } else if (window instanceof Dialog && !window.isDisplayable()) {
            ((Dialog) window).setUndecorated(true);
        }
        // The root-pane settings are applied even when the native decoration stays, so the look
        // and feel draws no decoration of its own.
        if (window instanceof RootPaneContainer) {
            ((RootPaneContainer) window).getRootPane().putClientProperty(UNDECORATED_PROPERTY, Boolean.TRUE);
        }
        if (window instanceof JFrame) {
            ((JFrame) window).getRootPane().setWindowDecorationStyle(javax.swing.JRootPane.NONE);
        } else if (window instanceof JDialog) {
            ((JDialog) window).getRootPane().setWindowDecorationStyle(javax.swing.JRootPane.NONE);
        }
    }

    /**
     * Sets how the component's background is blended with what lies under it.
     */
    public static void setBlendMode(JComponent c, Synthetica2DUtils.BlendMode mode) {
        c.putClientProperty(BLEND_MODE_PROPERTY, mode);
    }

    /**
     * @return the alpha the look and feel paints the component's background with: the
     * component's own setting, else the UI default "&lt;UIClassID&gt;.background.alpha", else 1
     */
    public static float getSyntheticaDefaultAlpha(JComponent c) {
        Object own = c.getClientProperty(BACKGROUND_ALPHA_PROPERTY);
        // A client property of any Number type counts. A value of any other type is ignored, and
        // the UI default is used instead.
        if (own instanceof Number) {
            return ((Number) own).floatValue();
        }
        // For example, the UIClassID "ButtonUI" gives the key "Button.background.alpha". replace
        // removes every "UI" in the id, not only the trailing one.
        Object def = UIManager.get(c.getUIClassID().replace("UI", "") + ".background.alpha");
        if (def instanceof Number) {
            return ((Number) def).floatValue();
        }
        return 1f;
    }

    /**
     * The diagonal gradient of the product's splash and progress windows, from the top-left to
     * the bottom-right corner of a w x h area.
     */
    public static LinearGradientPaint getBrandedGradient(int width, int height) {
        // Math.max keeps the end point apart from the start point when a size is 0 or negative.
        // The gradient runs from 0x0C4F73 to 0x0C7BB3, the same value as Primary.
        return new LinearGradientPaint(
            new Point2D.Float(0, 0),
            new Point2D.Float(Math.max(1, width), Math.max(1, height)),
            new float[]{0f, 1f},
            new Color[]{new Color(0x0C4F73), new Color(0x0C7BB3)},
            MultipleGradientPaint.CycleMethod.NO_CYCLE);
    }

    /**
     * Gives the window the status icon of the style as its icon, in the usual sizes.
     */
    public static void setFrameIcon(Window window, FrameIconStyle style) {
        VectorIcon icon;
        // A null style throws NullPointerException here. info falls to the default case.
        switch (style) {
            case error:
                icon = StatusIcons.ErrorIcon;
                break;
            case warning:
                icon = StatusIcons.WarningIcon;
                break;
            default:
                icon = StatusIcons.UnknownIcon;
                break;
        }
        List<BufferedImage> images = new ArrayList<>();
        // The window gets four sizes, from 16 to 48 pixels, and the platform chooses the closest
        // one for each place it shows the icon.
        for (int size : new int[]{16, 24, 32, 48}) {
            VectorIcon scaled = icon.copy().scaleToSize(size);
            // A new ARGB image starts fully transparent, so only the icon's own pixels are drawn.
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            scaled.paintIcon(null, g, 0, 0);
            g.dispose();
            images.add(img);
        }
        window.setIconImages(images);
    }
}
