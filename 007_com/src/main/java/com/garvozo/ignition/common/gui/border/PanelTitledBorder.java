/*
 * Titled border that paints a filled title bar with an optional gradient, a one-pixel outline, a
 * fading shadow along the bottom and right edges, and the title through an internal JLabel. The
 * parent's title, font, color and justification setters are overridden so the label and insets
 * follow each change. The top inset is the label's preferred height plus twice the vertical gap.
 * The gradient and shadow colors are derived from the main color and recomputed when it or the
 * shadow size changes.
 */
package com.garvozo.ignition.common.gui.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.geom.Point2D;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class PanelTitledBorder extends TitledBorder {
    /**
     * Gradient directions for the title bar: SN puts the main color at the bottom fading upward,
     * NS the reverse, WE runs left to right and EW right to left. PLAIN, or any other value, fills
     * with the solid main color.
     */
    public static final int STYLE_SN = 0;
    public static final int STYLE_WE = 1;
    public static final int STYLE_NS = 2;
    public static final int STYLE_EW = 3;
    public static final int STYLE_PLAIN = 4;

    private int vGap = 2;
    private int hGap = 4;
    private int shadowSize = 3;

    private Color mainColor;
    private Color gradientColor;
    private Color background;

    private JLabel label;
    private Insets insets;
    private int style = STYLE_SN;
    private Color[] shadowColors;

    public PanelTitledBorder() {
        this(new Color(114, 125, 130), new Color(238, 236, 232), "Title");
    }

    /**
     * The title color and font are set before the label exists, and updateLabel skips them while
     * label is null, so the label is configured explicitly afterwards.
     */
    public PanelTitledBorder(final Color mainColor, final Color background, final String text) {
        super(text);
        this.background = background;

        setTitleColor(Color.white);

        Font titleFont = getTitleFont();
        if (titleFont != null) {
            setTitleFont(titleFont.deriveFont(Font.BOLD));
        }

        label = new JLabel(text);
        label.setFont(getTitleFont());
        label.setForeground(getTitleColor());
        label.setHorizontalAlignment(getLabelifiedJustification());

        setMainColor(mainColor);

        // The provisional top of 25 is replaced at once by the label height plus a gap above and
        // below; bottom and right leave room for the shadow.
        insets = new Insets(25, 1, shadowSize + 1, shadowSize + 1);
        insets.top = label.getPreferredSize().height + vGap * 2;

        updateShadowColors();
    }

    // returns the color with the given alpha (0 = transparent)
    static Color alpha(Color c, int a) {
        // Keeps the RGB bits and puts a into the top byte, so a must lie in 0 to 255; for example,
        // alpha(c, 102) gives c at 40 percent opacity.
        return new Color(a << 24 | c.getRGB() & 0x00FFFFFF, true);
    }

    @Override
    public boolean isBorderOpaque() {
        return background.getAlpha() == 255;
    }

    private int getLabelifiedJustification() {
        // Maps TitledBorder justification constants to JLabel alignments; DEFAULT_JUSTIFICATION
        // and any unknown value fall back to LEADING.
        switch (getTitleJustification()) {
        case TitledBorder.LEFT:
            return JLabel.LEFT;
        case TitledBorder.RIGHT:
            return JLabel.RIGHT;
        case TitledBorder.CENTER:
            return JLabel.CENTER;
        case TitledBorder.DEFAULT_JUSTIFICATION:
        case TitledBorder.LEADING:
            return JLabel.LEADING;
        case TitledBorder.TRAILING:
            return JLabel.TRAILING;
        default:
            return JLabel.LEADING;
        }
    }

    @Override
    public String toString() {
        return "PanelTitledBorder";
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        updateLabel();
    }

    @Override
    public void setTitleColor(Color titleColor) {
        super.setTitleColor(titleColor);
        updateLabel();
    }

    @Override
    public void setTitleFont(Font titleFont) {
        super.setTitleFont(titleFont);
        updateLabel();
    }

    @Override
    public void setTitleJustification(int titleJustification) {
        super.setTitleJustification(titleJustification);
        updateLabel();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        // Returns the border's own Insets, which updateInsets changes in place, so callers must
        // not modify it.
        return insets;
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.bottom = this.insets.bottom;
        insets.left = this.insets.left;
        insets.right = this.insets.right;
        insets.top = this.insets.top;
        return insets;
    }

    @Override
    public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height) {
        Graphics2D g = (Graphics2D) graphics;

        Point2D north = new Point2D.Float(x, y);
        // south is the last row of the title bar and east is the right edge before the shadow, so
        // gradients span exactly the title area.
        Point2D south = new Point2D.Float(x, y + insets.top - 1);
        Point2D west = north;
        Point2D east = new Point2D.Float(x + width - shadowSize - 1, y);

        Paint paint = null;
        switch (style) {
        case STYLE_EW:
            paint = new GradientPaint(east, mainColor, west, gradientColor);
            break;
        case STYLE_NS:
            paint = new GradientPaint(north, mainColor, south, gradientColor);
            break;
        case STYLE_SN:
            paint = new GradientPaint(south, mainColor, north, gradientColor);
            break;
        case STYLE_WE:
            paint = new GradientPaint(west, mainColor, east, gradientColor);
            break;
        }
        if (paint == null) {
            paint = mainColor;
        }

        // Filling with the background first makes a translucent gradient blend over the background
        // color rather than over the pixels underneath.
        g.setPaint(background);
        g.fillRect(x, y, width - 1 - shadowSize, insets.top);
        g.setPaint(paint);
        g.fillRect(x, y, width - 1 - shadowSize, insets.top);

        // The outline and title separator are drawn first in the background color and then in the
        // main color, so a translucent main color shows against the background.
        g.setColor(background);
        g.drawRect(x, y, width - 1 - shadowSize, height - 1 - shadowSize);
        g.drawLine(x, y + insets.top - 1, x + width - 1 - shadowSize, y + insets.top - 1);

        g.setColor(mainColor);
        g.drawRect(x, y, width - 1 - shadowSize, height - 1 - shadowSize);
        g.drawLine(x, y + insets.top - 1, x + width - 1 - shadowSize, y + insets.top - 1);

        // shadowy bit.
        g.setColor(background);
        // Clears the shadow strips below and to the right of the box before the fading lines are
        // drawn.
        g.fillRect(x, y + height - shadowSize, width - 1, shadowSize); // tail on bottom
        g.fillRect(x + width - shadowSize, y, shadowSize, height - 1); // tail on side.
        // Line i is offset i pixels outward and uses shadowColors[i], so the most opaque line sits
        // against the box and later lines fade out.
        for (int i = 0; i < shadowColors.length; i++) {
            g.setColor(shadowColors[i]);
            // bottom of tail, then side of tail:
            g.drawLine(x + i + 1, y + height - shadowSize + i, x + width - shadowSize + i, y + height - shadowSize + i);

            g.drawLine(
                x + width - shadowSize + i, y + i + 1, x + width - shadowSize + i, y + height - shadowSize + i - 1);
        }

        // The label is painted at (hGap, vGap) inside the title bar, with a width that excludes
        // both gaps and the shadow. The translation is undone afterwards.
        g.translate(x + hGap, y + vGap);

        label.setBounds(0, 0, width - hGap * 2 - shadowSize, insets.top - vGap * 2);
        label.paint(g);

        g.translate(-(hGap + x), -(vGap + y));
    }

    private void updateLabel() {
        if (label != null) {
            label.setText(getTitle());
            label.setFont(getTitleFont());
            label.setForeground(getTitleColor());
            label.setHorizontalAlignment(getLabelifiedJustification());
            updateInsets();
        }
    }

    private void updateInsets() {
        insets.left = 1;
        insets.bottom = shadowSize + 1;
        insets.right = shadowSize + 1;
        // Example: a 16-pixel label with vGap 2 gives a top inset of 20.
        insets.top = label.getPreferredSize().height + vGap * 2;
    }

    private void updateShadowColors() {
        shadowColors = new Color[shadowSize];
        float total = shadowSize + 1;
        for (int i = 0; i < shadowSize; i++) {
            float pct = (shadowSize - i) / total;
            shadowColors[i] = alpha(mainColor, Math.round((pct * 255)));
        }
    }

    @Override
    public Font getTitleFont() {
        // Falls back to the look-and-feel's TitledBorder font when none has been set.
        Font f = titleFont;

        if (f == null) {
            f = UIManager.getFont("TitledBorder.font");
        }

        return f;
    }

    public int getHGap() {
        return hGap;
    }

    public void setHGap(int gap) {
        this.hGap = gap;
    }

    public Color getMainColor() {
        return mainColor;
    }

    public void setMainColor(Color mainColor) {
        this.mainColor = mainColor;
        // The gradient's end color is the main color at alpha 102, about 40 percent opaque.
        this.gradientColor = alpha(mainColor, 102);
        updateShadowColors();
    }

    public Color getGradientColor() {
        return gradientColor;
    }

    public int getShadowSize() {
        return shadowSize;
    }

    public void setShadowSize(int shadowSize) {
        this.shadowSize = shadowSize;
        updateShadowColors();
    }

    public int getVGap() {
        return vGap;
    }

    public void setVGap(int gap) {
        this.vGap = gap;
        updateInsets();
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public JLabel getLabel() {
        return label;
    }

    public Insets getInsets() {
        return insets;
    }

    public Color[] getShadowColors() {
        return shadowColors;
    }
}
