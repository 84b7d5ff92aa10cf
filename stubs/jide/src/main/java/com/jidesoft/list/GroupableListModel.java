// Stand-in for com.jidesoft.list.GroupableListModel (JIDE Grids, commercial, no registry serves it).
package com.jidesoft.list;

import javax.swing.ListModel;

/**
 * A list model whose elements belong to groups.
 */
public interface GroupableListModel<E> extends ListModel<E> {

    /**
     * @return the groups, in the order they are shown
     */
    Object[] getGroups();

    /**
     * @return the group of the element at the index
     */
    Object getGroupAt(int index);
}
