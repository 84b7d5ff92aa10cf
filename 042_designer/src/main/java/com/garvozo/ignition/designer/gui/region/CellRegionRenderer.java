package com.garvozo.ignition.designer.gui.region;

import java.util.List;

/** An interface to an object specifying the renderer with CellRegionSupport. */
@SuppressWarnings({"JavaDoc"})
public interface CellRegionRenderer {

    /**
     * @return a list of regions within the component
     */
    List<CellRegion> getRegions();
}
