// Stand-in for the engine's conversion of bitmaps to AWT images.
package com.teamdev.jxbrowser.view.swing.graphics;

import com.teamdev.jxbrowser.ui.Bitmap;

import java.awt.image.BufferedImage;

/**
 * Bitmaps as AWT images.
 */
public final class BitmapImage {

    private BitmapImage() {
    }

    /**
     * @return the bitmap as an ARGB image (at least 1x1)
     */
    public static BufferedImage toToolkit(Bitmap bitmap) {
        int width = Math.max(1, bitmap.size().width());
        int height = Math.max(1, bitmap.size().height());
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        byte[] pixels = bitmap.pixels();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 4;
                if (i + 3 >= pixels.length) {
                    return image;
                }
                int b = pixels[i] & 0xFF;
                int g = pixels[i + 1] & 0xFF;
                int r = pixels[i + 2] & 0xFF;
                int a = pixels[i + 3] & 0xFF;
                image.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
            }
        }
        return image;
    }
}
