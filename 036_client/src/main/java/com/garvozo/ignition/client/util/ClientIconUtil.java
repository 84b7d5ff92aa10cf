package com.garvozo.ignition.client.util;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * General GUI-related utility functions
 */
public class ClientIconUtil {
    /**
     * Each constant's string is the subfolder name used in icon resource paths.
     */
    public enum Size{
        S_16("16x16"),
        S_24("24x24"),
        S_32("32x32"),
        S_48("48x48");

        Size(String sz) {
            this.sz = sz;
        }
        String sz;
    }
    public static final String C_AP = "ap";
    public static final String C_BD = "bd";
    public static final String C_NS = "ns";
    public static final String C_OP = "op";
    public static final String C_SD = "sd";


    public static final String C_APPLICATION_BASICS = C_AP;
    public static final String C_BUSINESS_DATA      = C_BD;
    public static final String C_NETWORK_SECURITY   = C_NS;
    public static final String C_OBJECT_PEOPLE      = C_OP;
    public static final String C_SOFTWARE_DEVELOPMENT = C_SD;


    public static final Size S_16 = Size.S_16;
    public static final Size S_24 = Size.S_24;
    public static final Size S_32 = Size.S_32;
    public static final Size S_48 = Size.S_48;

    private final static String SEP = "/";
    private final static String SUFFIX = ".png";
    private final static String PREFIX = "incors";
    /**
     * Loaded icons are kept for the life of the process, keyed by path. The map is not
     * synchronized.
     */
    private static Map<String,ImageIcon> cache;

    static {
        cache = new HashMap<String,ImageIcon>();
    }

    private ClientIconUtil() {}

    // Stub fallback for old references
    @Deprecated
    public static ImageIcon getIcon(String name, String category) {
        return getIcon(name,S_16);
    }

    // Stub fallback for old references
    @Deprecated
    public static ImageIcon getIcon(String name, String category, String size) {
        return getIncorsIcon(name, size);
    }
    /**
     * The category argument is ignored here, as in the other deprecated overloads.
     */
    @Deprecated
    public static ImageIcon getIcon(String name, String category, Size size) {
        return getIcon(name,size);
    }

    // Stub fallback for old references
    @Deprecated
    public static ImageIcon getIcon(String name, String category, String size, String style) {
        return getIncorsIcon(name,size);
    }
    public static ImageIcon getIcon(String name) {
        return getIcon(name,S_16);
    }
    public static ImageIcon getIcon(String name, Size size) {
        return getIncorsIcon(name, size.sz);
    }

    /**
     * Resolves to images/incors/<size>/<name>.png. If it is missing, it logs and returns the
     * document_error icon instead. This is null only if that icon is also absent.
     */
    private static ImageIcon getIncorsIcon(String name, String size) {
        ImageIcon icon = getRootIcon(PREFIX + SEP + size + SEP + name + SUFFIX);
        if (icon == null) {
            System.err.println("Unable to find image '" + size + SEP + name + SUFFIX + "'");
            return getRootIcon(PREFIX + SEP + size + SEP + "document_error" + SUFFIX);
        } else {
            return icon;
        }
    }

    /**
     * Get an icon, but make sure it stays in our cache in the case of loading from a jar file.
     * @param path the path to the image resource, probably in /images.
     * @return the icon, or null if the path doesn't exist.
     */
    public static ImageIcon getRootIcon(String path) {
        return getRootIcon(ClientIconUtil.class, path);
    }
    
    /**
     * Get an icon, based on the class loader the provided relativeClass object belongs to. 
     * @param path the path to the image resource, probably in /images.
     * @return the icon, or null if the path doesn't exist.
     */
    public static ImageIcon getRootIcon(Class relativeClass, String path){
        // The cache key is the path alone, so the same path requested through different class
        // loaders returns whichever icon was cached first.
        ImageIcon icon = cache.get(path);
        if (icon == null) {
            URL url = relativeClass.getClassLoader().getResource("images/" + path);
            
            if (url != null) {
                icon = new ImageIcon(url);
                cache.put(path, icon);
            }
        }

        return icon;
    }

    /**
     * A null icon, or one already at the target height, is returned as is and the opacity is not
     * applied.
     */
    public static ImageIcon scaleIcon(ImageIcon icon, int height, float opacity) {
        if(icon == null || icon.getIconHeight() == height) {
            // skip all this, no work to do
            return icon;
        }
        // proportionally scale to height
        int width;
        if(icon.getIconHeight()==icon.getIconWidth()) {
            width = height;
        } else {
            // Width keeps the aspect ratio and is truncated, so a 20x16 icon scaled to height 32
            // becomes 40x32.
            width = (int)(height/(double)icon.getIconHeight()*icon.getIconWidth());
        }

        // create and paint thumbnail
        BufferedImage thumbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2D = thumbImage.createGraphics();
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
        graphics2D.drawImage(icon.getImage(), 0, 0, width, height, null);
        graphics2D.dispose();

        return new ImageIcon(thumbImage);
    }

    public static ImageIcon scaleIcon(String iconName, int height, float opacity) {
        return scaleIcon(getIcon(iconName), height, opacity);
    }

    public static ImageIcon scaleIcon(String iconName, Size size, int height, float opacity) {
        return scaleIcon(getIcon(iconName, size), height, opacity);
    }

    /**
     * The result has the base's size and the badge sits flush in the bottom-right corner. A badge
     * larger than the base is clipped.
     */
    public static ImageIcon applyBadge(Icon base, Icon badge){
        BufferedImage retImage = new BufferedImage(base.getIconWidth(),base.getIconHeight(),BufferedImage.TYPE_INT_ARGB);
        Graphics2D g =  retImage.createGraphics();
        base.paintIcon(null,g,0,0);
        badge.paintIcon(null,g,base.getIconWidth() - badge.getIconWidth(),base.getIconHeight() - badge.getIconHeight());
        g.dispose();
        return new ImageIcon(retImage);
    }



}
