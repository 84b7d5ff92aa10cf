package com.garvozo.ignition.common.script.builtin.http;

import com.garvozo.ignition.common.TypeUtilities;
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
 * A container for a future HTTP response
 */
public class Promise<T> {

    /**
     * Wraps a CompletableFuture and runs Python callbacks through the executor; every chaining
     * method returns a new Promise on the derived future.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("NetUtilities.HttpClient.Promise");

    private final CompletableFuture<T> response;
    private final PromiseExecutor scriptExecutor;

    Promise(CompletableFuture<T> future, PromiseExecutor promiseExecutor) {
        this.response = future;
        scriptExecutor = promiseExecutor;
    }

    /**
     * Will block until the response is received
     *
     * @param args positional args
     * @param keywords keyword args
     * @return a Response if completed before the timeout expires
     */
    public T get(PyObject[] args, String[] keywords) throws InterruptedException, ExecutionException, TimeoutException {
        // "timeout" may be passed by position or keyword; a value that is not an integer raises
        // TypeError rather than being ignored.
        var argMap = PyArgumentMap.interpretPyArgs(args, keywords, new String[] {"timeout"}, new Class[] {Object.class});
        Optional<Long> timeoutOpt = argMap.getIfLong("timeout");
        if (argMap.containsKey("timeout") && timeoutOpt.isEmpty()) {
            throw Py.TypeError("timeout argument must be an integer");
        }

        // Defaults to 60000 ms, i.e. one minute, when no timeout is given.
        Long timeout = timeoutOpt.orElse(60000L);

        // Throws TimeoutException once the wait expires; the underlying request keeps running.
        return response.get(timeout, TimeUnit.MILLISECONDS);
    }

    public CompletableFuture<T> getFuture() {
        return response;
    }

    public Promise<?> then(PyObject callback) {
        // handle() runs on success and on failure, and the callback's return value, converted to
        // Java, becomes the next promise's value.
        return new Promise<>(
            this.response.handle(new PyBiFunction<>(callback, "then")),
            scriptExecutor);
    }

    public Promise<?> handleException(PyObject callback) {
        // Runs only when this future fails; a successful value passes through unchanged.
        var exceptionHandler = response.exceptionally(new PyExceptionHandler<>(callback));

        return new Promise<>(exceptionHandler, scriptExecutor);
    }

    public void whenComplete(PyObject callback) {
        // The callback's return value is dropped and nothing is returned, so this cannot be
        // chained.
        response.whenComplete(new PyBiFunction<>(callback, "whenComplete"));
    }

    public boolean cancel() {
        // CompletableFuture ignores the interrupt flag, so false and true behave alike.
        return response.cancel(false);
    }

    public boolean isDone() {
        return response.isDone();
    }

    @Override
    public String toString() {
        return "<Promise@" + hashCode() + " isDone=" + response.isDone() + ">";
    }

    class PyExceptionHandler<U> implements Function<Throwable, U> {

        private final PyObject callback;

        private PyExceptionHandler(PyObject callback) {
            this.callback = callback;
        }


        @Override
        public U apply(Throwable throwable) {
            var args = new PyObject[] {Py.java2py(throwable)};
            var ret = scriptExecutor.invokeUnchecked(callback, args);

            // A null from the executor fails the derived future with the original error as cause.
            if (ret != null) {
                return (U) TypeUtilities.pyToJava(ret);
            } else {
                throw new IllegalStateException(throwable);
            }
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
            var pyResult = Py.java2py(result);
            var pyError = Py.java2py(error);

            // First try to invoke script with both result and error args
            // Invoke the callback with the given args, but pass the args back in as-is if it didn't accept them
            // This is specifically to avoid messing up tracebacks and log messages
            try {
                // A TypeError is taken to mean the callback does not accept two arguments. One
                // raised inside the callback body also leads to the retry, so the callback then
                // runs a second time.
                ret = scriptExecutor.invokeUnchecked(callback, pyResult, pyError);
            } catch (PyException pye) {
                if (!pye.match(Py.TypeError)) {
                    LOG.errorf("%s - Uncaught exception in handler", type, pye);

                    throw pye;
                }
            }
            if (ret == null) {
                // A successful null result takes the error branch and receives the converted null
                // error.
                if (result != null) {
                    ret = scriptExecutor.invokeUnchecked(callback, pyResult);
                } else {
                    ret = scriptExecutor.invokeUnchecked(callback, pyError);
                }
                // Every successful path must produce a value, since it becomes the next promise's
                // result.
                if (ret == null) {
                    throw new IllegalStateException("Callback did not return anything");
                }
            }

            return (U) TypeUtilities.pyToJava(ret);
        }

        @Override
        public void accept(R result, E error) {
            var pyResult = Py.java2py(result);
            var pyError = Py.java2py(error);

            // First try to invoke script with both result and error args
            // Invoke the callback with the given args, but pass the args back in as-is if it didn't accept them
            // This is specifically to avoid messing up tracebacks and log messages
            try {
                scriptExecutor.invokeUnchecked(callback, pyResult, pyError);
                return;
            } catch (PyException pye) {
                // Same arity fallback as apply, except the callback's return value is not checked.
                if (!pye.match(Py.TypeError)) {
                    LOG.errorf("%s - Uncaught exception in handler", type, pye);

                    throw pye;
                }
            }

            if (result != null) {
                scriptExecutor.invokeUnchecked(callback, pyResult);
            } else {
                scriptExecutor.invokeUnchecked(callback, pyError);
            }
        }
    }
}
