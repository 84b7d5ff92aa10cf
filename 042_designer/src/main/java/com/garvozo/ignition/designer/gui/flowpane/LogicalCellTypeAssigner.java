/*
 * Assigns each visible cell a logical type that describes its place within a run of flow cells,
 * judged only against its visible neighbours. Hidden cells are left out first and keep whatever
 * logical type they already had. Cells of type FLOW_START and NON_FLOW break a run, while
 * UNASSIGNED cells continue the run before them. For example, the types FLOW_START, UNASSIGNED,
 * UNASSIGNED, NON_FLOW, UNASSIGNED give FLOW_START, FLOW, FLOW_END, NON_FLOW, FLOW_SINGLETON.
 */
package com.garvozo.ignition.designer.gui.flowpane;

import java.util.List;

/**
 * Utility that processes a list of cells and assigns each a {@link FlowCell.LogicalType}.
 */
public class LogicalCellTypeAssigner<E> {

    /**
     * Process a list of {@link FlowCell}s and assign a {@link FlowCell.LogicalType} to each based on the position of
     * the items and {@link FlowCell.Type}s of the surrounding cells.
     *
     * @param cellList the list of cells to process.
     */
    public void process(List<FlowCell<E>> cellList) {
        // Neighbours come from this filtered list, so a hidden cell between two visible ones does
        // not split their run.
        var flowCellList = cellList.stream().filter(p -> p.getData().visible()).toList();

        for (int i = 0; i < flowCellList.size(); i++) {
            FlowCell<E> previousCell = i > 0 ? flowCellList.get(i - 1) : null;
            FlowCell<E> currentCell = flowCellList.get(i);
            FlowCell<E> nextCell = i < flowCellList.size() - 1 ? flowCellList.get(i + 1) : null;

            processInternal(previousCell, currentCell, nextCell);
        }
    }

    private void processInternal(FlowCell<E> previous, FlowCell<E> current, FlowCell<E> next) {
        // NON_FLOW is kept whatever the cell's position.
        if (current.getType() == FlowCell.Type.NON_FLOW) {
            current.setLogicalType(FlowCell.LogicalType.NON_FLOW);
            return;
        }

        if (previous == null) {
            processFirstCell(current, next);
            return;
        }

        if (next == null) {
            processLastCell(previous, current);
            return;
        }

        processInteriorCells(previous, current, next);
    }

    private void processFirstCell(FlowCell<E> current, FlowCell<E> next) {
        // A lone visible cell, or one followed by a breaking cell, forms a run of one.
        if (next == null || next.getType().isBreak()) {
            current.setLogicalType(FlowCell.LogicalType.FLOW_SINGLETON);
        } else {
            current.setLogicalType(FlowCell.LogicalType.FLOW_START);
        }
    }

    private void processLastCell(FlowCell<E> previous, FlowCell<E> current) {
        // A FLOW_START at the end, or a last cell that comes right after a NON_FLOW, has no
        // partner and becomes a singleton.
        if (current.getType() == FlowCell.Type.FLOW_START) {
            current.setLogicalType(FlowCell.LogicalType.FLOW_SINGLETON);
        } else if (previous.getType() == FlowCell.Type.NON_FLOW) {
            current.setLogicalType(FlowCell.LogicalType.FLOW_SINGLETON);
        } else {
            current.setLogicalType(FlowCell.LogicalType.FLOW_END);
        }
    }

    private void processInteriorCells(FlowCell<E> previous, FlowCell<E> current, FlowCell<E> next) {
        // A cell after a NON_FLOW begins a new run even when its own type is UNASSIGNED.
        if (previous.getType() == FlowCell.Type.NON_FLOW) {
            if (next.getType().isBreak()) {
                current.setLogicalType(FlowCell.LogicalType.FLOW_SINGLETON);
            } else {
                current.setLogicalType(FlowCell.LogicalType.FLOW_START);
            }
        } else if (next.getType().isBreak()) {
            // The next cell breaks the run, so this cell closes it, or stands alone if it also
            // opened it.
            current.setLogicalType(current.getType() == FlowCell.Type.FLOW_START
                    ? FlowCell.LogicalType.FLOW_SINGLETON : FlowCell.LogicalType.FLOW_END);
        } else if (current.getType() == FlowCell.Type.FLOW_START) {
            current.setLogicalType(FlowCell.LogicalType.FLOW_START);
        } else {
            current.setLogicalType(FlowCell.LogicalType.FLOW);
        }
    }
}
