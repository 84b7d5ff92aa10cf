package com.garvozo.ignition.designer.gui.region;

import java.awt.Component;
import java.awt.event.MouseEvent;

/**
 * A handler interface for {@link com.garvozo.ignition.designer.gui.region.CellRegion}
 */
@SuppressWarnings({"JavaDoc"})
public interface CellRegionHandler {
    /**
     * This is executed when the registered CellRegion is clicked
     * @param source     the component that was clicked
     * @param mouseEvent the mouse event that triggered this region
     * @param cellRegion the region that was clicked
     * @param item         the coordinate item that was clicked
     */
    void onClicked(Component source, MouseEvent mouseEvent, CellRegion cellRegion, CellRegionItem item);
}
