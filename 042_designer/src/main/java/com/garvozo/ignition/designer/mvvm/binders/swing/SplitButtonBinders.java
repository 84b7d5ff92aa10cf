/*
 * Connects a JSplitButton to the view model. bind runs an action each time the button fires an
 * action event. bindSelection sets the button's text from a property through a text function. Only
 * the action binding records a listener and adds a handler, which removes every ActionListener the
 * context holds from the button.
 */
package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.designer.gui.JSplitButton;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.awt.event.ActionListener;
import java.util.function.Function;

public class SplitButtonBinders extends AbstractBinders {

    private SplitButtonBinders() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    static void bind(
        JSplitButton button,
        Runnable action,
        BinderContext binderContext) {

        var context = getContext(button, binderContext);

        // bind primary action
        ActionListener actionListener = e -> action.run();
        // The listener calls action.run with no arguments, so the event itself is not passed on.
        button.addActionListener(actionListener);
        context.addListener(actionListener);

        context.addHandler(component -> {
            if (component instanceof JSplitButton boundButton) {
                // Any ActionListener in the context is removed, including ones recorded by other
                // bindings that share the context.
                for (var boundListener : context.getListeners()) {
                    if (boundListener instanceof ActionListener boundActionListener) {
                        boundButton.removeActionListener(boundActionListener);
                    }
                }

                return true;
            }

            return false;
        });
    }

    /**
     * Sets the JSplitButton text based on a property PUB.
     */
    static <T> void bindSelection(JSplitButton button,
                                  PropertyPublisherReadOnly<T> property,
                                  Function<T, String> textFunction,
                                  BinderContext binderContext) {
        var context = getContext(button, binderContext);
        // Every published option is turned into button text by textFunction. For example, a
        // function returning an option's name makes the button show that name.
        property.subscribe(PropertySubscriber.create(
            context,
            option -> button.setText(textFunction.apply(option))
        ));
    }
}
