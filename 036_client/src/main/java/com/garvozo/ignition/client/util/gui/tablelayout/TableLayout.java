/*
 * Places each component of a container in a rectangle of a grid whose column and row sizes come
 * from two arrays of doubles. Constraints given when a component is added are parsed into a Cell,
 * which is kept in a map per component; a component missing from the map gets a default cell at
 * column 0, row 0 that it fills. The size methods and layoutContainer both turn the spec into
 * pixel tracks with sizes(): first the absolute, PREFERRED and MINIMUM tracks, then fractions of
 * what is left, then FILL. layoutContainer then places components from running offsets of those
 * tracks, and nothing is cached between calls.
 */
package com.garvozo.ignition.client.util.gui.tablelayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A grid layout of columns and rows of given sizes: {@code new TableLayout(new double[][]{columns, rows})}.
 * A size of 1 or more is absolute pixels, between 0 and 1 a fraction of the space left after the
 * absolute and PREFERRED/MINIMUM sizes, PREFERRED (-2) and MINIMUM (-3) the largest preferred or
 * minimum size of the single-cell components in it, and FILL (-1) an equal part of what is left
 * after all others. Components are added with a constraint string "col, row" or
 * "col1, row1, col2, row2" (spanning), optionally followed by the horizontal and vertical
 * alignment ("l", "c", "f", "r" / "t", "c", "f", "b"; full by default), e.g. "1,0,r,c".
 */
public class TableLayout implements LayoutManager2, TableLayoutConstants {

    /**
     * Index 0 holds the column spec and index 1 the row spec, with one double per track.
     */
    private final double[][] size;
    /**
     * Holds one Cell per component in insertion order; adding the same component again replaces
     * its cell.
     */
    private final Map<Component, Cell> cells = new LinkedHashMap<>();

    /**
     * The inclusive track indices a component covers, col1..col2 and row1..row2, plus its
     * alignment there; a single cell has col2 == col1 and row2 == row1.
     */
    private static final class Cell {
        int col1, row1, col2, row2;
        int hAlign = FULL;
        int vAlign = FULL;
    }

    public TableLayout() {
        this(new double[][]{{FILL}, {FILL}});
    }

    public TableLayout(double[][] size) {
        // Copies both track arrays, so later changes to the caller's arrays leave this layout as
        // it is; any further entries of size are ignored.
        this.size = new double[][]{size[0].clone(), size[1].clone()};
    }

    public TableLayout(double[] columns, double[] rows) {
        this(new double[][]{columns, rows});
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        Cell cell = new Cell();
        if (constraints instanceof String) {
            // Splits on runs of commas and whitespace, so "1, 0" and "1 0" parse alike; numbers
            // are read from the front until a non-number or the fourth number.
            String[] parts = ((String) constraints).split("[,\\s]+");
            int i = 0;
            int[] numbers = new int[4];
            int count = 0;
            while (i < parts.length && count < 4 && parts[i].trim().matches("-?\\d+")) {
                numbers[count++] = Integer.parseInt(parts[i].trim());
                i++;
            }
            // A non-blank constraint must start with a number, while a blank or null one keeps the
            // default cell at column 0, row 0.
            if (count == 0 && !((String) constraints).isBlank()) {
                throw new IllegalArgumentException("Bad TableLayout constraint: " + constraints);
            }
            cell.col1 = numbers[0];
            // One number gives the column with row 0, two give column and row, and four give a
            // span; for example, "1,0,3,2" covers columns 1 to 3 and rows 0 to 2.
            cell.row1 = count > 1 ? numbers[1] : 0;
            cell.col2 = count > 3 ? numbers[2] : cell.col1;
            cell.row2 = count > 3 ? numbers[3] : cell.row1;
            // The first word after the numbers is the horizontal alignment and the next is the
            // vertical one, so "1,0,r,c" gives RIGHT and CENTER.
            if (i < parts.length) {
                cell.hAlign = alignment(parts[i++], true);
            }
            if (i < parts.length) {
                cell.vAlign = alignment(parts[i], false);
            }
        } else if (constraints != null) {
            throw new IllegalArgumentException("TableLayout constraints must be a String");
        }
        cells.put(comp, cell);
    }

    /**
     * Unknown words, "f" among them, give FULL; "leading" and "trailing" stay LEADING and TRAILING
     * horizontally, to be resolved by orientation at layout time, but mean TOP and BOTTOM
     * vertically.
     */
    private static int alignment(String s, boolean horizontal) {
        switch (s.trim().toLowerCase()) {
            case "l":
            case "left":
                return LEFT;
            case "t":
            case "top":
                return TOP;
            case "c":
            case "center":
                return CENTER;
            case "r":
            case "right":
                return RIGHT;
            case "b":
            case "bottom":
                return BOTTOM;
            case "ld":
            case "leading":
                return horizontal ? LEADING : TOP;
            case "tr":
            case "trailing":
                return horizontal ? TRAILING : BOTTOM;
            default:
                return FULL;
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        cells.remove(comp);
    }

    /**
     * A component this layout was never told about gets a default cell, which is stored so that
     * later calls see the same one.
     */
    private Cell cellOf(Component c) {
        Cell cell = cells.get(c);
        if (cell == null) {
            cell = new Cell();
            cells.put(c, cell);
        }
        return cell;
    }

    /**
     * @return the sizes in pixels of the columns (horizontal) or rows for the available length
     */
    private int[] sizes(Container parent, boolean horizontal, int available) {
        double[] spec = size[horizontal ? 0 : 1];
        int n = spec.length;
        int[] px = new int[n];
        int used = 0;
        for (int i = 0; i < n; i++) {
            double s = spec[i];
            // Absolute tracks are rounded to whole pixels; fractions, FILL and any other value
            // count as 0 in this first pass.
            if (s >= 1.0) {
                px[i] = (int) Math.round(s);
            } else if (s == PREFERRED || s == MINIMUM) {
                int max = 0;
                for (Component c : parent.getComponents()) {
                    if (!c.isVisible()) {
                        continue;
                    }
                    Cell cell = cellOf(c);
                    int a = horizontal ? cell.col1 : cell.row1;
                    int b = horizontal ? cell.col2 : cell.row2;
                    // Only components lying wholly in this one track count: spanning ones are
                    // ignored here, and invisible ones were skipped above.
                    if (a == i && b == i) {
                        Dimension d = s == PREFERRED ? c.getPreferredSize() : c.getMinimumSize();
                        max = Math.max(max, horizontal ? d.width : d.height);
                    }
                }
                px[i] = max;
            }
            used += px[i];
        }
        // Fractions are taken of what the first pass leaves, never less than 0; for example, 300
        // px with spec {100, 0.5, FILL, FILL} leaves 200, so 0.5 gets 100.
        int remaining = Math.max(0, available - used);
        int fractionTotal = 0;
        for (int i = 0; i < n; i++) {
            if (spec[i] > 0 && spec[i] < 1.0) {
                // Each fraction is taken of the same remaining length, so fractions summing past 1
                // take more than is left, and FILL then gets 0.
                px[i] = (int) Math.round(spec[i] * remaining);
                fractionTotal += px[i];
            }
        }
        remaining = Math.max(0, remaining - fractionTotal);
        int fills = 0;
        for (double s : spec) {
            if (s == FILL) {
                fills++;
            }
        }
        if (fills > 0) {
            // FILL tracks share the rest evenly, and leftover pixels go one each to the first FILL
            // tracks: 101 px over two FILLs gives 51 and 50, and the 100 px of the example above
            // gives 50 and 50.
            int each = remaining / fills;
            int extra = remaining - each * fills;
            for (int i = 0; i < n; i++) {
                if (spec[i] == FILL) {
                    px[i] = each + (extra-- > 0 ? 1 : 0);
                }
            }
        }
        return px;
    }

    /**
     * Sizes the tracks with no available length, so fractions and FILL count as 0, then widens the
     * total wherever a component needs more room than its span gives.
     */
    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            int[] cols = sizes(parent, true, 0);
            int[] rows = sizes(parent, false, 0);
            int w = 0;
            for (int c : cols) {
                w += c;
            }
            int h = 0;
            for (int r : rows) {
                h += r;
            }
            // FILL and fractional parts take the room of the components in them
            for (Component c : parent.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Cell cell = cellOf(c);
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                // Takes the largest need over all components, not their sum; for example, cols
                // {100, FILL} with a component of preferred width 80 in column 1 give 100 + 80 =
                // 180.
                w = Math.max(w, span(cols, cell.col1, cell.col2, d.width, size[0]));
                h = Math.max(h, span(rows, cell.row1, cell.row2, d.height, size[1]));
            }
            Insets in = parent.getInsets();
            return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
        }
    }

    /**
     * @return the total length needed if the flexible parts of the span grow to hold the component
     */
    private static int span(int[] px, int from, int to, int needed, double[] spec) {
        // fixed is the pixel length of the span's tracks. Only a span containing a FILL or
        // fractional track can grow, so a component too big for absolute tracks leaves the total
        // unchanged. Indices outside the spec add nothing.
        int fixed = 0;
        boolean flexible = false;
        int total = 0;
        for (int i = 0; i < px.length; i++) {
            total += px[i];
            if (i >= from && i <= to) {
                fixed += px[i];
                flexible |= spec[i] == FILL || (spec[i] > 0 && spec[i] < 1.0);
            }
        }
        return flexible && needed > fixed ? total + (needed - fixed) : total;
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            // Works within the container's size minus its insets, so fractions and FILL share the
            // real free space.
            int[] cols = sizes(parent, true, parent.getWidth() - in.left - in.right);
            int[] rows = sizes(parent, false, parent.getHeight() - in.top - in.bottom);
            int[] colX = offsets(cols, in.left);
            int[] rowY = offsets(rows, in.top);
            for (Component c : parent.getComponents()) {
                // Unlike the size methods, this places every component, whether visible or not.
                Cell cell = cellOf(c);
                // Indices beyond the grid are clamped to the first or last track, so every cell
                // still gets a place.
                int c1 = clampIndex(cell.col1, cols.length);
                int c2 = clampIndex(cell.col2, cols.length);
                int r1 = clampIndex(cell.row1, rows.length);
                int r2 = clampIndex(cell.row2, rows.length);
                int x = colX[c1];
                int y = rowY[r1];
                // The rectangle runs from the start of the span's first track to the end of its
                // last one.
                int w = colX[c2] + cols[c2] - x;
                int h = rowY[r2] + rows[r2] - y;
                Dimension pref = c.getPreferredSize();
                // Only FULL stretches the component; every other alignment uses its preferred
                // size, capped at the rectangle.
                int cw = cell.hAlign == FULL ? w : Math.min(w, pref.width);
                int ch = cell.vAlign == FULL ? h : Math.min(h, pref.height);
                boolean ltr = parent.getComponentOrientation().isLeftToRight();
                // LEADING and TRAILING become LEFT or RIGHT according to the container's
                // orientation, swapped for right-to-left.
                int ha = cell.hAlign == LEADING ? (ltr ? LEFT : RIGHT) : cell.hAlign == TRAILING ? (ltr ? RIGHT : LEFT) : cell.hAlign;
                if (ha == CENTER) {
                    // For example, a 200 px rectangle and a preferred width of 80 give x + 60 for
                    // CENTER; RIGHT would add 120.
                    x += (w - cw) / 2;
                } else if (ha == RIGHT) {
                    x += w - cw;
                }
                if (cell.vAlign == CENTER) {
                    y += (h - ch) / 2;
                } else if (cell.vAlign == BOTTOM) {
                    y += h - ch;
                }
                // Negative widths or heights become 0.
                c.setBounds(x, y, Math.max(0, cw), Math.max(0, ch));
            }
        }
    }

    private static int clampIndex(int i, int n) {
        return Math.max(0, Math.min(n - 1, i));
    }

    /**
     * Gives the start coordinate of each track as a running sum from the inset; tracks {100, 50}
     * starting at 5 give {5, 105}.
     */
    private static int[] offsets(int[] px, int start) {
        int[] o = new int[px.length];
        int pos = start;
        for (int i = 0; i < px.length; i++) {
            o[i] = pos;
            pos += px[i];
        }
        return o;
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    /**
     * Nothing to do, because no track size is cached; every layout call computes them anew.
     */
    @Override
    public void invalidateLayout(Container target) {
    }
}
