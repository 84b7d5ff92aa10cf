/*
 * Sets the Dock icon when running on macOS through java.awt.Taskbar. On major versions of 11 or
 * more, it first redraws the icon inside a transparent border; elsewhere the call does nothing.
 */
package com.garvozo.ignition.client.launch.util;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.image.BufferedImage;

/**
 * Provide macOS specific utilities.
 */
public final class MacOSUtilities {
    private MacOSUtilities() {
    }

    private static boolean isMac() {
        final String osName = java.lang.System.getProperty("os.name");
        // A substring match on os.name, so any name containing "Mac OS X" qualifies.
        return osName.contains("Mac OS X");
    }

    /**
     * Sets an icon on the Dock.
     *
     * @param image the icon
     */
    public static void setDockIconImage(Image image) {
        if (!isMac()) {
            return;
        }

        // Both checks come before the calls because Taskbar.getTaskbar and setIconImage throw
        // UnsupportedOperationException when the platform or feature is unsupported.
        if (Taskbar.isTaskbarSupported()) {
            var taskbar = Taskbar.getTaskbar();
            if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                taskbar.setIconImage(getImage(image));
            }
        }
    }

    private static Image getImage(Image image) {
        String osVersion = System.getProperty("os.version");
        // Only two-part versions are examined. "11.2" gives major 11 and the bordered icon,
        // "10.15" gives major 10 and the original image, and "12.0.1" has three parts and also
        // keeps the original.
        String[] token = osVersion.split("\\.");
        if (token.length == 2) {
            int majorVersion = Integer.parseInt(token[0]);
            int bigSurVersion = 11;
            if (majorVersion >= bigSurVersion) {
                return createTransparentBorderImage(image, 512, 50);
            }
        }
        return image;
    }

    /**
     * Draws the image scaled inside a transparent border of the given size.
     */
    private static Image createTransparentBorderImage(Image image, int iconSize, int borderSize) {
        // With the call's values, 512 - 2 * 50 = 412, so the image is scaled to 412 pixels square
        // and centred with 50 transparent pixels on each side.
        final int iconSizeInner = iconSize - 2 * borderSize;
        var bufferedImage = new BufferedImage(iconSize, iconSize, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bufferedImage.createGraphics();
        // Clear wipes the canvas to fully transparent; Src then copies the source pixels, alpha
        // included, over it.
        g2d.setComposite(AlphaComposite.Clear);
        g2d.fillRect(0, 0, iconSize, iconSize);
        g2d.setComposite(AlphaComposite.Src);
        g2d.drawImage(image, borderSize, borderSize, iconSizeInner, iconSizeInner, null);
        g2d.dispose();
        return bufferedImage;
    }

}
