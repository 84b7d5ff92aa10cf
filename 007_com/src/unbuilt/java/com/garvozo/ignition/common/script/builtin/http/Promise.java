/*
 * Wraps a CompletableFuture so Python scripts can wait on it with a millisecond timeout or chain
 * callbacks onto it. Each chaining method wraps the derived future in a new Promise that shares
 * the same ScriptManager, which runs every callback through runFunctionUnchecked. PyBiFunction
 * serves then and whenComplete: it tries the callback with (result, error) and retries with one
 * argument on a TypeError. PyExceptionHandler serves failure-only callbacks. Callback return
 * values go through TypeUtilities.pyToJava and become the next future's value.
 */
package com.garvozo.ignition.common.script.builtin.http;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;

/**
 * Wrapper around {@link java.util.concurrent.CompletableFuture CompletableFuture} that runs Python callbacks
 * through the script manager and accepts Python-style keyword arguments.
 */
@SuppressWarnings("unused")
public class Promise<T> {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("NetUtilities.HttpClient.Promise");

    private final CompletableFuture<T> response;
    private final ScriptManager manager;

    Promise(CompletableFuture<T> future, ScriptManager scriptManager) {
        response = future;
        manager = scriptManager;
    }

    /**
     * Blocks until the future completes. The timeout keyword is in milliseconds and defaults to
     * 60000. A timeout that getIfLong cannot read as a long raises a Python TypeError instead of
     * falling back to the default.
     */
    public T get(PyObject[] args, String[] keywords) throws InterruptedException, ExecutionException, TimeoutException {
        PyArgumentMap argMap =
            PyArgumentMap.interpretPyArgs(args, keywords, new String[] {"timeout"}, new Class[] {Object.class});
        Optional<Long> timeoutOpt = argMap.getIfLong("timeout");
        if (argMap.containsKey("timeout") && timeoutOpt.isEmpty()) {
            throw Py.TypeError("timeout argument must be an integer");
        }

        Long timeout = timeoutOpt.orElse(60000L);

        return response.get(timeout, TimeUnit.MILLISECONDS);

    }

    public CompletableFuture<T> getFuture() {
        return response;
    }

    /**
     * handle runs the callback on success and on failure alike, so the callback sees either the
     * result or the error, and its converted return value becomes the new promise's value.
     */
    public Promise<?> then(PyObject callback) {
        return new Promise<>(response.handle(new PyBiFunction<>(callback, "then")), manager);
    }

    public Promise<?> handleException(PyObject callback) {
        CompletableFuture<T> exceptionHandler = response.exceptionally(new PyExceptionHandler<>(callback));
        return new Promise<>(exceptionHandler, manager);
    }

    /**
     * The future derived by whenComplete is dropped, so the callback's return value is ignored and
     * nothing can be chained after it.
     */
    public void whenComplete(PyObject callback) {
        response.whenComplete(new PyBiFunction<>(callback, "whenComplete"));
    }

    public boolean cancel() {
        return response.cancel(false);
    }

    public boolean isDone() {
        return response.isDone();
    }

    public String toString() {
        return "<Promise@" + hashCode() + " isDone=" + response.isDone() + ">";
    }

    /**
     * Unwraps a JythonExecException into its underlying Python exception, or into a Java error
     * wrapper when there is none, so the adapters below can catch it as a PyException and test its
     * type.
     */
    private PyObject runFunctionUnchecked(PyObject func, PyObject... args) {
        try {
            return manager.runFunction(func, args);
        } catch (JythonExecException e) {
            throw e.getPyCause().orElseGet(() -> Py.JavaError(e));
        }
    }

    class PyBiFunction<R, E extends Throwable, U> implements BiFunction<R, E, U>, BiConsumer<R, E> {

        private final PyObject callback;
        private final String type;

        private PyBiFunction(PyObject callback, String type) {
            this.callback = callback;
            this.type = type;
        }

        @Override
        public U apply(R result, E error) {

            PyObject ret = null;
            PyObject pyResult = Py.java2py(result);
            PyObject pyError = Py.java2py(error);

            // A TypeError from the two-argument call is swallowed here and leaves ret null,
            // whether it came from the arity or from inside the callback. Any other Python error
            // is logged and rethrown.
            try {
                ret = runFunctionUnchecked(callback, pyResult, pyError);
            } catch (PyException pye) {
                if (!pye.match(Py.TypeError)) {
                    LOG.errorf("%s - Uncaught exception in handler", type, pye);
                    throw pye;
                }
            }

            if (ret == null) {

                // A null result selects the error argument, so a future that completed
                // successfully with null also takes the else branch.
                if (result != null) { //not an exception
                    ret = runFunctionUnchecked(callback, pyResult);
                } else {
                    ret = runFunctionUnchecked(callback, pyError);
                }
                if (ret == null) {
                    throw new IllegalStateException("Callback did not return anything");
                }
            }

            return (U) TypeUtilities.pyToJava(ret);
        }

        @Override
        public void accept(R result, E error) {

            PyObject pyResult = Py.java2py(result);
            PyObject pyError = Py.java2py(error);

            try {
                runFunctionUnchecked(callback, pyResult, pyError);
                return;
            } catch (PyException pye) {
                if (!pye.match(Py.TypeError)) {
                    LOG.errorf("%s - Uncaught exception in handler", type, pye);
                    throw pye;
                }
            }

            if (result != null) { //not an exception
                runFunctionUnchecked(callback, pyResult);
            } else {
                runFunctionUnchecked(callback, pyError);
            }
        }
    }

    class PyExceptionHandler<U> implements Function<Throwable, U> {

        private final PyObject callback;

        private PyExceptionHandler(PyObject callback) {
            this.callback = callback;
        }

        @Override
        public U apply(Throwable throwable) {
            // A null return is rethrown as an IllegalStateException wrapping the original failure,
            // so the returned promise stays exceptional.
            PyObject ret = runFunctionUnchecked(callback, Py.java2py(throwable));
            if (ret != null) {
                return (U) TypeUtilities.pyToJava(ret);
            } else {
                throw new IllegalStateException(throwable);
            }
        }
    }
}
