package com.garvozo.ignition.client.util.gui.color;

import java.awt.Color;
import java.util.List;

import javax.swing.event.ChangeListener;

/**
 * A table model used to manage lists of colors.
 * Changes are propagated with change-listeners. The best thing a
 * color palette panel can do when the model changes is to recalculate
 * layout positions, repaint, etc.
 */
public interface ColorPaletteModel
{
    public int getColumnCount();

    public int getRowCount();

    public Color getColor(int row, int col);

    /**
     * Sets the color.
     * This should accept changes for only-that-cell, in the same way that a TableModel would.
     */
    public void setColor(int row, int col, Color color);

    /**
     * Load a large number of colors into this model.
     * This should throw out existing colors and start from scratch.
     */
    public void bulkLoad(List<Color> colors, int colsPerRow);

    public void addChangeListener(ChangeListener listener);

    public void removeChangeListener(ChangeListener listener);
}
