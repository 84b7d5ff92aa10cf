/*
 * Binds a numeric JSpinner to a property both ways. Published numbers set the spinner's value, and
 * each change event sends the spinner's value to the callback. The change listener is kept on the
 * context so the handler can remove it.
 */
package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.util.function.Consumer;

import javax.swing.JSpinner;
import javax.swing.event.ChangeListener;

public final class SpinnerBinders extends AbstractBinders {

    private SpinnerBinders() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Used for Spinners of Type Number
     */
    static <T extends Number> void bind(
        final JSpinner spinner,
        final PropertyPublisherReadOnly<T> property,
        final Consumer<T> callback,
        final BinderContext binderContext) {

        var context = getContext(spinner, binderContext);

        /* View Tree PUB/SUB */
        property.subscribe(PropertySubscriber.create(
            context,
            spinner::setValue
        ));

        // The cast is unchecked, so the spinner's model must yield values of type T. A value set
        // from the property also fires this listener when it changes the spinner, so it reaches
        // the callback too.
        ChangeListener changeListener = e -> callback.accept((T) spinner.getValue());
        spinner.addChangeListener(changeListener);
        context.addListener(changeListener);

        context.addHandler(component -> {
            if (component instanceof JSpinner boundSpinner) {
                for (var listener : context.getListeners()) {
                    // Every ChangeListener recorded in this context is removed from the spinner,
                    // not only the one added above.
                    if (listener instanceof ChangeListener boundListener) {
                        boundSpinner.removeChangeListener(boundListener);
                    }
                }

                return true;
            }

            return false;
        });
    }
}
