// Stand-in for the engine's synchronous callback: the decision is returned.
package com.teamdev.jxbrowser.callback;

/**
 * A callback that answers at once with a response.
 */
@FunctionalInterface
public interface SyncCallback<P, R> extends Callback {
    R on(P params);
}
