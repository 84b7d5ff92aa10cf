package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Utility class providing methods for binding observable data and selection states to a {@link BindableTable}.
 * This class operates as a collection of static methods
 * designed to facilitate data and selection management for a {@link JTable}.
 */
public final class BindableTableBinders extends AbstractBinders {

    /**
     * Binds the given data property to the provided bindable table without additional callbacks.
     *
     * @param table      the bindable table to which the data should be bound
     * @param data       the property publisher providing the data to bind to the table
     * @param binderContext the binder context managing the binding lifecycle and resources
     * @param <T>        the type of elements in the data list
     */
    static <T> void bind(BindableTable<T> table, PropertyPublisherReadOnly<List<T>> data, BinderContext binderContext) {
        bind(table, data, null, binderContext);
    }

    /**
     * Binds a bindable table to a property publisher, updating the table model with data changes
     * and optionally invoking a callback when the table model changes.
     *
     * @param <T> the type of data managed in the bindable table
     * @param table the bindable table to which data will be bound
     * @param data the property publisher supplying the data to populate the table
     * @param callback an optional consumer for notifying data changes in the table model
     * @param binderContext the context managing bindings and subscriptions for the table
     */
    static <T> void bind(BindableTable<T> table, PropertyPublisherReadOnly<List<T>> data, Consumer<T> callback, BinderContext binderContext) {
        // Each new list replaces the model's items wholesale through setItems.
        var context = getContext(table, binderContext);
        var model = table.getBindableModel();
        data.subscribe(PropertySubscriber.create(context, model::setItems));
        if (callback != null) {
            installListener(model, context, callback);

        }
    }

    /**
     * Installs a listener to handle changes in a table model and adds it to the provided binder context.
     * The listener is responsible for processing specific table model update events and invoking the provided callback.
     * Additionally, it registers an unregister handler that removes the listener when the binder context's lifecycle ends.
     *
     * @param model    the bindable table model for which the listener will be registered
     * @param context  the binder context managing the listener lifecycle and subscriptions
     * @param callback a consumer action to be performed when a specific table model change is detected
     * @param <T>      the type of data managed by the bindable table model
     */
    private static <T> void installListener(BindableTableModel<T> model, BinderContext context, Consumer<T> callback) {
        // Only single-row cell updates reach the callback. Inserts, deletes and structure changes
        // are ignored.
        var tableListener = ((TableModelListener) (e) -> {
            if (e.getType() != TableModelEvent.UPDATE) return;
            // A last row of Integer.MAX_VALUE marks a whole-table change, such as after setItems,
            // which has no single item to report.
            if (e.getLastRow() == Integer.MAX_VALUE || e.getFirstRow() == TableModelEvent.HEADER_ROW) return;
            // Only the first row of the range is reported; multi-row updates report one item.
            int row = e.getFirstRow();
            var item = model.getItem(row);
            callback.accept(item);
        });

        // Add the listener to the context and register it for cleanup
        model.addTableModelListener(tableListener);
        context.addListener(tableListener);
        context.addHandler(component -> {
            if (component instanceof JTable table) {
                // Remove all table model listeners from the table model
                for (var boundListener : context.getListeners()) {
                    if (boundListener instanceof TableModelListener tableModelListener) {
                        // Listeners are removed from the table's current model, which is the one
                        // they were added to only while the model has not been swapped.
                        table.getModel().removeTableModelListener(tableModelListener);
                    }
                }
            }
            // Returning false lets other handlers in the same context, such as the selection
            // handler, also clean up this table.
            return false; // Let the remaining handlers process this component as well
        });
    }

    /**
     * Binds a bindable table selection state to reactive property updates.
     *
     * @param table         the bindable table instance to be configured
     * @param selection     the property publisher providing updates for the selected element
     * @param callback      a consumer to handle the selected element when the selection changes
     * @param binderContext the binding context to manage lifecycle and resources
     * @param <T>           the type of elements in the table
     */
    static <T> void bindSelection(BindableTable<T> table, PropertyPublisherReadOnly<T> selection, Consumer<T> callback, BinderContext binderContext) {

        // Single selection matches the one-item property; getSelectedRow below reads only the
        // first row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        var context = getContext(table, binderContext);

        selection.subscribe(PropertySubscriber.create(context, value -> {
            if (value == null) {
                table.clearSelection();
            } else {
                var model = table.getBindableModel();
                // If the value is not in the model, indexOf's result is passed straight to
                // setRowSelectionInterval, so the item must be present.
                var index = model.indexOf(value);
                table.setRowSelectionInterval(index, index);
            }
            // The table is repainted after every update, including when the selection was cleared.
            table.repaint();
        }));

        var listener = ((ListSelectionListener) e -> {
            // Intermediate events during a drag are skipped so the callback sees only the final
            // selection.
            if (e.getValueIsAdjusting()) {
                return;
            }
            if (!table.getSelectionModel().isSelectionEmpty()) {
                var row = table.getSelectedRow();
                var model = table.getBindableModel();
                var item = model.getItem(row);
                callback.accept(item);
            } else {
                // An empty selection is reported as null, which matches the null the subscription
                // uses to clear the selection.
                callback.accept(null);
            }
        });

        table.getSelectionModel().addListSelectionListener(listener);

        context.addListener(listener);

        context.addHandler(component -> {
            if (component instanceof JTable boundTable) {
                for (var boundListener : context.getListeners()) {
                    if (boundListener instanceof ListSelectionListener selectionListener) {
                        boundTable.getSelectionModel().removeListSelectionListener(selectionListener);
                    }
                }
                return true;
            }
            return false;
        });
    }
}
