// Stand-in for com.jidesoft.grid.CellStyle (JIDE Grids, commercial, no registry serves it): how one table cell looks.
package com.jidesoft.grid;

import javax.swing.Icon;
import javax.swing.border.Border;
import java.awt.Color;
import java.awt.Font;

/**
 * Colors, font, border, icon and alignment for a table cell; what is left null (or -1) keeps the
 * renderer's own.
 */
public class CellStyle {

    private Color foreground;
    private Color background;
    private Font font;
    private int fontStyle = -1;
    private Border border;
    private Icon icon;
    private int horizontalAlignment = -1;
    private String toolTipText;

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    /**
     * @param fontStyle a style of {@link Font} (bold, italic ...) for the renderer's font, or -1
     */
    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public Border getBorder() {
        return border;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(int horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public String getToolTipText() {
        return toolTipText;
    }

    public void setToolTipText(String toolTipText) {
        this.toolTipText = toolTipText;
    }
}
