/*
 * Binds a String property to a Swing text component in both directions: published values are
 * written into the component, and, when a callback is given, edits are reported back through a
 * debounced listener. The listener is registered with the binder context so an unbind handler can
 * later detach document listeners from the component.
 */
package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.client.util.gui.DebouncedCatchAllListener;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.util.EventListener;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public final class TextComponentBinders extends AbstractBinders {

    private TextComponentBinders() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    static void bind(final JTextComponent component, PropertyPublisherReadOnly<String> property, Consumer<String> callback, BinderContext binderContext) {
        // Passing null as the start callback selects the install variant without a start hook.
        bind(component, property, callback, null, binderContext);
    }

    static void bind(final JTextComponent component, PropertyPublisherReadOnly<String> property, Consumer<String> callback, Consumer<String> onStartCallback, BinderContext binderContext) {
        BinderContext context = getContext(component, binderContext);

        property.subscribe(PropertySubscriber.create(context, value -> {
            // Skipping identical text avoids a setText call, which would fire document events that
            // the debounced listener could report back as an edit.
            if (!component.getText().equals(value)) {
                component.setText(value);
            }
        }));

        // Without a callback the binding only flows from property to component.
        if (callback != null) {
            DebouncedCatchAllListener debounceListener = onStartCallback == null ?
                    DebouncedCatchAllListener.install(component, () -> callback.accept(component.getText()), 250) :
                    DebouncedCatchAllListener.install(component, () -> callback.accept(component.getText()), () -> onStartCallback.accept(component.getText()), 250);

            context.addDisposable(debounceListener);
            // Recording it as a listener is what lets the unbind handler find it through
            // getListeners.
            context.addListener(debounceListener);

            // On unbind, detach the context's document listeners from the text component
            context.addHandler(boundComponent -> {
                if (boundComponent instanceof JTextComponent textComponent) {
                    Set<EventListener> listeners = context.getListeners();
                    for (EventListener listener : listeners) {
                        if (listener instanceof DocumentListener documentListener) {
                            textComponent.getDocument().removeDocumentListener(documentListener);
                        }
                    }
                    return true;
                }
                return false;
            });
        }
    }

}
