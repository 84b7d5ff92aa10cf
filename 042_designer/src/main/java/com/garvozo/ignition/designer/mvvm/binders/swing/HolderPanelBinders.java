package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.util.function.Function;

import javax.swing.JComponent;

public final class HolderPanelBinders extends AbstractBinders {

    private HolderPanelBinders() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Swaps the content of the {@link HolderPanel} dependent on a specific property PUB.
     * The mapping function maps the property value to the desired content of {@link JComponent} type T.
     */
    static <T extends JComponent, U> void bindSelection(
        HolderPanel<T> holder,
        PropertyPublisherReadOnly<U> selection,
        Function<U, T> mappingFunction,
        BinderContext binderContext
    ) {
        var context = getContext(holder, binderContext);

        /*View Tree PUB/SUB*/
        selection.subscribe(PropertySubscriber.create(
            context,
            it -> holder.setComponent(mappingFunction.apply(it))
        ));
    }

    /**
     * Swaps the content of the {@link HolderPanel} dependent on the property PUB. Is similar to the above bind; however,
     * instead of selecting from a set of pre-assigned components it uses the property (assumed to be of type
     * {@link JComponent}) directly to set the Holder's component.
     */
    static <T extends JComponent> void bindSelection(
        HolderPanel<T> holder,
        PropertyPublisherReadOnly<T> selection,
        BinderContext binderContext
    ) {
        var context = getContext(holder, binderContext);
        // On teardown the holder is emptied, both its tracked component and all its Swing
        // children.
        context.addHandler(component -> {
            if (component instanceof HolderPanel<?> boundHolder) {
                boundHolder.setComponent(null);
                boundHolder.removeAll();

                return true;
            }

            return false;
        });

        selection.subscribe(PropertySubscriber.create(
            context,
            holder::setComponent
        ));
    }
}
