// Stand-in for the engine's per-object connection to one protocol service: requests go through
// the stub (and, in the stand-in, fail for want of a Chromium process); events are delivered to
// the observers registered for their type; callbacks are kept by type.
package com.teamdev.jxbrowser.internal.rpc;

import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.internal.rpc.stream.Interceptor;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceConnectionImpl<S> implements ServiceConnection<S> {

    private static final Logger LOGGER = Logger.getLogger("com.teamdev.jxbrowser");
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "jxbrowser-async-call");
        thread.setDaemon(true);
        return thread;
    });

    private final Object id;
    private final S stub;
    private final Map<Class<?>, List<Observer<Object>>> observers = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();
    private final Map<Class<?>, Interceptor<?>> interceptors = new ConcurrentHashMap<>();
    private volatile boolean closed;

    /**
     * @param id          the engine object the service serves (its protocol id)
     * @param connection  the connection to the Chromium process
     * @param stubFactory makes the service's stub on the connection
     */
    public ServiceConnectionImpl(Object id, Connection connection, Function<Connection, S> stubFactory) {
        this.id = id;
        this.stub = stubFactory.apply(connection);
    }

    public Object id() {
        return id;
    }

    @Override
    public S stub() {
        return stub;
    }

    @Override
    public <Q, R> R invoke(Function<Q, R> method, Q request) {
        checkNotClosed();
        return method.apply(request);
    }

    @Override
    public <Q, R> void invokeAsync(Function<Q, R> method, Q request) {
        checkNotClosed();
        ASYNC.execute(() -> {
            try {
                method.apply(request);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Asynchronous call failed: " + e.getMessage(), e);
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> Subscription on(Class<E> eventClass, Observer<E> observer) {
        List<Observer<Object>> list = observers.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>());
        Observer<Object> entry = (Observer<Object>) observer;
        list.add(entry);
        return () -> list.remove(entry);
    }

    @Override
    public void dispatch(Object event) {
        observers.forEach((type, list) -> {
            if (type.isInstance(event)) {
                for (Observer<Object> observer : list) {
                    try {
                        observer.on(event);
                    } catch (RuntimeException e) {
                        LOGGER.log(Level.WARNING, "Event observer failed: " + e.getMessage(), e);
                    }
                }
            }
        });
    }

    /**
     * Registers what sees the protocol events of the type before the observers; the stand-in
     * receives no protocol events, so it keeps the interceptor only.
     */
    public <E> void setEventInterceptor(Class<E> eventClass, Interceptor<E> interceptor) {
        interceptors.put(eventClass, interceptor);
    }

    /**
     * @return the previous callback of the type, or null
     */
    @Override
    public <C> C set(Class<C> callbackClass, C callback) {
        return callbackClass.cast(callbacks.put(callbackClass, callback));
    }

    @Override
    public <C> Optional<C> get(Class<C> callbackClass) {
        return Optional.ofNullable(callbackClass.cast(callbacks.get(callbackClass)));
    }

    /**
     * @return the removed callback, or null
     */
    @Override
    public <C> C remove(Class<C> callbackClass) {
        return callbackClass.cast(callbacks.remove(callbackClass));
    }

    @Override
    public void close() {
        closed = true;
        observers.clear();
        callbacks.clear();
        interceptors.clear();
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("The service connection is closed");
        }
    }
}
