/*
 * Binds a JList's contents and its single selection to view-model properties. bind gives the list
 * its own DefaultListModel, which is refilled on every publish. bindSelection selects published
 * values in the list and reports settled user selections to the callback. A context handler
 * detaches the selection listener later.
 */
package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

public final class ListBinders extends AbstractBinders {

    static <T> void bind(
        JList<T> list,
        PropertyPublisherReadOnly<List<T>> listData,
        BinderContext binderContext) {

        var context = getContext(list, binderContext);

        // Installing a fresh model replaces whatever model the list had, so items put in the old
        // model no longer show.
        var listModel = new DefaultListModel<T>();
        list.setModel(listModel);

        /* View Tree PUB/SUB */
        listData.subscribe(PropertySubscriber.create(
            context,
            value -> setListData(listModel, value)
        ));
    }

    private static <T> void setListData(
        DefaultListModel<T> listModel,
        List<T> listData) {

        // Clearing before adding makes each publish a full replacement. For example, publishing
        // [a, b] after [a, c] leaves exactly [a, b].
        listModel.clear();
        listModel.addAll(listData);
    }

    static <T> void bindSelection(
        final JList<T> list,
        final PropertyPublisherReadOnly<T> selection,
        final Consumer<T> callback,
        final BinderContext binderContext) {

        // Single selection keeps getSelectedValue in line with the one value the property carries.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        var context = getContext(list, binderContext);

        /* View Tree PUB/SUB */
        selection.subscribe(PropertySubscriber.create(
            context,
            value -> list.setSelectedValue(value, true)
        ));

        ListSelectionListener listener = e -> {
            // Events fired while the selection is still adjusting are skipped, so a drag across
            // rows gives one callback at the end. getSelectedValue returns null when nothing is
            // selected, and that null is passed on.
            if (!e.getValueIsAdjusting()) {
                T value = list.getSelectedValue();
                callback.accept(value);
            }
        };

        list.addListSelectionListener(listener);
        context.addListener(listener);

        context.addHandler(component -> {
            // Every ListSelectionListener recorded in this context is removed from the list,
            // including ones added by other bindings sharing it.
            if (component instanceof JList<?> boundList) {
                for (var boundListener : context.getListeners()) {
                    if (boundListener instanceof ListSelectionListener listSelectionListener) {
                        boundList.removeListSelectionListener(listSelectionListener);
                    }
                }

                return true;
            }

            return false;
        });
    }
}
