// Stand-in for com.jidesoft.list.AbstractGroupableListModel (JIDE Grids, commercial, no registry serves it).
package com.jidesoft.list;

import javax.swing.AbstractListModel;

/**
 * Base of a {@link GroupableListModel}: listener handling of AbstractListModel.
 */
public abstract class AbstractGroupableListModel<E> extends AbstractListModel<E> implements GroupableListModel<E> {
}
