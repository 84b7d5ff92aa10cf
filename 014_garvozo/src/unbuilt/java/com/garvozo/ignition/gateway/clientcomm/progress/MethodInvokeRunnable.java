/*
 * Adapts a reflective method call into a GatewayProgressRunnable, so an arbitrary method can run
 * as a progress task and its return value becomes the task result.
 */
package com.garvozo.ignition.gateway.clientcomm.progress;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

public class MethodInvokeRunnable implements GatewayProgressRunnable {
    private Object target;
    private Method method;
    private Object[] args;

    public MethodInvokeRunnable(Object target, Method method, Object[] args) {
        this.target = target;
        this.method = method;
        this.args = args;
    }

    @Override
    public Serializable run() throws Exception {
        try {
            // A null target is acceptable only for static methods.
            Object ret = method.invoke(target, args);

            // A returned CompletableFuture is waited on, so its value becomes the task result.
            if (ret instanceof CompletableFuture) {
                ret = ((CompletableFuture) ret).get();
            }

            // A null return passes the cast and becomes a null result.
            return (Serializable) ret;
        } catch (InvocationTargetException invokeEx) {
            // Unwrapping makes the task fail with the method's own exception rather than the
            // reflection wrapper.
            throw (Exception) invokeEx.getCause();
        }
    }
}
