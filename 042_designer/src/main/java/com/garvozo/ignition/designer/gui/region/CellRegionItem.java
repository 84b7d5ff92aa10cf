package com.garvozo.ignition.designer.gui.region;

/** An item which must be implemented by the table model or list model used in the
 * CellRegionSupport, so that it is aware that it is related to a CellRegion.
 */
@SuppressWarnings({"JavaDoc"})
public interface CellRegionItem {

}
