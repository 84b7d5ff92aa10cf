/*
 * Draws the connector strip to the left of a flow cell body in one of three InputType modes: a
 * vertical divider, a horizontal arrow into the body, or nothing. The mode also sets the preferred
 * width. All painting happens in paintComponent and depends only on the current type and the
 * enabled state.
 */
package com.garvozo.ignition.designer.gui.flowpane.render;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.JPanel;

class FlowCellInput extends JPanel {
    
    private static final Color DIVIDER_COLOR = IgnitionLookAndFeel.Colors.Base500;
    private static final Color ARROW_HEAD_COLOR = IgnitionLookAndFeel.Colors.Base500;
    private static final Color ARROW_LINE_COLOR = IgnitionLookAndFeel.Colors.Base500;
    
    private static final int DIVIDER_PADDING = 8;

    private InputType type;

    /**
     * Each constant carries a preferred width in pixels; HIDDEN's 0 lets the strip take no room.
     */
    public enum InputType {
        DIVIDER(33),
        STANDARD(24),
        HIDDEN(0);

        final int width;

        InputType(int width) {
            this.width = width;
        }
    }

    public FlowCellInput(InputType type) {
        this.type = type;
        setType(type);
        this.setOpaque(false);
    }

    public void setType(InputType type) {
        int width = type.width;
        // The fixed preferred height of 100 matches FlowCellBody's preferred height.
        int height = 100;
        this.type = type;
        this.setPreferredSize(new Dimension(width, height));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g;

        drawArrowLine(g2d);
        // The head is drawn after the line so it covers the line's end.
        drawArrowHead(g2d);
        drawDivider(g2d);
    }

    private void drawDivider(Graphics2D g2d) {
        if (this.type != InputType.DIVIDER) {
            return;
        }

        // Centred vertical line inset 8 px at top and bottom; width 33 and height 100 give x = 16,
        // running from y = 8 to y = 92.
        Point startPoint = new Point(getWidth() / 2, DIVIDER_PADDING);
        Point endPoint = new Point(getWidth() / 2, getHeight() - DIVIDER_PADDING);

        g2d.setColor(DIVIDER_COLOR);
        g2d.drawLine(
            startPoint.x,
            startPoint.y,
            endPoint.x,
            endPoint.y
        );
    }

    private void drawArrowLine(Graphics2D g2d) {
        if (this.type != InputType.STANDARD) {
            return;
        }

        Point startPoint = new Point(0, getHeight() / 2);
        Point endPoint = new Point(getWidth(), getHeight() / 2);

        g2d.setColor(ARROW_LINE_COLOR);
        g2d.setStroke(new BasicStroke(2.0f));
        g2d.drawLine(
            startPoint.x,
            startPoint.y,
            endPoint.x,
            endPoint.y
        );
    }

    private void drawArrowHead(Graphics2D g2d) {
        // A disabled strip keeps the line but loses the head.
        if ((this.type != InputType.STANDARD) || !isEnabled()) {
            return;
        }

        int arrowLength = 10;
        int arrowWidth = 6;

        Point endPoint = new Point(getWidth(), getHeight() / 2);

        g2d.setColor(ARROW_HEAD_COLOR);

        // The tip sits at the right edge, with its base 10 px back and 6 px to each side; the
        // fourth point repeats the tip. Width 24 and height 100 give a tip at (24, 50) and a base
        // at x = 14 from y = 44 to y = 56.
        int[] arrowX = {
            endPoint.x,
            endPoint.x - arrowLength,
            endPoint.x - arrowLength,
            endPoint.x
        };
        int[] arrowY = {
            endPoint.y,
            endPoint.y - arrowWidth,
            endPoint.y + arrowWidth,
            endPoint.y
        };
        g2d.fillPolygon(arrowX, arrowY, 4);
    }

}
