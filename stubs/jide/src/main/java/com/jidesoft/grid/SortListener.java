// Stand-in for com.jidesoft.grid.SortListener (JIDE Grids, commercial, no registry serves it).
package com.jidesoft.grid;

import java.util.EventListener;

/**
 * Told before and after the sort of a {@link SortableTableModel} changes.
 */
public interface SortListener extends EventListener {

    void sortChanging(SortEvent event);

    void sortChanged(SortEvent event);
}
