/*
 * Paints a non-opaque panel as a rounded rectangle, filled with the background color and outlined
 * with the foreground color, inside a one-pixel empty border. paintComponent rebuilds the rounded
 * shape only when the inner area changes, then passes it to paintRoundRect; subclasses may
 * override that method and getStroke.
 */
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class RoundRectPanel extends JPanel {

    private final int radius;
    Rectangle area;
    RoundRectangle2D rectangle;


    public RoundRectPanel(LayoutManager layout) {
        this(layout, 8);
    }

    public RoundRectPanel(LayoutManager layout, int radius) {
        super(layout);
        this.radius = radius;
        // The one-pixel inset is subtracted by calculateInnerArea, which keeps the outline stroke
        // inside the component bounds.
        setBorder(new EmptyBorder(1, 1, 1, 1));
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Rectangle area = SwingUtilities.calculateInnerArea(this, null);
        // The shape is cached while the inner area stays equal; area starts null, so the first
        // paint always builds it.
        if (!Objects.equals(area, this.area)) {
            this.area = area;
            rectangle = new RoundRectangle2D.Double(
                area.x, area.y, area.width, area.height,
                radius, radius);
        }

        paintRoundRect((Graphics2D) g, rectangle);
    }

    protected Stroke getStroke() {
        return DrawingUtilities.THIN_LINE;
    }

    protected void paintRoundRect(Graphics2D g, RoundRectangle2D rect) {
        g.setPaint(getBackground());
        g.fill(rect);
        g.setStroke(getStroke());
        g.setPaint(getForeground());
        g.draw(rect);
    }
}
