package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.util.List;

import javax.swing.JComponent;

import org.jspecify.annotations.NonNull;

/**
 * Binds enabled and visible state to boolean properties.
 */
public final class ComponentBinders extends AbstractBinders {

    /**
     * Binds the enabled state property of a {@link JComponent} to a publisher, ensuring that the
     * component's enabled state is updated dynamically based on the property's value.
     *
     * @param component the {@link JComponent} whose enabled state is to be bound
     * @param property  the property publisher that provides the enabled state of the component
     * @param binderContext the binding context used to manage the lifecycle of the binding
     */
    static void bindEnabled(JComponent component, PropertyPublisherReadOnly<Boolean> property, BinderContext binderContext) {
        var context = getContext(component, binderContext);
        property.subscribe(PropertySubscriber.create(context, component::setEnabled));
    }

    /**
     * Binds the enabled state of multiple {@link JComponent}s to a given property, enabling
     * or disabling them all at once based on the property's value.
     *
     * @param component     the list of {@link JComponent}s whose enabled state is to be bound
     * @param property      the property publisher providing the enabled state value
     * @param binderContext the binding context used to manage the binding lifecycle
     */
    static void bindEnabled(List<JComponent> component, PropertyPublisherReadOnly<Boolean> property, @NonNull BinderContext binderContext) {
        // The context must be supplied here because no components are registered on it, so
        // disposing a component does not end this subscription unless its context is this one.
        property.subscribe(PropertySubscriber.create(binderContext, value -> {
            for (var comp : component) {
                // A null value would fail when unboxed for setEnabled.
                comp.setEnabled(value);
            }
        }));
    }

    /**
     * Binds a {@link JComponent} visibility property to a publisher, ensuring that the
     * component's visibility is updated dynamically based on the property's value.
     *
     * @param component the {@link JComponent} whose visibility is to be bound
     * @param property  the property publisher that provides the visibility state of the component
     * @param binderContext the binding context used to manage the lifecycle of the binding
     */
    static void bindVisibility(JComponent component, PropertyPublisherReadOnly<Boolean> property, BinderContext binderContext) {
        var context = getContext(component, binderContext);
        property.subscribe(PropertySubscriber.create(context, component::setVisible));
    }
}
