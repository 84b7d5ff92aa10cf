// Stand-in for com.jidesoft.grid.TableModelWrapper (JIDE Grids, commercial, no registry serves it): a table model that shows another one's rows in another way.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another (the actual) model, sorted, filtered or the like.
 */
public interface TableModelWrapper extends TableModel {

    TableModel getActualModel();

    /**
     * @return the index in the actual model of the row shown at the index, or -1
     */
    int getActualRowAt(int row);

    /**
     * @return the index at which the row of the actual model is shown, or -1 if it is not
     */
    int getVisualRowAt(int actualRow);
}
