/*
 * Shows a published value of any type in a JLabel as the text from its toString, with updates
 * flowing only from property to label.
 */
package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import javax.swing.JLabel;

public final class LabelBinders extends AbstractBinders {

    static <T> void bind(
        final JLabel label,
        final PropertyPublisherReadOnly<T> text,
        final BinderContext binderContext) {

        var context = getContext(label, binderContext);

        /* View Tree PUB/SUB */
        text.subscribe(PropertySubscriber.create(
            context,
            value -> label.setText(value.toString())
        ));
    }
}
