package com.garvozo.ignition.designer.gui.region;

import java.awt.Component;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to easily build a list of cell regions, and enforce some consistency, such as reusing the same table and
 * tolerance components for every added region.
 */
@SuppressWarnings({"JavaDoc"})
public class CellRegionListBuilder {
    private final Component defaultRelativeToComponent;
    private final int defaultTolerance;
    // The same list instance is returned by build(), so regions added after build() still show up
    // in the returned list.
    private final ArrayList<CellRegion> regions = new ArrayList<CellRegion>();

    /** Constructor used to define components that will be used for every added CellRegion.
     *
     * @param defaultRelativeToComponent the default top-most component that all regions should be related to
     * @param defaultTolerance the default padding around a region boundary
     */
    public CellRegionListBuilder(Component defaultRelativeToComponent, int defaultTolerance) {
        this.defaultRelativeToComponent = defaultRelativeToComponent;
        this.defaultTolerance = defaultTolerance;
    }

    /**
     * Creates an added region with a cursor that will show over the region. This call allows an id for the region,
     * as well as defining a Cursor.
     *
     * @param component   the component to track
     * @param id          the Object to associate with this region, used to uniquely identify regions during screen
     *                    update calls
     * @param cursor      the cursor to use over the region
     *
     * @return the builder
     */
    public CellRegionListBuilder add(Component component, Object id, Cursor cursor) {
        // Every add overload funnels into the five-argument add, so the defaults are read once per
        // region at add time, not at build time.
        return add(component, id, defaultTolerance, defaultRelativeToComponent, cursor);
    }

    /**
     * Adds a region with no cursor. This call adds a region with no cursor, so the cell's component cursor will remain
     * unchanged.
     *
     * @param component   the component to track
     * @param id          the Object to associate with this region, used to uniquely identify regions during screen
     *                    update calls
     * @return the builder
     */
    public CellRegionListBuilder add(Component component, Object id) {
        return add(component, id, defaultTolerance, defaultRelativeToComponent, null);
    }

    /**
     * Adds a region with no cursor. This call adds a region with no cursor, so the cell's component cursor will remain
     * unchanged. The defaultRelativeToComponent is overridden with the specified component here.
     *
     * @param component         the component to track
     * @param id                the Object to associate with this region, used to uniquely identify regions during
     *                          screen update calls
     * @param relativeToComponent the new top level component to use for this region
     *
     * @return the builder
     */
    public CellRegionListBuilder add(Component component, Object id, Component relativeToComponent) {
        return add(component, id, defaultTolerance, relativeToComponent, null);
    }

    /**
     * Adds a region with a specialized tolerance. This call allows an id for the region, as well as defining the
     * tolerance of the region.
     *
     * @param component   the component to track
     * @param id          the Object to associate with this region, used to uniquely identify regions during screen
     *                    update calls
     * @param tolerance   the tolerance/padding around the region to include in the region
     *
     * @return the builder
     */
    public CellRegionListBuilder add(Component component, Object id, int tolerance) {
        return add(component, id, tolerance, defaultRelativeToComponent, null);
    }

    /**
     * Adds a region with no cursor. This call adds a region with no cursor, so the cell's component cursor will remain
     * unchanged. The defaultRelativeToComponent and defaultTolerance are overridden with the specified component and
     * tolerance here.
     *
     * @param component         the component to track
     * @param id                the Object to associate with this region, used to uniquely identify regions during
     *                          screen update calls
     * @param tolerance         the new tolerance value for this region
     * @param relativeToComponent the new top level component to use for this region
     *
     * @return the builder
     */
    public CellRegionListBuilder add(Component component, Object id, int tolerance, Component relativeToComponent) {
        return add(component, id, tolerance, relativeToComponent, null);
    }

    /**
     * Adds a region with a cursor that will show over the region. This call allows an id for the region, as well as
     * defining a cursor, and the tolerance of the region.
     *
     * @param component   the component to track
     * @param id          the Object to associate with this region, used to uniquely identify regions during screen
     *                    update calls
     * @param tolerance   the tolerance/padding around the region to include in the region
     * @param relativeToComponent the top level component to use for this region
     * @param cursor      the cursor to use over the region
     *
     * @return the builder
     */
    public CellRegionListBuilder add(Component component, Object id, int tolerance, Component relativeToComponent, Cursor cursor) {
        // Regions keep insertion order, and CellRegionSupport picks the first region whose bounds
        // contain the point, so earlier adds win where regions overlap.
        CellRegion region = new CellRegion(component, id, tolerance, relativeToComponent);
        // A null cursor is stored as is; the region then falls back to the default cursor on
        // hover.
        region.setCursor(cursor);
        regions.add(region);

        return this;
    }

    /**
     * Constructs the builder, returning the list of generated regions.
     *
     * @return the built regions list
     */
    public List<CellRegion> build() {
        // No copy is made and the builder keeps a reference, so later add calls or changes through
        // the returned list affect each other.
        return regions;
    }

    /**
     * Static helper method for instantiating the builder.
     *
     * @param defaultRelativeToComponent the top level component to use for region calculations
     *
     * @return the created builder
     */
    public static CellRegionListBuilder create(Component defaultRelativeToComponent) {
        // Tolerance 0 makes each region exactly the tracked component's converted bounds.
        return new CellRegionListBuilder(defaultRelativeToComponent, 0);
    }

    /**
     * Static helper method for instantiating the builder.
     *
     * @param defaultRelativeToComponent the top level component to use for region calculations
     * @param defaultTolerance         the tolerance to apply to highlighted regions
     *
     * @return the created builder
     */ public static CellRegionListBuilder create(Component defaultRelativeToComponent, int defaultTolerance) {
        return new CellRegionListBuilder(defaultRelativeToComponent, defaultTolerance);
    }

}
