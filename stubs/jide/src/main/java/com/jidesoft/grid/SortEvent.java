// Stand-in for com.jidesoft.grid.SortEvent (JIDE Grids, commercial, no registry serves it).
package com.jidesoft.grid;

import java.util.EventObject;

/**
 * The sort of a {@link SortableTableModel} is about to change, or has changed.
 */
public class SortEvent extends EventObject {

    public SortEvent(Object source) {
        super(source);
    }
}
