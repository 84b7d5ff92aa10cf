package com.garvozo.ignition.designer.gui.flowpane;

import com.garvozo.ignition.designer.gui.flowpane.render.FlowCellRenderComponent;
import com.garvozo.ignition.designer.gui.flowpane.render.RenderInfo;
import com.garvozo.ignition.designer.gui.flowpane.render.RenderInfoAssigner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Manages the list of cells to be rendered and handles caching.
 */
public class FlowCellRenderComponentManager<E> {
    private final List<FlowCellRenderComponent<E>> renderList = new ArrayList<>();
    /**
     * Identity map from cell to component; it lets createComponentForCell reuse one component per
     * cell until clear() empties it.
     */
    private final HashMap<FlowCell<E>, FlowCellRenderComponent<E>> renderComponentMap = new HashMap<>();
    private final LogicalCellTypeAssigner<E> logicalCellTypeAssigner = new LogicalCellTypeAssigner<>();
    private final RenderInfoAssigner<E> renderCellTypeAssigner = new RenderInfoAssigner<>();
    private List<FlowCell<E>> cellList = List.of();

    /**
     * Process the list.
     *
     * @param list the list of {@link FlowCell}s to process.
     */
    public void process(List<FlowCell<E>> list) {
        // Clears first, so every component is rebuilt for the new list rather than reused from the
        // previous one.
        clear();
        cellList = list;

        // Logical types must be assigned before render info, as render info is derived from the
        // cells' state after this pass.
        logicalCellTypeAssigner.process(list);
        renderCellTypeAssigner.assignType(cellList);

        for (var cell : cellList) {
            FlowCellRenderComponent<E> component = createComponentForCell(cell);
            // Components are created for hidden cells too, so getComponentForCell works for every
            // cell in the list.
            setRenderInfoForComponent(component);
        }
    }

    /**
     * Clear existing render components and their cache.  List of FlowCells to render is not changed.
     */
    void clear() {
        renderList.clear();
        renderComponentMap.clear();
    }

    /**
     * Update the render info on the current list of {@link FlowCellRenderComponent}.  Call this after a list of
     * FlowCells has been update (via addMarker or removeMarker for instance) and the it is known that the render info
     * is not valid.
     */
    void updateRenderInfo() {
        // Reuses existing components without recomputing logical types; the cell list must already
        // have been processed, or the components would be null.
        renderCellTypeAssigner.assignType(cellList);

        for (var cell : cellList) {
            FlowCellRenderComponent<E> component = getComponentForCell(cell);
            setRenderInfoForComponent(component);
        }
    }

    private void setRenderInfoForComponent(FlowCellRenderComponent<E> component) {
        component.setRenderInfo(getRenderInfo(component));
    }

    private RenderInfo getRenderInfo(FlowCellRenderComponent<E> component) {
        return renderCellTypeAssigner.getRenderInfo(component.getFlowCell());
    }

    /**
     * Create a render component for the given cell
     *
     * @param cell the cell to create a component for.
     *
     * @return the {@link FlowCellRenderComponent}
     */
    public FlowCellRenderComponent<E> createComponentForCell(FlowCell<E> cell) {
        var component = renderComponentMap.computeIfAbsent(cell, FlowCellRenderComponent::new);
        component.setFlowCell(cell);
        // Render info is applied again here because process reaches this after assignType, and
        // external callers may call it directly.
        setRenderInfoForComponent(component);

        // Avoids duplicates when the same cell is requested more than once, as FlowPanel.setCells
        // does after process.
        if (!renderList.contains(component)) {
            renderList.add(component);
        }

        return component;
    }

    /**
     * Get the render component for the given cell.
     *
     * @param cell the cell to get the render component for.
     *
     * @return the {@link FlowCellRenderComponent}.
     */
    public FlowCellRenderComponent<E> getComponentForCell(FlowCell<E> cell) {
        return renderComponentMap.get(cell);
    }

    /**
     * Get the {@link FlowCell} at the provided index.
     *
     * @param index the index to for the requested cell.
     *
     * @return the {@link FlowCell} at the given index.
     */
    public FlowCell<E> getCellAt(int index) {
        // Indexes the full cell list, hidden cells included, unlike panel component indexes, which
        // count only visible cells.
        if (index < 0 || index >= cellList.size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + cellList.size());
        }

        return cellList.get(index);
    }
}
