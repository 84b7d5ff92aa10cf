package com.garvozo.ignition.designer.mvvm.binders.swing;

import java.util.List;

import javax.swing.table.TableModel;

/**
 * Represents a model for a table component that supports binding operations
 * with a data source. This interface extends the {@link TableModel} and adds
 * methods for managing items and synchronizing data.
 *
 * @param <T> the type of the data being managed by this table model
 */
public interface BindableTableModel<T> extends TableModel {

    /**
     * Clears existing items and adds new ones to the table model.
     *
     * @param items to add
     */
    void setItems(List<T> items);

    /**
     * Gets the index of the given item
     * @param item the item to look up
     * @return index of the item
     */
    int indexOf(T item);

    /**
     * Return item at specified row in table.  This does not require finding row of Item, so can work directly with getting
     * object from row, ie: after finding the current selected table row and return the matching object from the {@link  BindableTableModel}
     * @param row index of the table row where the desired item is
     * @return the item at that row
     */
    T getItem(int row);
}
