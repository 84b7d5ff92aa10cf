/*
 * Connects expression-value Swing components to view-model properties in both directions. Each
 * method gets a context for the component from getContext and subscribes the component's setter to
 * the published property. In the editable bindings, the component's change events go through a
 * Debouncer to the callback. The listener is also recorded on the context. A handler added to the
 * context later detaches every ExpressionValueDocumentListener the context holds from a component
 * of the matching type. The combo box item binding flows one way only, from property to component.
 */
package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueComboBox;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueDocumentListener;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextArea;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextField;
import com.garvozo.ignition.designer.mvvm.Debouncer;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.util.List;
import java.util.function.Consumer;

public final class ExpressionFieldComponentBinders extends AbstractBinders {

    static void bind(
        ExpressionValueTextArea textArea,
        PropertyPublisherReadOnly<ExpressionValue> property,
        Consumer<ExpressionValue> callback,
        BinderContext binderContext) {

        var context = getContext(textArea, binderContext);

        /* View Tree PUB/SUB */
        property.subscribe(PropertySubscriber.create(
            context,
            textArea::setExpressionValue
        ));

        long debounceTime = 500L;
        var debouncer = new Debouncer<>(debounceTime, callback);
        // The listener hands each change to debouncer.update and never calls the callback itself.
        // The Debouncer, built with the 500L debounce time and the callback, decides when the
        // callback runs.
        var documentListener = (ExpressionValueDocumentListener) debouncer::update;
        textArea.addListener(documentListener);
        // Recording the listener on the context is what lets the handler below find it again.
        // Without this line the handler would have nothing to remove from the text area.
        context.addListener(documentListener);

        context.addHandler(component -> {
            if (component instanceof ExpressionValueTextArea textAreaComponent) {
                // The loop reads the context's listeners when the handler runs, not when it was
                // added. It therefore removes every ExpressionValueDocumentListener recorded in
                // this context, including ones added by other bind calls that share it.
                for (var listener : context.getListeners()) {
                    if (listener instanceof ExpressionValueDocumentListener boundListener) {
                        textAreaComponent.removeListener(boundListener);
                    }
                }

                // Returns true only for an ExpressionValueTextArea. Any other component gets false
                // and nothing is removed from it.
                return true;
            }

            return false;
        });
    }

    /**
     * Same wiring as the text area binding, but the subscription, listener and handler all target
     * an ExpressionValueTextField.
     */
    static void bind(
        ExpressionValueTextField textField,
        PropertyPublisherReadOnly<ExpressionValue> property,
        Consumer<ExpressionValue> callback,
        BinderContext binderContext) {

        var context = getContext(textField, binderContext);

        /* View Tree PUB/SUB */
        property.subscribe(PropertySubscriber.create(
            context,
            textField::setExpressionValue
        ));

        long debounceTime = 500L;
        var debouncer = new Debouncer<>(debounceTime, callback);
        var documentListener = (ExpressionValueDocumentListener) debouncer::update;
        textField.addListener(documentListener);
        context.addListener(documentListener);

        // The handler matches only ExpressionValueTextField, so a text area passed to it is left
        // alone and gets false.
        context.addHandler(component -> {
            if (component instanceof ExpressionValueTextField textFieldComponent) {
                for (var listener : context.getListeners()) {
                    if (listener instanceof ExpressionValueDocumentListener boundListener) {
                        textFieldComponent.removeListener(boundListener);
                    }
                }

                return true;
            }

            return false;
        });
    }

    static <T> void bind(
        ExpressionValueComboBox<T> comboBox,
        PropertyPublisherReadOnly<List<T>> property,
        BinderContext binderContext) {

        var context = getContext(comboBox, binderContext);
        /* View Tree PUB/SUB */
        property.subscribe(new PropertySubscriber<>(context, (submitContext, value) -> {
            // INFO and WARN only show their state text and leave the current items as they are.
            // Every other state replaces the items with the published list.
            switch (submitContext.state()) {
            case INFO:
                comboBox.setInfoText(submitContext.stateText());
                break;
            case WARN:
                comboBox.setWarnText(submitContext.stateText());
                break;
            default:
                comboBox.setComboBoxItems(value);
            }
        }));
    }

    /**
     * Exposes/Selects a ExpressionValueComboBox item based on a property PUB.
     * Also Publishes/(or Listens via a Debouncer) for Item changes of the comboBox.
     */
    static <T> void bindSelection(
        ExpressionValueComboBox<T> comboBox,
        PropertyPublisherReadOnly<ExpressionValue> property,
        Consumer<ExpressionValue> callback,
        BinderContext binderContext
    ) {
        var context = getContext(comboBox, binderContext);

        /* View Tree PUB/SUB */
        property.subscribe(PropertySubscriber.create(
            context,
            comboBox::setExpressionValue
        ));

        long debounceTime = 500L;
        var debouncer = new Debouncer<>(debounceTime, callback);
        // As in the text bindings, item changes reach the callback only through debouncer.update,
        // never directly.
        var documentListener = (ExpressionValueDocumentListener) debouncer::update;
        comboBox.addListener(documentListener);
        context.addListener(documentListener);

        context.addHandler(component -> {
            // The wildcard pattern matches a combo box of any item type, so the handler detaches
            // this context's listeners from whichever combo box it is given.
            if (component instanceof ExpressionValueComboBox<?> comboBoxComponent) {
                for (var listener : context.getListeners()) {
                    if (listener instanceof ExpressionValueDocumentListener boundListener) {
                        comboBoxComponent.removeListener(boundListener);
                    }
                }

                return true;
            }

            return false;
        });
    }
}
