// Stand-in for com.jidesoft.list.AbstractGroupableListModel (JIDE Grids, commercial, no registry serves it).
package com.jidesoft.list;

import javax.swing.AbstractListModel;

/**
 * Base of a {@link GroupableListModel}: listener handling of AbstractListModel, and the event of a change of groups.
 */
public abstract class AbstractGroupableListModel<E> extends AbstractListModel<E> implements GroupableListModel<E> {

    /**
     * Tells the listeners that the groups or the elements changed, so the whole list is shown anew.
     */
    protected void fireGroupChanged(Object source) {
        fireContentsChanged(source, 0, Math.max(getSize() - 1, 0));
    }
}
