/*
 * Draws a header strip: a gradient background with a text label on the left and an icon on the
 * right. Both short constructors pass their values down to the seven-argument one, which builds
 * the two labels, adds them to a BorderLayout and stores the colours and orientation.
 * paintComponent reads those colours on every paint. The defaults come from BundleUtil keys, with
 * fallbacks for when a key is missing.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class FancyHeaderPanel extends JPanel {

    /**
     * These defaults are read once, when the class loads, so changing the bundle values later only
     * affects code that reads the bundle again. The border colour falls back to null, and null
     * means no bottom border is drawn.
     */
    private final static Color DEFAULT_LEFT_COLOR =
            BundleUtil.get().getColor("HeaderPanel.LeftColor", Color.RED);
    private final static Color DEFAULT_RIGHT_COLOR =
            BundleUtil.get().getColor("HeaderPanel.RightColor", Color.GREEN);
    private final static Color DEFAULT_FOREGROUND_COLOR =
            BundleUtil.get().getColor("HeaderPanel.Foreground", Color.WHITE);
    private final static Color DEFAULT_BORDER_COLOR =
            BundleUtil.get().getColor("HeaderPanel.BorderColor", null);
    /**
     * Only the exact string "vertical" selects a vertical gradient; a missing key or any other
     * value gives a horizontal one.
     */
    private final static int DEFAULT_ORIENTATION =
            "vertical".equals(BundleUtil.get().getString("HeaderPanel.Orientation")) ?
            SwingConstants.VERTICAL : SwingConstants.HORIZONTAL;

    JLabel label;
    JLabel image;
    Color leftColor;
    Color rightColor;

    int orientation;

    public FancyHeaderPanel(String label, Icon image) {
        this(label, image, DEFAULT_LEFT_COLOR, DEFAULT_RIGHT_COLOR, DEFAULT_FOREGROUND_COLOR, DEFAULT_BORDER_COLOR);
    }

    public FancyHeaderPanel(String label, Icon image, Color leftColor, Color rightColor, Color foreground,
                            Color borderColor) {
        this(label, image, leftColor, rightColor, foreground, borderColor, DEFAULT_ORIENTATION);
    }

    public FancyHeaderPanel(String label, Icon image, Color leftColor, Color rightColor, Color foreground,
                            Color borderColor, int orientation) {
        super(new BorderLayout());
        this.label = new AntialiasLabel(label, SwingConstants.LEFT);
        this.image = new JLabel(image);
        this.leftColor = leftColor;
        this.rightColor = rightColor;
        this.orientation = orientation;
        // The label has no right inset because the image's own 6-pixel border already separates
        // the two.
        this.label.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 0));
        this.image.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        this.label.setFont(new Font("Dialog", Font.PLAIN, 16));
        this.label.setForeground(foreground);
        this.add(this.label, BorderLayout.WEST);
        this.add(this.image, BorderLayout.EAST);
        if (borderColor != null)
            this.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, borderColor));
        // The panel is non-opaque, so super.paintComponent does not fill the background over the
        // gradient that paintComponent has just drawn.
        setOpaque(false);
    }

    protected void paintComponent(Graphics g) {
        // The gradient covers only the inner area, so a matte border, when present, stays outside
        // the fill.
        Rectangle r = SwingUtilities.calculateInnerArea(this, null);
        Graphics2D g2 = (Graphics2D)g;
        // A horizontal gradient runs from leftColor at the left edge to rightColor at the right
        // edge. A vertical gradient runs from rightColor at the top to leftColor at the bottom,
        // and the cyclic flag is false, so the colours do not repeat.
        if (orientation == SwingConstants.HORIZONTAL)
            g2.setPaint(new GradientPaint(r.x, r.y, leftColor, r.x + r.width, r.y, rightColor, false));
        else
            g2.setPaint(new GradientPaint(r.x, r.y, rightColor, r.x, r.y + r.height, leftColor, false));
        g2.fillRect(r.x, r.y, r.width, r.height);
        super.paintComponent(g);
    }

    public JLabel getImage() {
        return image;
    }

    public JLabel getLabel() {
        return label;
    }

    public void setImage(Icon icon) {
        image.setIcon(icon);
    }

    public void setLabel(JLabel label) {
        this.label = label;
    }


}
