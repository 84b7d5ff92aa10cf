package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Helpers for containers laid out with a {@link SpringLayout}.
 */
public final class SpringUtilities {

    private SpringUtilities() {
    }

    /**
     * Lays the first {@code rows * cols} components of {@code parent} out as a grid, filled row by
     * row, in which each column is as wide as its widest component and each row as tall as its
     * tallest one. The parent is sized to fit the grid.
     *
     * @param parent   a container whose layout is a SpringLayout
     * @param rows     the number of rows
     * @param cols     the number of columns
     * @param initialX the gap to the left of the first column
     * @param initialY the gap above the first row
     * @param xPad     the gap between columns, and to the right of the last one
     * @param yPad     the gap between rows, and below the last one
     * @throws IllegalArgumentException if the parent's layout is not a SpringLayout
     */
    public static void makeCompactGrid(Container parent, int rows, int cols,
                                       int initialX, int initialY, int xPad, int yPad) {
        // Only a SpringLayout's constraints can be set below, so other layouts are rejected up
        // front.
        if (!(parent.getLayout() instanceof SpringLayout layout)) {
            throw new IllegalArgumentException("makeCompactGrid needs a container with a SpringLayout");
        }

        // Columns: each one starts where the previous ended plus the padding, and is as wide as
        // its widest cell.
        Spring x = Spring.constant(initialX);
        // Components past rows * cols are left alone. Fewer components than that makes
        // getComponent throw ArrayIndexOutOfBoundsException.
        for (int c = 0; c < cols; c++) {
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows; r++) {
                width = Spring.max(width, layout.getConstraints(cell(parent, r, c, cols)).getWidth());
            }
            for (int r = 0; r < rows; r++) {
                SpringLayout.Constraints constraints = layout.getConstraints(cell(parent, r, c, cols));
                constraints.setX(x);
                constraints.setWidth(width);
            }
            // After the last column, x includes a trailing xPad, which becomes the parent's east
            // edge. Example: initialX 5, widths 40 and 60, and xPad 3 put the columns at 5 and 48,
            // with the east edge at 111.
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }

        // Rows, the same way.
        Spring y = Spring.constant(initialY);
        for (int r = 0; r < rows; r++) {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols; c++) {
                height = Spring.max(height, layout.getConstraints(cell(parent, r, c, cols)).getHeight());
            }
            for (int c = 0; c < cols; c++) {
                SpringLayout.Constraints constraints = layout.getConstraints(cell(parent, r, c, cols));
                constraints.setY(y);
                constraints.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }

        SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
        // Tying the parent's south and east edges to the springs makes its preferred size follow
        // the grid.
        parentConstraints.setConstraint(SpringLayout.SOUTH, y);
        parentConstraints.setConstraint(SpringLayout.EAST, x);
    }

    private static Component cell(Container parent, int row, int col, int cols) {
        // Row-major order: with 3 columns, row 1 column 2 is component 5.
        return parent.getComponent(row * cols + col);
    }
}
