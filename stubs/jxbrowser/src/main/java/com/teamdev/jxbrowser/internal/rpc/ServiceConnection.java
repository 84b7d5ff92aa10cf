// Stand-in for the engine's per-object connection to one protocol service.
package com.teamdev.jxbrowser.internal.rpc;

import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;

import java.util.Optional;
import java.util.function.Function;

/**
 * The protocol service of one engine object (a browser, a profile, a JavaScript object, ...): its
 * stub for requests, its event observers and its callbacks.
 */
public interface ServiceConnection<S> extends AutoCloseable {

    S stub();

    /**
     * Sends a request through the stub and waits for its reply.
     */
    <Q, R> R invoke(Function<Q, R> method, Q request);

    /**
     * Sends a request through the stub without waiting for its reply.
     */
    <Q, R> void invokeAsync(Function<Q, R> method, Q request);

    <E> Subscription on(Class<E> eventClass, Observer<E> observer);

    /**
     * Delivers the event to the observers registered for its type.
     */
    void dispatch(Object event);

    <C> C set(Class<C> callbackClass, C callback);

    <C> Optional<C> get(Class<C> callbackClass);

    <C> C remove(Class<C> callbackClass);

    @Override
    void close();
}
