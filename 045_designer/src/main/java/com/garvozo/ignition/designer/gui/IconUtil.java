package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.InteractiveIcon;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Static helpers for loading, caching, scaling and combining icons from the images resource
 * folder.
 */
public class IconUtil {

    /**
     * Short and long names map to the same code. The getIcon overloads that take a category ignore
     * it.
     */
    public static final String C_AP = "ap";
    public static final String C_APPLICATION_BASICS = "ap";
    public static final String C_BD = "bd";
    public static final String C_BUSINESS_DATA = "bd";

    public static final String C_NS = "ns";
    public static final String C_NETWORK_SECURITY = "ns";
    public static final String C_OP = "op";
    public static final String C_OBJECT_PEOPLE = "op";
    public static final String C_SD = "sd";
    public static final String C_SOFTWARE_DEVELOPMENT = "sd";

    public static final Size S_16 = Size.S_16;
    public static final Size S_24 = Size.S_24;
    public static final Size S_32 = Size.S_32;
    public static final Size S_48 = Size.S_48;

    public enum Size {
        /**
         * The string is used as the folder name in the resource path, for example "16x16".
         */
        S_16("16x16"),
        S_24("24x24"),
        S_32("32x32"),
        S_48("48x48");

        String sz;

        private Size(String sz) {
            this.sz = sz;
        }
    }

    private static final String SEP = "/";
    final static String SUFFIX = ".png";
    final static String PREFIX = "incors";

    private static final String GLYPH_PREFIX = "glyphicons";

    /** This is a map of all the icons we've retrieved, so we can reuse them... */
    private static Map<String, ImageIcon> cache = new HashMap<>();

    /** Get a 16x16 icon for this filename; the category is ignored. */
    @Deprecated
    public static ImageIcon getIcon(String name, String category) {
        return getIcon(name, Size.S_16);
    }

    @Deprecated
    public static ImageIcon getIcon(String name, String category, String size) {
        // The size string is used as the folder name exactly as given, so it must match a folder
        // such as "24x24".
        return getIncorsIcon(name, size);
    }

    @Deprecated
    public static ImageIcon getIcon(String name, String category, Size size) {
        return getIcon(name, size);
    }

    @Deprecated
    public static ImageIcon getIcon(String name, String category, String size, String style) {
        return getIncorsIcon(name, size);
    }

    public static ImageIcon getIcon(String name) {
        return getIcon(name, S_16);
    }

    public static ImageIcon getIcon(String name, Size size) {
        return getIncorsIcon(name, size.sz);
    }

    private static ImageIcon getIncorsIcon(String name, String size) {
        // For example, "folder_view" at S_16 resolves to images/incors/16x16/folder_view.png.
        ImageIcon icon = getRootIcon(PREFIX + SEP + size + SEP + name + SUFFIX);
        if (icon == null) {
            System.err.println("Unable to find image '" + size + SEP + name + SUFFIX + "'");
            // Falls back to the error icon at the same size. This is null if that image is missing
            // too.
            return getRootIcon(PREFIX + SEP + size + SEP + "document_error" + SUFFIX);
        } else {
            return icon;
        }
    }

    /**
     * Gets a named icon from images/[path]
     */
    public static ImageIcon getRootIcon(String path) {
        return getRootIcon(IconUtil.class, path);
    }

    /**
     * Gets a named icon from images/[path] and scales it.
     */
    public static ImageIcon getRootIconScaled(String path, int size) {
        return scaleIcon(getRootIcon(IconUtil.class, path), size, 1.0F);
    }

    /**
     * Gets a named icon from images/[path] through the class loader of 'relativeClass'
     * and scales it.
     */
    public static ImageIcon getRootIconScaled(Class relativeClass, String path, int size) {
        return scaleIcon(getRootIcon(relativeClass, path), size, 1.0F);
    }

    /**
     * Gets an icon from the glyphicons set
     */
    public static ImageIcon getGlyphIcon(String number, String name, int size) {
        String path = GLYPH_PREFIX + SEP + "glyphicons_" + number + "_" + name + "@2x" + SUFFIX;
        ImageIcon icon = getRootIcon(path);
        if (icon == null) {
            System.err.println("Unable to find image '" + path + "'");
            // The fallback is a 16x16 icon and is not scaled to the requested size.
            return getRootIcon(PREFIX + SEP + "16x16" + SEP + "document_error" + SUFFIX);
        } else {
            return scaleIcon(icon, size, 1.0F);
        }
    }

    /**
     * Gets a named icon from images/[path] through the class loader of 'relativeClass'
     */
    public static ImageIcon getRootIcon(Class relativeClass, String path) {
        // Only icons that were found are cached, so a missing path is looked up again on every
        // call.
        ImageIcon icon = cache.get(path);
        if (icon == null) {
            // Class loader resource names take no leading slash; the path is relative to the
            // images folder.
            URL url = relativeClass.getClassLoader().getResource("images/" + path);
            if (url != null) {
                icon = new ImageIcon(url);
                cache.put(path, icon);
            }
        }
        return icon;
    }

    /**
     * Scales an icon, but preserves its aspect ratio.  The user can specify a height (in pixels).
     *
     * @param height  The height in pixels to scale to
     * @param opacity The opacity as a float; 1.0 is fully opaque, and 0.0 is fully transparent.
     */
    public static Icon scaleIcon(Icon icon, final int height, final float opacity) {
        // Icons that are neither ImageIcon nor VectorIcon come back unchanged, with the opacity
        // ignored.
        if (icon instanceof ImageIcon) {
            return scaleIcon((ImageIcon) icon, height, opacity);
        } else if (icon instanceof VectorIcon) {
            VectorIcon scaledInstance = ((VectorIcon) icon).getScaledInstance(height);
            scaledInstance.setOpacity(opacity);
            return scaledInstance;
        } else {
            return icon;
        }
    }

    /**
     * Scales an icon, but preserves its aspect ratio.  The user can specify a height (in pixels).
     *
     * @param height  The height in pixels to scale to
     * @param opacity The opacity as a float; 1.0 is fully opaque, and 0.0 is fully transparent.
     */
    public static ImageIcon scaleIcon(ImageIcon icon, final int height, final float opacity) {
        if (icon == null) {
            return null;
        }
        // At the same height, the same instance is returned and the opacity is not applied.
        if (icon.getIconHeight() == height) {
            return icon;
        }
        final int width;
        if (icon.getIconHeight() == icon.getIconWidth()) {
            width = height;
        } else {
            // The width keeps the aspect ratio and is truncated. For example, a 32x16 icon scaled
            // to height 8 becomes 8/16*32 = 16 wide.
            width = (int) (((double) height / (double) icon.getIconHeight()) * icon.getIconWidth());
        }
        // The width can truncate to 0 for a very tall, narrow icon, and BufferedImage throws
        // IllegalArgumentException for a zero size.
        final BufferedImage thumbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        final Graphics2D graphics2D = thumbImage.createGraphics();


        // Bilinear interpolation for smoother resizing
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // SRC_OVER with an alpha multiplies every drawn pixel's alpha by opacity.
        graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));

        graphics2D.drawImage(icon.getImage(), 0, 0, width, height, null);
        graphics2D.dispose();

        return new ImageIcon(thumbImage);
    }


    public static ImageIcon scaleIcon(String iconName, final int height, final float opacity) {
        return scaleIcon(getIcon(iconName), height, opacity);
    }


    public static ImageIcon scaleIcon(String iconName, Size size, final int height, final float opacity) {
        return scaleIcon(getIcon(iconName, size), height, opacity);
    }

    /**
     * Applies an icon to the bottom right of another.
     *
     * @param base  The larger icon that the second will be placed on.
     * @param badge The smaller icon to place on the base icon as a badge.
     * @return A new icon, created by combining the two.
     */
    public static ImageIcon applyBadge(final Icon base, final Icon badge) {

        // The result always has the base's size. A badge larger than the base gets negative
        // offsets and is clipped.
        final BufferedImage retImage = new BufferedImage(base.getIconWidth(), base.getIconHeight(),
                                                         BufferedImage.TYPE_INT_ARGB);

        final Graphics2D g = retImage.createGraphics();
        base.paintIcon(null, g, 0, 0);

        badge.paintIcon(null, g, base.getIconWidth() - badge.getIconWidth(),
                        base.getIconHeight() - badge.getIconHeight());

        g.dispose();

        return new ImageIcon(retImage);
    }

    /**
     * Tries to get an {@link InteractiveIcon}'s selected state. Returns the
     * passed {@link Icon} if it is not an {@link InteractiveIcon},
     * or if the selected is not defined.
     *
     * @param icon the {@link Icon} to fetch the selected state of
     * @return the selected state {@link Icon}
     */
    public static Icon getSelected(final Icon icon) {
        // The same fallback rule applies to the selected, focused and disabled variants: the input
        // icon is returned if the state is missing.
        if (icon instanceof InteractiveIcon) {
            final InteractiveIcon iIcon = (InteractiveIcon) icon;

            final Icon selected = iIcon.getSelected();

            if (selected != null) {
                return selected;
            }
        }

        return icon;
    }

    /**
     * Tries to get an {@link InteractiveIcon}'s focused state. Returns the
     * passed {@link Icon} if it is not an {@link InteractiveIcon},
     * or if the focused is not defined.
     *
     * @param icon the {@link Icon} to fetch the focused state of
     * @return the focused state {@link Icon}
     */
    public static Icon getFocused(final Icon icon) {
        if (icon instanceof InteractiveIcon) {
            final InteractiveIcon iIcon = (InteractiveIcon) icon;
            final Icon focused = iIcon.getFocused();

            if (focused != null) {
                return focused;
            }
        }

        return icon;
    }

    /**
     * Tries to get an {@link InteractiveIcon}'s disabled state. Returns the
     * passed {@link Icon} if it is not an {@link InteractiveIcon},
     * or if the disabled is not defined.
     *
     * @param icon the {@link Icon} to fetch the disabled state of
     * @return the disabled state {@link Icon}
     */
    public static Icon getDisabled(final Icon icon) {
        if (icon instanceof InteractiveIcon) {
            final InteractiveIcon iIcon = (InteractiveIcon) icon;
            final Icon disabled = iIcon.getDisabled();

            if (disabled != null) {
                return disabled;
            }
        }

        return icon;
    }

    /**
     * Tries to get an {@link InteractiveIcon}'s inherited state. An icon without one is drawn in
     * the inherited colour instead.
     *
     * @param icon the {@link Icon} to fetch the inherited state of
     * @return the inherited state {@link Icon}
     */
    public static Icon getInherited(final Icon icon) {
        if (icon instanceof InteractiveIcon) {
            final Icon inherited = ((InteractiveIcon) icon).getInherited();

            if (inherited != null) {
                return inherited;
            }
        }

        if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
            return icon;
        }

        final BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                                                      BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();

        return new ImageIcon(createColorizedImage(image, IgnitionLookAndFeel.Colors.Inherited));
    }

    /**
     * A copy of the image in one colour: every pixel takes the colour, keeping its own
     * transparency, so the image's shape is drawn in that colour.
     */
    public static Image createColorizedImage(final Image image, final Color color) {
        final ImageIcon loaded = new ImageIcon(image);
        final int w = loaded.getIconWidth();
        final int h = loaded.getIconHeight();
        if (w <= 0 || h <= 0) {
            return image;
        }

        final BufferedImage ret = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = ret.createGraphics();
        g.drawImage(loaded.getImage(), 0, 0, null);
        g.setComposite(AlphaComposite.SrcIn);
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();

        return ret;
    }

    private static GeneralPath _checkmark = null;

    public static synchronized GeneralPath getCheckPath() {
        // White-labeled builds never load the logo path, so null is returned unless it was loaded
        // earlier. A failed load leaves it null, and it is retried on the next call.
        if (!BundleUtil.isWhiteLabeled() && _checkmark == null) {
            XMLDeserializer deser = new XMLDeserializer();
            deser.initDefaults();
            try {
                DeserializationContext ctx = deser.deserialize(IconUtil.class.getResourceAsStream("/images/logo.xml"));
                // The first root object in the XML is expected to be the path. Any other type
                // throws ClassCastException.
                _checkmark = (GeneralPath) ctx.getRootObjects().get(0);
            } catch (SerializationException e) {
                e.printStackTrace();
            }
        }

        return _checkmark;
    }

    private IconUtil() {
    }
}
