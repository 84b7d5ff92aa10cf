// Stand-in for the engine's interceptor of protocol events.
package com.teamdev.jxbrowser.internal.rpc.stream;

/**
 * Sees a protocol event before its observers do, and decides whether they get it.
 */
@FunctionalInterface
public interface Interceptor<E> {

    Action intercept(E event);

    /**
     * What happens to the event after the interceptor.
     */
    enum Action {
        PROCEED,
        CANCEL
    }
}
