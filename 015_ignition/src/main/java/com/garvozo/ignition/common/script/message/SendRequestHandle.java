/*
 * Adapts a CompletableFuture so one object is both the Request a caller waits on and the
 * MessageResultHandler a responder completes through successResult or errorResult. A completion
 * listener runs on a new thread, marks the handle completed and runs whichever Jython callback
 * matches the outcome. Callbacks registered after completion are started at once on their own
 * thread. On the gateway they call into Jython directly; elsewhere they are queued on the AWT
 * event thread.
 */
package com.garvozo.ignition.common.script.message;

import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.script.builtin.ComposedRequest;

import java.awt.EventQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.python.core.Py;
import org.python.core.PyObject;

public class SendRequestHandle implements Request, MessageResultHandler {
    private static final ThreadFactory THREAD_FACTORY = TPC.newThreadFactory("send-request-handler", "Scripts");

    private final CompletableFuture<Object> future;

    private Runnable onSuccess = null;
    private Runnable onError = null;
    private boolean completed = false;

    public SendRequestHandle(CompletableFuture<Object> future) {
        this.future = future;
        // The listener and the synchronized onSuccess and onError share this object's lock, so a
        // callback registered near completion runs once: either the listener sees it here, or the
        // registering method sees completed and starts it itself.
        this.future.whenCompleteAsync((o, throwable) -> {
            Runnable success;
            Runnable error;
            synchronized (this) {
                completed = true;
                success = onSuccess;
                error = onError;
            }
            if (throwable != null) {
                if (error != null) {
                    error.run();
                }
            } else {
                if (success != null) {
                    success.run();
                }
            }
        }, r -> THREAD_FACTORY.newThread(r).start());
    }

    /**
     * orTimeout fails the future with a TimeoutException after timeout milliseconds, for example
     * 5000, so block then returns false and an onError callback receives that TimeoutException.
     */
    public SendRequestHandle(int timeout) {
        // add a timeout to the future so we don't end up with a hung future if no reply occurs
        this(new CompletableFuture<>().orTimeout(timeout, TimeUnit.MILLISECONDS));
    }

    @Override
    public boolean block() {
        try {
            future.join();
        } catch (Exception ignored) {
        }
        // Returns true only for normal completion; failure, timeout and cancellation all give
        // false because the join exception is swallowed above.
        return !future.isCompletedExceptionally();
    }

    @Override
    public void errorResult(Exception e) {
        future.completeExceptionally(e);
    }

    @Override
    public void successResult(Object v) {
        future.complete(v);
    }

    @Override
    public Object get() throws Exception {
        return future.get();
    }

    @Override
    public void cancel() {
        future.cancel(true);
    }

    @Override
    public Exception getError() {
        // could clarify signature to use CompletionException instead of Exception. It should be fine.
        try {
            // Blocks until completion and returns the CompletionException wrapping the failure, or
            // null on success.
            future.join();
        } catch (CompletionException e) {
            return e;
        }
        return null;
    }

    @Override
    public synchronized void onSuccess(PyObject onSuccess) {
        // This join does not block, since the handler only runs once the future has completed
        // normally.
        Runnable handler = () -> onSuccess.__call__(Py.java2py(future.join()));

        if (ApplicationScope.isGateway(ApplicationScope.getGlobalScope())) {
            this.onSuccess = handler;
        } else {
            this.onSuccess = () -> EventQueue.invokeLater(handler);
        }
        if (completed && !future.isCompletedExceptionally()) {
            THREAD_FACTORY.newThread(this.onSuccess).start();
        }
    }

    @Override
    public synchronized void onError(PyObject onError) {
        Runnable handler = () -> {
            try {
                future.join();
            } catch (CompletionException ce) {
                onError.__call__(Py.java2py(ce.getCause()));
            }
        };

        if (ApplicationScope.isGateway(ApplicationScope.getGlobalScope())) {
            this.onError = handler;
        } else {
            this.onError = () -> EventQueue.invokeLater(handler);
        }
        if (completed && future.isCompletedExceptionally()) {
            THREAD_FACTORY.newThread(this.onError).start();
        }
    }

    @Override
    public RequestWatcher compose(RequestWatcher... requestWatchers) {
        ComposedRequest r = new ComposedRequest();
        return r.compose(requestWatchers);
    }

    @Override
    public String toString() {
        return "SendRequestHandle{" +
        "isDone=" + future.isDone() +
        ", onSuccess=" + onSuccess +
        ", onError=" + onError +
        '}';
    }
}
