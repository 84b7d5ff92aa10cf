package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.rpc.ClientRpcSerializer;
import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.rpc.RpcInterface;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Turns each call on a proxy of an {@link RpcInterface} into an RPC invocation on the Gateway of
 * the current connection; see {@link GatewayConnection#getRpcInterface}.
 */
final class RpcInterfaceHandler implements InvocationHandler {
    private final ClientRpcSerializer serializer;
    private final String moduleId;
    private final String packageId;
    private final Class<?> rpcInterface;
    private final int timeoutMillis;

    private RpcInterfaceHandler(ClientRpcSerializer serializer, String moduleId, Class<?> rpcInterface,
                                int timeoutMillis) {
        // Checked when the proxy is created, so a missing annotation fails in create rather than
        // on the first call.
        RpcInterface annotation = rpcInterface.getAnnotation(RpcInterface.class);
        if (annotation == null) {
            throw new IllegalArgumentException(rpcInterface.getName() + " is not annotated with @RpcInterface");
        }
        this.serializer = serializer;
        this.moduleId = moduleId;
        this.packageId = annotation.packageId();
        this.rpcInterface = rpcInterface;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * @param timeoutMillis the read timeout of each call; 0 or less uses the socket timeout of the
     *                      connection at the time of the call
     */
    static <T> T create(ClientRpcSerializer serializer, String moduleId, Class<T> rpcInterface, int timeoutMillis) {
        Object proxy = Proxy.newProxyInstance(rpcInterface.getClassLoader(), new Class<?>[]{rpcInterface},
            new RpcInterfaceHandler(serializer, moduleId, rpcInterface, timeoutMillis));
        return rpcInterface.cast(proxy);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // equals, hashCode and toString are answered locally, by identity, and never reach the
        // Gateway.
        if (method.getDeclaringClass() == Object.class) {
            return switch (method.getName()) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                default -> "RPC proxy of " + rpcInterface.getName() + " (module " + moduleId + ")";
            };
        }
        // A default method runs its own body on the proxy. Calls it makes to the interface's
        // abstract methods still go over RPC.
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }

        RpcCall call = new RpcCall(moduleId, packageId, method.getName());
        // The proxy passes null args for a method with no parameters.
        Object[] params = args == null ? new Object[0] : args;
        GatewayConnection connection = GatewayConnectionManager.getInstance();
        // The connection is looked up on each call rather than held. For example, timeoutMillis 0
        // with a socket timeout of 60000 gives 60000.
        int timeout = timeoutMillis > 0 ? timeoutMillis : connection.getSocketTimeout();

        // values are read back by class name, through the thread's context class loader: the
        // interface's loader sees its module's classes and the platform's (a pool thread's may not)
        Thread thread = Thread.currentThread();
        ClassLoader callerLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(rpcInterface.getClassLoader());
        try (InputStream in = connection.getGatewayInterface()
            .invokeRaw(call, timeout, out -> serializer.writeParameters(out, call, params))) {
            // try-with-resources closes the stream after the read, also when an error is rethrown
            // below.
            Object ret = serializer.readReturnValue(in, call);
            // The Gateway sends an error that the function threw in place of the return value.
            if (ret instanceof Throwable error) {
                // A checked error that the interface method does not declare reaches the caller
                // wrapped in UndeclaredThrowableException.
                throw error;
            }
            return ret;
        } finally {
            // Restored even on failure, so the thread does not keep the interface's class loader.
            thread.setContextClassLoader(callerLoader);
        }
    }
}
