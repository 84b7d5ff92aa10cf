// Stand-in for com.jidesoft.margin.RowNumberMargin (JIDE, commercial, no registry serves it): numbers beside the rows of a text.
package com.jidesoft.margin;

import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Paints the number of each row (index + 1), right aligned.
 */
public class RowNumberMargin extends AbstractRowMargin {

    private static final int GAP = 4;

    public RowNumberMargin(JTextComponent text) {
        super(text);
        setForeground(Color.GRAY);
        Color bg = UIManager.getColor("Panel.background");
        setBackground(bg == null ? Color.WHITE : bg);
        setOpaque(true);
    }

    @Override
    protected int getPreferredMarginWidth() {
        int rows = getTextComponent().getDocument().getDefaultRootElement().getElementCount();
        FontMetrics fm = getFontMetrics(getFont());
        return fm.stringWidth(Integer.toString(Math.max(rows, 99))) + 2 * GAP;
    }

    @Override
    public void paintLineMargin(Graphics g, Rectangle rect, int line) {
        String number = Integer.toString(line + 1);
        FontMetrics fm = g.getFontMetrics(getFont());
        g.setFont(getFont());
        g.setColor(getForeground());
        int x = rect.x + rect.width - GAP - fm.stringWidth(number);
        int y = rect.y + (rect.height - fm.getHeight()) / 2 + fm.getAscent();
        g.drawString(number, x, y);
    }
}
