package com.garvozo.ignition.designer.gui.flowpane.render;

import com.garvozo.ignition.designer.gui.flowpane.FlowCell;
import com.garvozo.ignition.designer.gui.flowpane.FlowPanel;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Works out the {@link RenderInfo} of each cell of a list from the logical types that
 * {@code LogicalCellTypeAssigner} gave them: cells inside or at the end of a flow take an input,
 * cells at the start or inside a flow an output. A visible cell marked with
 * {@link FlowPanel.Markers#DIVIDER_MARKER} that is not the first visible cell gets a divider
 * before it. Hidden cells are joined to nothing.
 */
public class RenderInfoAssigner<E> {
    /**
     * Keys are matched by identity, so two equal cells keep their own infos.
     */
    private final Map<FlowCell<E>, RenderInfo> infos = new IdentityHashMap<>();

    public void assignType(List<FlowCell<E>> cells) {
        // Each call replaces all earlier results. Cells missing from this list then read as NONE.
        infos.clear();
        boolean first = true;
        for (FlowCell<E> cell : cells) {
            if (!cell.getData().visible()) {
                infos.put(cell, RenderInfo.NONE);
                // A hidden cell leaves first unchanged, so the first visible cell after hidden
                // ones still gets no divider.
                continue;
            }
            FlowCell.LogicalType type = cell.getLogicalType();
            boolean input = type == FlowCell.LogicalType.FLOW || type == FlowCell.LogicalType.FLOW_END;
            boolean output = type == FlowCell.LogicalType.FLOW_START || type == FlowCell.LogicalType.FLOW;
            // The first visible cell never gets a divider, even when it carries the marker.
            boolean divider = !first && cell.hasMarker(FlowPanel.Markers.DIVIDER_MARKER);
            infos.put(cell, new RenderInfo(input, output, divider));
            first = false;
        }
    }

    /**
     * The render info last assigned to the cell; a cell that was not in the last list is joined
     * to nothing.
     */
    public RenderInfo getRenderInfo(FlowCell<E> cell) {
        RenderInfo info = infos.get(cell);
        return info == null ? RenderInfo.NONE : info;
    }
}
