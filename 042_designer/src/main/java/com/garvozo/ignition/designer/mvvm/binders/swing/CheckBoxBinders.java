package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.function.Consumer;

import javax.swing.JCheckBox;

/**
 * Binds a checkbox's selected state to a property in both directions.
 */
public final class CheckBoxBinders extends AbstractBinders {

    /**
     * Private constructor to prevent instantiation of the utility class.
     * This class is designed to be used as a collection of static methods
     * and should not be instantiated.
     *
     * @throws UnsupportedOperationException if an attempt is made to instantiate the class
     */
    private CheckBoxBinders() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Binds a JCheckBox to a selected property and a callback that responds to state changes.
     *
     * @param checkBox          the JCheckBox component to bind
     * @param selectedProperty  a read-only property publisher providing boolean values for the checkbox's selected state
     * @param callback          a Consumer function to handle state changes of the checkbox
     * @param binderContext     the BinderContext used for managing the binding lifecycle
     */
    static void bind(JCheckBox checkBox, PropertyPublisherReadOnly<Boolean> selectedProperty, Consumer<Boolean> callback, BinderContext binderContext) {
        var context = getContext(checkBox, binderContext);

        // setSelected fires the item listener below only when the state actually changes, so
        // echoing the same value does not call the callback again.
        selectedProperty.subscribe(PropertySubscriber.create(context, checkBox::setSelected));

        var listener = (ItemListener) e -> {
            // Each event is exactly one of SELECTED or DESELECTED, so the callback runs once per
            // change.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                callback.accept(true);
            }
            if (e.getStateChange() == ItemEvent.DESELECTED) {
                callback.accept(false);
            }
        };

        checkBox.addItemListener(listener);
        context.addListener(listener);
        context.addHandler(component -> {
            if (component instanceof JCheckBox boundCheckBox) {
                for (var boundListener : context.getListeners()) {
                    if (boundListener instanceof ItemListener itemListener) {
                        boundCheckBox.removeItemListener(itemListener);
                    }
                }
                return true;
            }
            return false;
        });
    }
}
