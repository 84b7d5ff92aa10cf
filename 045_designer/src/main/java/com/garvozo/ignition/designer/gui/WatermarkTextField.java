/*
 * Text field that paints a gray hint string over its empty area when it holds no non-blank text
 * and does not have focus. A focus listener invalidates the field on each focus change.
 * paintComponent draws the hint after the normal painting whenever showWatermark allows it, and
 * uses a lighter gray when the field is disabled.
 */
package com.garvozo.ignition.designer.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

public class WatermarkTextField extends JTextField {

    public WatermarkTextField()
    {
        addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) {
                invalidate();
            }

            @Override
            public void focusGained(FocusEvent e) {
                invalidate();
            }
        });
    }

    public String getWaterMarkText() {
        return waterMark;
    }

    public void setWatermarkText(String value) {
        waterMark = value;
    }

    String waterMark;

    protected boolean showWatermark() {
        // Text made only of whitespace counts as blank, so a field holding only spaces still shows
        // the hint.
        return StringUtils.isBlank(getText()) && !hasFocus();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (waterMark != null && showWatermark()) {
            Rectangle iconR = new Rectangle();
            Rectangle textR = new Rectangle();

            // Only the returned string is used; layoutCompoundLabel shortens it with an ellipsis
            // when it is wider than the field's bounds, and the computed rectangles are ignored.
            String toPaint = SwingUtilities.layoutCompoundLabel(this,
                    g.getFontMetrics(),
                    waterMark,
                    null,
                    BOTTOM,
                    LEADING,
                    TOP,
                    LEADING,
                    new Rectangle(0, 0, getWidth(), getHeight()),
                    iconR,
                    textR,
                    0);

            g.setColor(isEnabled() ? Color.GRAY : Color.LIGHT_GRAY);
            // Drawn at a fixed 5-pixel left inset; the baseline is the vertical midpoint plus a
            // quarter of the font height, e.g. field height 20 and font height 16 give y = 10 + 4
            // = 14.
            g.drawString(toPaint,
                    5,
                    (getHeight() / 2) + (g.getFontMetrics().getHeight() / 4));
        }
    }
}
