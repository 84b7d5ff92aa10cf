/*
 * Pushes view-model state and message properties into a ResultDisplayBar. The two bindings are
 * separate subscriptions and flow only from property to bar. Neither registers listeners or a
 * handler, so the context has nothing to detach.
 */
package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.designer.gui.ResultDisplayBar;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

public class ResultDisplayBarBinders extends AbstractBinders {

    private ResultDisplayBarBinders() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    static void bindState(
        final ResultDisplayBar displayBar,
        final PropertyPublisherReadOnly<ResultDisplayBar.State> state,
        final BinderContext binderContext) {

        var context = getContext(displayBar, binderContext);

        /* View Tree PUB/SUB */
        state.subscribe(PropertySubscriber.create(
            context,
            displayBar::setState
        ));
    }

    /**
     * Independent of bindState, so a bar can follow a message property without a state property,
     * or the reverse.
     */
    static void bindMessage(
        final ResultDisplayBar displayBar,
        final PropertyPublisherReadOnly<String> message,
        final BinderContext binderContext) {

        var context = getContext(displayBar, binderContext);

        /* View Tree PUB/SUB */
        message.subscribe(PropertySubscriber.create(
            context,
            displayBar::setMessage
        ));
    }
}
