/*
 * List cell renderer that fills the Shape given as the cell value, centred in the cell, in a color
 * the subclass chooses from the renderer's current state.
 */
package com.garvozo.ignition.common.gui.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Base class for drawing shapes.
 */
public abstract class AbstractShapeRenderer extends DefaultListCellRenderer {
    Shape shape;

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
        boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // A single space, unlike empty text, keeps the cell one text line tall; the value must be
        // a Shape or the cast fails.
        setText(" ");
        shape = (Shape) value;
        return this;
    }

    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics;
        AffineTransform tx = g.getTransform();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(getShapeColor());
        // Shapes are drawn with their origin at the cell centre, so they should be defined around
        // (0, 0); the saved transform is restored afterwards.
        g.translate(getWidth() / 2, getHeight() / 2);
        if (shape != null) {
            g.fill(shape);
        }
        g.setTransform(tx);
    }

    /**
     * Determine the color to draw the shape from the current state of the renderer component.
     */
    protected abstract Color getShapeColor();
}
