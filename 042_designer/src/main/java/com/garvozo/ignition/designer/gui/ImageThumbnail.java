/*
 * Draws a selectable Swing tile showing either folder art or a scaled image preview, with the
 * item's name centred along the bottom. Setting a path or a preferred size runs reloadImage, which
 * lazily creates a ThumbPathIcon, records the image's original size and stretches the icon to an
 * aspect-preserving fit of the tile. The icon's background load task fills originalSize when
 * reloadImage could not, so later resizes rescale from it. Painting measures from the preferred
 * size rather than the actual bounds.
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
     * Each preset is a square image frame plus 20 extra pixels of height for the name row.
     */
    public static final Dimension SIZE_SMALL = new Dimension(64, 84);
    public static final Dimension SIZE_MEDIUM = new Dimension(128, 148);
    public static final Dimension SIZE_LARGE = new Dimension(200, 220);

    private static final Color UNSELECTED_BORDER_COLOR = IgnitionLookAndFeel.Colors.Base500;
    private static final Color SELECTED_BORDER_COLOR = IgnitionLookAndFeel.Colors.Primary;
    private static final Color SELECTED_BG_COLOR = IgnitionLookAndFeel.Colors.Active;

    private static final Icon FOLDER_SM = SvgIconUtil.getIcon("image-browser-folder", 48, 48);
    private static final Icon FOLDER_MED = SvgIconUtil.getIcon("image-browser-folder", 96, 96);
    private static final Icon FOLDER_LG = SvgIconUtil.getIcon("image-browser-folder", 144, 144);

    String path;
    boolean selected = false;
    /**
     * Created by the first reloadImage and reused afterwards; stays null for folders unless
     * setPath is later called with load true.
     */
    ThumbPathIcon icon = null;
    boolean isFolder;

    public ImageThumbnail(String path, String name, boolean isFolder) {
        setName(name);
        // isFolder must be assigned before setPreferredSize below, which reads it to decide
        // whether to reload the image.
        this.isFolder = isFolder;
        setPath(path, !isFolder);
        setFocusable(true);
        setPreferredSize(SIZE_SMALL);
    }

    @Override
    public void setPreferredSize(Dimension d) {
        super.setPreferredSize(d);
        setMinimumSize(d);

        // Only image tiles with a path rescale their icon; folder art is chosen at paint time
        // instead.
        if (path != null && !isFolder) {
            reloadImage(false);
        }
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);

        Graphics2D g = (Graphics2D) graphics;
        g.addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));

        Rectangle r = SwingUtilities.calculateInnerArea(this, null);

        // drawRect covers borderSize + 1 pixels, so for SIZE_SMALL (width 64) borderSize is 63 and
        // the frame spans exactly 64 pixels square.
        int borderSize = getPreferredSize().width - 1;

        if (selected) {
            g.setColor(SELECTED_BG_COLOR);
            g.fillRect(r.x, r.y, borderSize, borderSize);
        }

        g.setColor(selected ? SELECTED_BORDER_COLOR : UNSELECTED_BORDER_COLOR);
        g.drawRect(r.x, r.y, borderSize, borderSize);

        if (isFolder) {
            Icon folder = getFolderIcon(getPreferredSize());
            // Centres the icon in the frame: for SIZE_SMALL the 48 px folder gets ix = 31 - 24 + 1
            // = 8.
            int ix = borderSize / 2 - (folder.getIconWidth() / 2) + 1;
            int iy = borderSize / 2 - (folder.getIconHeight() / 2) + 1;
            folder.paintIcon(this, g, ix, iy);
        } else if (icon != null) {
            int iw = icon.getWidth();
            int ih = icon.getHeight();
            int ix = borderSize / 2 - (iw / 2) + 1;
            int iy = borderSize / 2 - (ih / 2) + 1;
            icon.paintIcon(this, g, ix, iy);
        }

        String name = getName();
        FontMetrics metrics = g.getFontMetrics();
        String displayable = getDisplayableName(name, metrics, borderSize);

        int textWidth = metrics.stringWidth(displayable);

        int textStartX = borderSize / 2 - textWidth / 2;
        // The baseline is lifted by the font descent so descenders stay inside the bottom of the
        // inner area.
        int textStartY = (r.height - 1) - metrics.getDescent();

        if (selected) {
            g.setColor(SELECTED_BORDER_COLOR);
            // getStringBounds is relative to the baseline, so its negative y added to textStartY
            // gives the top of the highlight box.
            Rectangle2D rect = metrics.getStringBounds(displayable, g);
            Rectangle2D moved = new Rectangle2D.Double(textStartX,
                rect.getY() + textStartY,
                rect.getWidth(),
                rect.getHeight());
            g.fill(moved);
        }

        g.setColor(selected ? IgnitionLookAndFeel.Colors.Base000 : IgnitionLookAndFeel.Colors.Base900);
        g.drawString(displayable, textStartX, textStartY);
    }

    /**
     * Find a way to display an arbitrary name such that it fits within the provided width. This algorithm assumes
     * the name is large and falls back to a simplified "Name..." based on the width.
     */
    private static String getDisplayableName(String name, FontMetrics metrics, int maxWidth) {
        // Names that fit are returned unchanged. The first cut drops three characters and appends
        // "..."; each loop pass removes four (the dots plus one character) and re-appends the
        // dots, e.g. "pump_station_overview" becomes "pump_station_overv...", then
        // "pump_station_over...".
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

    /**
     * With load true the icon is repointed and its original size re-recorded; with false only the
     * stored path changes.
     */
    public void setPath(String path, boolean load) {
        this.path = path;
        if (load) {
            reloadImage(true);
        }
    }

    /**
     * pathChanged resets originalSize from the icon's current size, or to null when that is not
     * positive so the load task can fill it in; a pure resize keeps the recorded size and only
     * rescales. setStretchSize runs only when the fitted or clamped size differs from the icon's.
     */
    private void reloadImage(boolean pathChanged) {
        if (icon == null) {
            icon = new ThumbPathIcon(this, path, 64, 64);
        }

        icon.setPath(path);

        int w = icon.getWidth();
        int h = icon.getHeight();

        if (pathChanged) {
            icon.originalSize = w > 0 && h > 0 ? new Dimension(w, h) : null;
        }

        boolean change = false;
        // Aspect-preserving fit to the image area, which leaves 2 px for the border and 22 px for
        // the name row; the clamps below keep the result inside that area.
        Dimension scaled = getScaledSize(
            new Dimension(getPreferredSize().width - 2, getPreferredSize().height - 22), icon.originalSize);
        // For SIZE_MEDIUM the area is 126x126; a 400x200 original scales by min(0.315, 0.63) =
        // 0.315 to 126x63, which differs from the icon's size and so sets change.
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
     * in is the target box and out the source size; the smaller ratio keeps the whole image
     * inside, and small images grow too, e.g. 32x32 in a 62x62 box scales by 1.9375 to 62x62.
     * Returns null when the source size is unknown.
     */
    private static Dimension getScaledSize(Dimension in, Dimension out) {
        if (out == null) {
            return null;
        }

        double widthRatio = in.getWidth() / out.getWidth();
        double heightRatio = in.getHeight() / out.getHeight();
        double ratio = Math.min(widthRatio, heightRatio);
        return new Dimension((int) (out.width * ratio), (int) (out.height * ratio));
    }

    private static Icon getFolderIcon(Dimension size) {
        // Presets compare by value; any other preferred size falls back to the 48 px folder art.
        if (SIZE_SMALL.equals(size)) {
            return FOLDER_SM;
        } else if (SIZE_MEDIUM.equals(size)) {
            return FOLDER_MED;
        } else if (SIZE_LARGE.equals(size)) {
            return FOLDER_LG;
        } else {
            return FOLDER_SM;
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        repaint();
    }

    /**
     * Path icon whose load task writes the image's natural size into originalSize, a field the
     * enclosing thumbnail's reloadImage also reads and resets.
     */
    private static class ThumbPathIcon extends PathIcon {

        public Dimension originalSize;

        public ThumbPathIcon(ImageThumbnail imageThumbnail, String path, int width, int height) {
            super(imageThumbnail, path, width, height);
        }

        @Override
        protected LoadImageTask getImageLoadingTask(String path, int sW, int sH, long mySeq) {
            return new StaticLoadImageTask(path, sW, sH, mySeq);
        }

        private class StaticLoadImageTask extends LoadImageTask {

            public StaticLoadImageTask(String path, int sW, int sH, long mySeq) {
                super(ThumbPathIcon.this, path, sW, sH, mySeq);
            }

            @Override
            protected Image doInBackground() throws Exception {
                // GIFs are detected by extension alone, ignoring case; only a positive width and
                // height count as a stretch request.
                boolean isGif = StringUtils.endsWithIgnoreCase(path, ".gif");
                boolean stretch = sW > 0 && sH > 0;

                Dimension size = stretch ? new Dimension(sW, sH) : null;
                Image img;
                if (useCache) {
                    // GIFs are requested at natural size and scaled by hand below; other images
                    // are requested at the stretch size directly.
                    img = ImageLoader.getInstance().loadImage(path, isGif ? null : size);
                } else {
                    img = ImageLoader.getInstance().loadImageNoCache(path, isGif ? null : size);
                }
                boolean imageLoaded = waitForImage(img);

                // A path with no dot yields no image even though the load above has already run.
                if (!StringUtils.contains(path, ".")) {
                    return null;
                } else if (isGif) {
                    // Without a stretch size a GIF is drawn into a 62x62 buffer; the whole source
                    // is scaled into it and this ARGB buffer is what gets returned.
                    int dstWidth = (size == null) ? 62 : size.width;
                    int dstHeight = (size == null) ? 62 : size.height;

                    int srcHeight = img.getHeight(null);
                    int srcWidth = img.getWidth(null);

                    BufferedImage bi = new BufferedImage(dstWidth, dstHeight, BufferedImage.TYPE_INT_ARGB);
                    Graphics g = bi.getGraphics();
                    g.drawImage(img, 0, 0, dstWidth, dstHeight, 0, 0, srcWidth, srcHeight, COMP);

                    g.dispose();

                    // Only set when reloadImage left it null, so a size recorded on a path change
                    // is not overwritten.
                    if (originalSize == null) {
                        originalSize = new Dimension(srcWidth, srcHeight);
                    }

                    return bi;
                } else if (imageLoaded) {
                    if (originalSize == null) {
                        // For other images the recorded size is the icon's own width and height at
                        // this point.
                        originalSize = new Dimension(ThumbPathIcon.this.getWidth(), ThumbPathIcon.this.getHeight());
                    }

                    return img;
                } else {
                    return null;
                }
            }
        }
    }
}
