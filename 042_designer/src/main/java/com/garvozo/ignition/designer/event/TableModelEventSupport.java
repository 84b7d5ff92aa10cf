/*
 * Notifies TableModelListeners of table changes, either whole-table or for one cell, using the
 * source passed to each fire call rather than the construction-time source.
 */
package com.garvozo.ignition.designer.event;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class TableModelEventSupport extends EventSupport<TableModel, TableModelListener> {


    public TableModelEventSupport(TableModel source) {
        super(source, TableModelListener.class);
    }

    public void fireTableChanged(TableModel source) {
        TableModelEvent event = new TableModelEvent(source);
        notifyListeners(notifier -> notifier.tableChanged(event));
    }

    public void fireTableChanged(TableModel source, int row, int column) {
        // Same row as first and last, so only one cell is reported.
        TableModelEvent event = new TableModelEvent(source, row, row, column);
        notifyListeners(notifier -> notifier.tableChanged(event));
    }

}
