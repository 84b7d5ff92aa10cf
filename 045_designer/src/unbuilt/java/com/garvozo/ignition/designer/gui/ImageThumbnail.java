/*
 * Draws a selectable tile for an image browser: a square frame holding either a folder icon or a
 * scaled preview of the image at path, with the name centered in a strip below. Previews come from
 * ThumbPathIcon, whose loading task records the image's original size; reloadImage scales that
 * size by the tile size and caps it to the frame before asking the icon to stretch. Setting the
 * path or the preferred size reloads non-folder tiles, and setSelected repaints with the selection
 * colors.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.images.ImageLoader;
import com.garvozo.ignition.client.images.PathIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

public class ImageThumbnail extends JComponent {

    /**
     * Each size is a square image area plus 20 pixels of height for the name, e.g. 64 wide by 84
     * high.
     */
    public static final Dimension SIZE_SMALL = new Dimension(64, 84);
    public static final Dimension SIZE_MEDIUM = new Dimension(128, 148);
    public static final Dimension SIZE_LARGE = new Dimension(200, 220);

    private static final Color UNSELECTED_BORDER_COLOR = IgnitionLookAndFeel.Colors.Base500;
    private static final Color SELECTED_BORDER_COLOR = IgnitionLookAndFeel.Colors.Primary;
    private static final Color SELECTED_BG_COLOR = IgnitionLookAndFeel.Colors.Active;

    /**
     * Folder icons at three sizes, chosen by getFolderIcon from the tile's preferred size.
     */
    private static final Icon FOLDER_SM = SvgIconUtil.getIcon("image-browser-folder", 48, 48);
    private static final Icon FOLDER_MED = SvgIconUtil.getIcon("image-browser-folder", 96, 96);
    private static final Icon FOLDER_LG = SvgIconUtil.getIcon("image-browser-folder", 144, 144);

    String path;
    boolean selected = false;

    /**
     * Created on the first reloadImage and then reused; the constructor and setPreferredSize never
     * load for folder tiles, so they leave it null.
     */
    ThumbPathIcon icon = null;
    boolean isFolder;

    public ImageThumbnail(String path, String name, boolean isFolder) {
        setName(name);
        this.isFolder = isFolder;
        // Loading here, with pathChanged true, records the original size before setPreferredSize
        // below rescales for the small tile.
        setPath(path, !isFolder);
        setFocusable(true);
        setPreferredSize(SIZE_SMALL);
    }

    @Override
    public void setPreferredSize(Dimension d) {
        super.setPreferredSize(d);
        setMinimumSize(d);

        // The path check covers calls made before any path is set.
        if (path != null && !isFolder) {
            reloadImage(false);
        }
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics;
        g.addRenderingHints(
            new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        );

        Rectangle r = SwingUtilities.calculateInnerArea(this, null);

        // One less than the width because drawRect covers width plus one pixels, so a small tile
        // draws a 63 square spanning pixels 0 through 63. The same value serves as height, keeping
        // the frame square above the name strip.
        int side = getPreferredSize().width - 1;

        if (selected) {
            g.setColor(SELECTED_BG_COLOR);
            g.fillRect(r.x, r.y, side, side);
        }

        g.setColor(selected ? SELECTED_BORDER_COLOR : UNSELECTED_BORDER_COLOR);
        g.drawRect(r.x, r.y, side, side);

        if (isFolder) {
            Icon folder = getFolderIcon(getPreferredSize());

            // Center the icon inside the square border, shifted by one pixel
            int ix = side / 2 - folder.getIconWidth() / 2 + 1;
            int iy = side / 2 - folder.getIconHeight() / 2 + 1;
            folder.paintIcon(this, g, ix, iy);
        } else if (icon != null) {
            int iw = icon.getWidth();
            int ih = icon.getHeight();

            // Centers the preview in the square, e.g. side 127 and a 96 wide image give 63 - 48 +
            // 1 = 16.
            int ix = side / 2 - iw / 2 + 1;
            int iy = side / 2 - ih / 2 + 1;
            icon.paintIcon(this, g, ix, iy);
        }

        String name = getName();
        FontMetrics metrics = g.getFontMetrics();

        String displayable = getDisplayableName(name, metrics, side);
        int textWidth = metrics.stringWidth(displayable);

        int textStartX = (side / 2 - textWidth / 2);
        // The baseline sits one descent above the bottom of the inner area so descenders stay
        // inside the tile.
        int textStartY = r.height - 1 - metrics.getDescent();

        if (selected) {
            g.setColor(SELECTED_BORDER_COLOR);
            Rectangle2D rect = metrics.getStringBounds(displayable, g);
            // String bounds are relative to the baseline, so their negative y plus textStartY puts
            // the highlight behind the drawn text.
            Rectangle2D moved =
                new Rectangle2D.Double(textStartX, rect.getY() + textStartY, rect.getWidth(), rect.getHeight());

            g.fill(moved);
        }

        g.setColor(selected ? IgnitionLookAndFeel.Colors.Base000 : IgnitionLookAndFeel.Colors.Base900);

        g.drawString(displayable, textStartX, textStartY);
    }

    /**
     * Swaps the last three characters for an ellipsis, then drops one more character per loop pass
     * until the text fits, e.g. abcdefgh becomes abcde... then abcd...
     */
    private static String getDisplayableName(String name, FontMetrics metrics, int maxWidth) {
        if (metrics.stringWidth(name) > maxWidth) {
            name = name.substring(0, name.length() - 3) + "...";

            while (metrics.stringWidth(name) > maxWidth) {
                name = name.substring(0, name.length() - 4) + "...";
            }
        }
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path, boolean load) {
        this.path = path;

        if (load) {
            reloadImage(true);
        }
    }

    /**
     * With pathChanged true, originalSize is reset from the icon's current size, or left null when
     * that size is not yet known so the loading task fills it. The scaled size then replaces the
     * current one, and each axis is capped at 2 pixels under the width and 22 under the height: a
     * 100 by 100 image on a large tile scales to 300 by 300 and is capped to 198 by 198.
     * setStretchSize runs only when a value changed.
     */
    private void reloadImage(boolean pathChanged) {

        if (icon == null) {
            icon = new ThumbPathIcon(this, path, 64, 64);
        }
        icon.setPath(path);

        int w = icon.getWidth();
        int h = icon.getHeight();

        if (pathChanged) {
            icon.originalSize = (w > 0 && h > 0) ? new Dimension(w, h) : null;
        }

        boolean change = false;

        Dimension scaled = getScaledSize(getPreferredSize(), icon.originalSize);

        if (scaled != null && (scaled.width != w || scaled.height != h)) {
            w = scaled.width;
            h = scaled.height;
            change = true;
        }

        if (w > getPreferredSize().width - 2) {
            w = getPreferredSize().width - 2;
            change = true;
        }

        if (h > getPreferredSize().height - 22) {
            h = getPreferredSize().height - 22;
            change = true;
        }

        if (change) {
            icon.setStretchSize(w, h);
        }

    }

    /**
     * Medium tiles double the original size and large ones triple it; small or any other size keep
     * it. A null original returns null, so reloadImage applies only the caps.
     */
    private static Dimension getScaledSize(Dimension thumbSize, Dimension original) {

        if (original == null) {
            return null;
        }

        if (SIZE_MEDIUM.equals(thumbSize)) {
            return new Dimension(original.width * 2, original.height * 2);
        } else if (SIZE_LARGE.equals(thumbSize)) {
            return new Dimension(original.width * 3, original.height * 3);
        }
        return original;
    }

    /**
     * Sizes matching none of the constants fall back to the small icon.
     */
    private static Icon getFolderIcon(Dimension thumbSize) {
        if (SIZE_SMALL.equals(thumbSize)) {
            return FOLDER_SM;
        } else if (SIZE_MEDIUM.equals(thumbSize)) {
            return FOLDER_MED;
        } else if (SIZE_LARGE.equals(thumbSize)) {
            return FOLDER_LG;
        } else {
            return FOLDER_SM;
        }
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Repaint so the fill, border and name colors follow the new state.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        repaint();
    }

    /**
     * An extension of {@link PathIcon} that tracks the original size of whatever it's rendering, so that the parent
     * {@link ImageThumbnail} can know what the "aspect-ratio scaled" size of whatever it's rendering would be.
     */
    private static class ThumbPathIcon extends PathIcon {

        /**
         * The "original" size of whatever this PathIcon is rendering.
         */
        public Dimension originalSize;

        public ThumbPathIcon(ImageThumbnail imageThumbnail, String path, int width, int height) {
            super(imageThumbnail, path, width, height);
        }

        /**
         * Routes every load through StaticLoadImageTask, which also fills originalSize.
         */
        protected LoadImageTask getImageLoadingTask(String path, int sW, int sH, long mySeq) {
            return new StaticLoadImageTask(path, sW, sH, mySeq);
        }

        private class StaticLoadImageTask extends LoadImageTask {

            public StaticLoadImageTask(String path, int sW, int sH, long mySeq) {
                super(path, sW, sH, mySeq);
            }

            @Override
            protected Image doInBackground() throws Exception {
                // GIFs are requested without a target size and then drawn into an ARGB buffer at
                // the stretch size, or 62 by 62 when none is set; other images are requested at
                // the stretch size directly.
                boolean isGif = StringUtils.endsWithIgnoreCase(path, ".gif");
                // Stretching needs both sides positive; otherwise the loader gets a null size.
                boolean stretch = sW > 0 && sH > 0;
                Dimension size = stretch ? new Dimension(sW, sH) : null;

                Image img;
                if (useCache) {
                    img = ImageLoader.getInstance().loadImage(path, isGif ? null : size);
                } else {
                    img = ImageLoader.getInstance().loadImageNoCache(path, isGif ? null : size);
                }

                // The wait result gates only non-GIF images; a GIF is drawn into the buffer
                // whatever it returns.
                boolean imageLoaded = waitForImage(img);

                // A path without a dot yields no image.
                if (StringUtils.contains(path, ".")) {
                    if (isGif) {
                        int dstX = size == null ? 62 : size.width;
                        int dstY = size == null ? 62 : size.height;

                        int srcY = img.getHeight(null);
                        int srcX = img.getWidth(null);

                        BufferedImage bi = new BufferedImage(dstX, dstY, BufferedImage.TYPE_INT_ARGB);
                        Graphics g = bi.getGraphics();
                        g.drawImage(img, 0, 0, dstX, dstY, 0, 0, srcX, srcY, COMP);
                        g.dispose();

                        // Only the first known size is kept, here the GIF's source pixel size;
                        // non-GIF images use the icon's own width and height.
                        if (originalSize == null) {
                            originalSize = new Dimension(srcX, srcY);
                        }

                        return bi;
                    } else if (imageLoaded) {
                        if (originalSize == null) {
                            originalSize = new Dimension(ThumbPathIcon.this.getWidth(), ThumbPathIcon.this.getHeight());
                        }
                        return img;
                    }
                }

                return null;
            }

        }

    }

}
