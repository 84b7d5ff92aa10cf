package com.garvozo.ignition.designer.mvvm.binders.swing;

import javax.swing.JComponent;

/**
 * AbstractBinders class provides common methods for binding operations
 * across different GUI components. It serves as a base class for more specific
 * binding implementations.
 */
public abstract class AbstractBinders {

    /**
     * When a context is passed in, the component is recorded on it and the component's own client
     * property is left untouched, so one shared context can own several components.
     */
    protected static BinderContext getContext(JComponent component, BinderContext context) {
        if (context != null) {
            context.addComponent(component);
            return context;
        } else {
            return BinderContext.getIfAbsentCreateThenAddComponent(component);
        }
    }

    /**
     * Disposes the specified JComponent by cleaning up the associated BinderContext, or does nothing if the object was null.
     *
     * @param component the JComponent to be disposed; can be null
     */
    protected static void dispose(JComponent component) {
        // A null component is ignored, so callers can dispose unconditionally.
        if (component != null) {
            BinderContext.disposeAndClean(component);
        }
    }
}
