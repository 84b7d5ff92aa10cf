// Stand-in for the engine's asynchronous callback: the decision is given through the action,
// possibly later.
package com.teamdev.jxbrowser.callback;

/**
 * A callback that answers through the action it is given.
 */
@FunctionalInterface
public interface AsyncCallback<P, A> extends Callback {
    void on(P params, A action);
}
