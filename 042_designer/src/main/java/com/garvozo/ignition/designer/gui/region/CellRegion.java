package com.garvozo.ignition.designer.gui.region;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.SwingUtilities;

/**
 * A clickable region within a rendered cell.
 * This class defines a clickable or interaction region, along with information related to its size and what cursor
 * will be shown when mousing over the region.
 **/
@SuppressWarnings({"JavaDoc"})
public class CellRegion {
    private final Component relativeToComponent;
    private final Component component;
    private final int tolerance;
    // Compared by nothing here; it is only handed back to callers through getId.
    private final Object id;
    // Null means the region does not pick its own cursor; CellRegionSupport then shows the default
    // cursor over it.
    private Cursor cursor;

    /**
     * Region specification, specifies the component to highlight, any tolerance in highlight region, and the component
     * to relate coordinate information to.
     *
     * @param component          the component this region should track
     * @param id                 the Object to associate with this region, used to uniquely identify regions
     * @param tolerance          the amount of padding to surround the area with
     * @param relativeToComponent the top level component that this region lies relative to
     */
    protected CellRegion(Component component, Object id, int tolerance, Component relativeToComponent) {
        this.component = component;
        this.tolerance = tolerance;
        this.relativeToComponent = relativeToComponent;
        this.id = id;
    }

    /**
     * Get the Object associated with this region at construction
     */
    public Object getId() {
        return id;
    }

    /**
     * Returns the pre-determined Cursor shape for this region.
     *
     * @return the cursor
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Sets a predetermined cursor shape to display when the mouse is over this region, overriding the current component
     * cursor.
     *
     * @param cursor the new cursor shape to use
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Returns the calculated bounds of the renderer region. This is calculated from the bounds of the component this
     * region is tracking, padded on every side by the tolerance.
     *
     * @return bounds of this region
     */
    public Shape getBounds() {
        Rectangle rect = component.getBounds();

        // The tracked component's own origin is converted from its own space, so a component at
        // (5, 5) maps to (5, 5) when parent and relativeToComponent share an origin.
        Point relativePoint = SwingUtilities.convertPoint(component, 0, 0, relativeToComponent);

        // Padding grows the area on every side: bounds (10, 10, 20, 8) with tolerance 2 give (8,
        // 8, 24, 12). A negative tolerance shrinks it instead.
        int x = relativePoint.x - tolerance;
        int y = relativePoint.y - tolerance;
        int width = rect.width + (tolerance * 2);
        int height = rect.height + (tolerance * 2);

        return new Rectangle(x, y, width, height);
    }

}
