package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Binds combo box contents, editability and selection to properties.
 */
public final class ComboBoxBinders extends AbstractBinders {

    /**
     * Private constructor to prevent instantiation of the utility class.
     * This class is designed to be used as a collection of static methods
     * and should not be instantiated.
     *
     * @throws UnsupportedOperationException if an attempt is made to instantiate the class
     */
    private ComboBoxBinders() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Binds a data collection to a JComboBox. The data collection is used to populate
     * the combo box model whenever the data collection changes.
     *
     * @param <T>         the type of elements contained in the data collection and combo box
     * @param comboBox    the JComboBox instance to which the data collection is bound
     * @param dataCollection a PropertyPublisherReadOnly that provides an updated
     *                    collection of data to populate the combo box
     * @param binderContext the BinderContext used to manage bindings and resources
     */
    static <T> void bind(JComboBox<T> comboBox, PropertyPublisherReadOnly<Collection<T>> dataCollection, BinderContext binderContext) {
        var context = getContext(comboBox, binderContext);

        dataCollection.subscribe(new PropertySubscriber<>(context, (ctx, value) -> {
            // The metadata check decides whether this update applies; when it returns false, the
            // model is left as it is.
            if (MessageDisplayComponentBinderUtilities.processMetaData(comboBox, ctx)) {
                // A new model is built each time instead of mutating the old one. The previous
                // selection is not carried over.
                var model = new DefaultComboBoxModel<T>();
                model.addAll(value);
                comboBox.setModel(model);
            }
        }));
    }

    static <T> void bindList(JComboBox<T> comboBox, PropertyPublisherReadOnly<List<T>> dataCollection, BinderContext binderContext) {
        var context = getContext(comboBox, binderContext);

        dataCollection.subscribe(PropertySubscriber.create(context, value -> {
            // Unlike bind, there is no metadata check, so every list is applied.
            var model = new DefaultComboBoxModel<T>();
            model.addAll(value);
            comboBox.setModel(model);
        }));
    }

    static <T> void bindEditable(JComboBox<T> comboBox, PropertyPublisherReadOnly<Boolean> property, BinderContext binderContext) {
        var context = getContext(comboBox, binderContext);
        property.subscribe(PropertySubscriber.create(context, comboBox::setEditable));
    }

    /**
     * Binds a property to the selection of a JComboBox. Whenever the property changes,
     * the selected item in the combo box is updated. Additionally, an item listener
     * is registered to monitor user-driven changes to the combo box and propagate these changes
     * to the provided callback.
     *
     * @param <T>          the type of elements in the combo box and the property
     * @param comboBox     the JComboBox instance to bind the property to
     * @param property     the read-only property publisher whose value determines the selected item in the combo box
     * @param callback     a consumer callback that is invoked whenever the combo box selection changes due to user interaction
     * @param binderContext the binder context for managing the binding lifecycle and associated resources
     */
    static <T> void bindSelection(JComboBox<T> comboBox, PropertyPublisherReadOnly<T> property, Consumer<T> callback, BinderContext binderContext) {
        var context = getContext(comboBox, binderContext);
        property.subscribe(new PropertySubscriber<>(context, (ctx, value) -> {
            if (MessageDisplayComponentBinderUtilities.processMetaData(comboBox, ctx)) {
                // Selecting an item fires the item listener, so a model-driven change is echoed
                // back through the callback.
                comboBox.setSelectedItem(value);
            }
        }));

        // Item listeners fire for both deselect and select, so the callback may run twice for one
        // change with the same current item.
        var listener = ((ItemListener) e -> {
            var item = comboBox.getSelectedItem();
            // A null selection is not reported, so clearing the combo box never reaches the
            // callback.
            if (item != null) {
                @SuppressWarnings("unchecked")
                var value = (T) item;
                callback.accept(value);
            }
        });

        comboBox.addItemListener(listener);
        context.addListener(listener);

        context.addHandler(component -> {
            if (component instanceof JComboBox<?> boundComboBox) {
                for (var listenerElement : context.getListeners()) {
                    if (listenerElement instanceof ItemListener boundListener) {
                        boundComboBox.removeItemListener(boundListener);
                    }
                }
                return true;
            }
            return false;
        });
    }
}
