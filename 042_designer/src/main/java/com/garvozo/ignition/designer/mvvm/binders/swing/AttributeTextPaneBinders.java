package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.client.util.gui.DebouncedCatchAllListener;
import com.garvozo.ignition.designer.gui.attributetextpane.AttributeTextPane;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.time.LocalDateTime;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.event.DocumentListener;

/**
 * Provides methods for binding operations in an {@link AttributeTextPane}.
 */
public class AttributeTextPaneBinders extends AbstractBinders {


    /**
     * Utility class cannot be instantiated.
     */
    private AttributeTextPaneBinders() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Binds the {@link AttributeTextPane} to a publisher and sets up reactive updates and optional callback handling.
     *
     * @param textPane       the {@link AttributeTextPane} component to bind
     * @param property       the publisher property that provides attributed text updates
     * @param callback       the callback to handle changes in the text
     * @param onStart        an optional callback to handle the start of updates
     * @param binderContext  the binder context for managing subscriptions and resources
     */
    static void bind(AttributeTextPane textPane, PropertyPublisherReadOnly<AttributedText> property, Consumer<String> callback, Consumer<AttributedText> onStart, BinderContext binderContext) {
        bind(textPane, property, (s, ignored) -> callback.accept(s), onStart, binderContext);
    }

    /// Binds the [AttributeTextPane] to a property publisher, handling updates and associating a callback function.
    ///
    /// @param textPane      The [AttributeTextPane] instance to be bound.
    /// @param property      A [PropertyPublisherReadOnly] that provides updates to the bound attributed text.
    /// @param callback      A [BiConsumer] that processes the updated text and its associated timestamp.
    /// @param onStart       A [Consumer] that is invoked when the attribute text changes start.
    /// @param binderContext The [BinderContext] used to manage bindings and cleanup.
    static void bind(AttributeTextPane textPane, PropertyPublisherReadOnly<AttributedText> property, BiConsumer<String, LocalDateTime> callback, Consumer<AttributedText> onStart, BinderContext binderContext) {
        // Get or create the binder context for the provided text pane
        var context = getContext(textPane, binderContext);

        // Subscribe to property changes, updating the text pane if necessary
        property.subscribe(PropertySubscriber.create(context, value -> {

            // skip if the publishing property is out-of-date copy from the model side
            if (value.timestamp() != null) {
                // A model value stamped earlier than the pane's last local edit is stale and is
                // dropped, so slow round-trips cannot overwrite newer typing.
                var timestamp = value.timestamp();
                if (timestamp.isBefore(textPane.getLastModifiedTime())) {
                    return;
                }
            }

            // skip if the value is not changed; prevent recursive triggering.
            if (!textPane.getAttributedText().equals(value)) {
                // The caret is saved before replacing the text and restored only if it still fits,
                // because the new text may be shorter than the old position.
                var caretPosition = textPane.getCaretPosition();
                textPane.setAttributedText(value);
                // Restoring a caret beyond the document length would throw, so an out-of-range
                // position leaves the caret where setAttributedText put it.
                if (caretPosition <= textPane.getDocument().getLength() && caretPosition >= 0) {
                    textPane.setCaretPosition(caretPosition);
                }
            }
        }));

        // Optionally handle the callback and manage its lifecycle if a callback is provided
        if (callback != null) {
            // Install a debounced listener to handle updates
            var l = createListener(textPane, callback, onStart);

            // Add the listener to the context for cleanup later, and register it to the binder context
            context.addDisposable(l);
            // The listener is registered both as a disposable, so its debounce stops on dispose,
            // and as a listener, so the handler below can detach it from the document.
            context.addListener(l);

            // Add a handler to clean up document listeners when the component is disposed or removed
            context.addHandler(component -> {
                // Every DocumentListener held by the shared context is removed from this pane,
                // including ones added by other binds on the same context.
                if (component instanceof AttributeTextPane boundTextPane) {
                    // Remove all document listeners from the text pane
                    for (var listener : context.getListeners()) {
                        if (listener instanceof DocumentListener documentListener) {
                            boundTextPane.getDocument().removeDocumentListener(documentListener);
                        }
                    }
                    // Returning true stops the remaining handlers for this component.
                    return true; // Indicate successful removal
                }
                return false; // Indicate that no listeners were removed
            });
        }
    }

    /// Creates a `DebouncedCatchAllListener` instance to handle document modifications with debouncing.
    ///
    /// @param textPane The `AttributeTextPane` instance for which the listener is created.
    /// @param callback The `BiConsumer` to process the updated text and its timestamp.
    /// @param onStart A `Consumer` to perform an action when the attribute text changes start.
    /// @return A `DebouncedCatchAllListener` instance to manage document events with debouncing.
    private static DebouncedCatchAllListener createListener(AttributeTextPane textPane, BiConsumer<String, LocalDateTime> callback, Consumer<AttributedText> onStart) {
        if (onStart == null) {
            // Without onStart the listener is installed on the pane itself; with onStart it goes
            // on the document. Both wait 250 ms of quiet before reporting the text and the pane's
            // last modified time.
            return DebouncedCatchAllListener.install(textPane, () -> callback.accept(textPane.getText(), textPane.getLastModifiedTime()), 250);
        } else {
            return DebouncedCatchAllListener.install(textPane.getDocument(), () -> callback.accept(textPane.getText(), textPane.getLastModifiedTime()), () -> onStart.accept(textPane.getAttributedText()), 250);
        }
    }
}
