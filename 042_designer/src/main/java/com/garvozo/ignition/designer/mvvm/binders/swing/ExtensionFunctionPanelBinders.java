/*
 * Keeps an ExtensionFunctionPanel's user script in step with a string property. Published strings
 * are written into the panel, and changes to its document are debounced into the callback, which
 * receives the whole current script. The debounced listener is kept on the context both as a
 * disposable and as a listener. The handler later removes every DocumentListener the context holds
 * from the panel's document.
 */
package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.client.util.gui.DebouncedCatchAllListener;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.util.EventListener;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.event.DocumentListener;

public class ExtensionFunctionPanelBinders extends AbstractBinders {

    private ExtensionFunctionPanelBinders() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    static void bind(
        ExtensionFunctionPanel panel,
        PropertyPublisherReadOnly<String> property,
        Consumer<String> callback,
        BinderContext binderContext) {

        var context = getContext(panel, binderContext);

        property.subscribe(PropertySubscriber.create(
            context,
            value -> {
                // Skips the write when the panel already holds the same script, so a value that
                // matches what the panel shows is not set again.
                if (!panel.getUserScript().equals(value)) {
                    panel.setUserScript(value);
                }
            }
        ));

        var debounceListener =
            DebouncedCatchAllListener.install(panel.getDocument(), () -> {
                // The callback gets the panel's full script as it is when this runs, not the
                // content of any single edit.
                callback.accept(panel.getUserScript());
            }, 250);

        context.addDisposable(debounceListener);
        context.addListener(debounceListener);

        context.addHandler(component -> {
            if (component instanceof ExtensionFunctionPanel boundPanel) {
                Set<EventListener> listeners = context.getListeners();

                for (var listener : listeners) {
                    if (listener instanceof DocumentListener documentListener) {
                        boundPanel.getDocument().removeDocumentListener(documentListener);
                    }
                }

                return true;
            }

            return false;
        });
    }

}
