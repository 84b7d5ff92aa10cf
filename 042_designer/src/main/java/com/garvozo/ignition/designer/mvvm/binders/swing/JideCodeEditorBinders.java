/*
 * Ties the text of a JIDE CodeEditor to a string property in both directions. Published text is
 * written into the editor. Changes to its document reach the callback through a
 * DebouncedCatchAllListener installed with 250, and the callback receives the editor's whole text.
 * The handler added to the context removes each DocumentListener the context holds from the
 * editor's document.
 */
package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.client.util.gui.DebouncedCatchAllListener;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;
import com.jidesoft.editor.CodeEditor;

import java.util.EventListener;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.event.DocumentListener;

public final class JideCodeEditorBinders extends AbstractBinders {

    private JideCodeEditorBinders() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    static void bind(
        CodeEditor editor,
        PropertyPublisherReadOnly<String> property,
        Consumer<String> callback,
        BinderContext binderContext) {

        BinderContext context = getContext(editor, binderContext);

        property.subscribe(PropertySubscriber.create(
            context,
            text -> {
                // Objects.equals accepts a null on either side. Skipping equal text avoids
                // rewriting the editor with what it already shows.
                if (!Objects.equals(text, editor.getText())) {
                    editor.setText(text);
                }
            }
        ));

        //bind via keypress as well
        DebouncedCatchAllListener debounceListener =
            DebouncedCatchAllListener.install(editor.getDocument(), () -> {
                callback.accept(editor.getText());
            }, 250);

        // The same listener is registered twice, as a disposable and as a listener. The handler
        // below looks only at the listener set.
        context.addDisposable(debounceListener);
        context.addListener(debounceListener);

        context.addHandler(component -> {
            if (component instanceof CodeEditor codeEditor) {
                Set<EventListener> listeners = context.getListeners();

                for (var listener : listeners) {
                    if (listener instanceof DocumentListener debouncedListener) {
                        codeEditor.getDocument().removeDocumentListener(debouncedListener);
                    }
                }

                return true;
            }

            return false;
        });
    }
}
