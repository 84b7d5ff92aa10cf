package com.garvozo.ignition.designer.mvvm.binders.swing;

import javax.swing.JTable;

/**
 * Represents a table component that supports binding with a {@link BindableTableModel}.
 * This class extends {@link JTable} and provides a mechanism to associate a bindable model for
 * dynamic updates and data binding.
 *
 * @param <T> the type of the data being bound in the underlying {@link BindableTableModel}
 */
public class BindableTable<T> extends JTable {

    /**
     * Interface representing the ability to enable or disable editing functionality for a table or similar component.
     */
    public interface Editable {
        /**
         * Enables or disables editing functionality for the implementing component.
         *
         * @param enabled a flag indicating whether editing should be enabled (true) or disabled (false).
         */
        void setEditEnabled(boolean enabled);
    }

    private final BindableTableModel<T> bindableTableModel;

    /**
     * Constructs a new BindableTable with the specified BindableTableModel.
     * Sets the provided model as the active model for the table and assigns it to the
     * internal bindable table model reference.
     *
     * @param model the BindableTableModel to associate with this table
     */
    public BindableTable(BindableTableModel<T> model) {
        // The typed reference is kept apart from getModel(), which only returns a plain
        // TableModel. If setModel is later called with another model, getBindableModel still
        // returns this one.
        bindableTableModel = model;
        setModel(model);
    }

    /**
     * Retrieves the BindableTableModel associated with this BindableTable.
     * This method allows access to the underlying model that governs the data and operations of the table.
     *
     * @return the BindableTableModel instance associated with this table
     */
    public BindableTableModel<T> getBindableModel() {
        return bindableTableModel;
    }
}
