/*
 * Builds a dynamic proxy for a module's interfaces and forwards each call to the RPC proxy that
 * GatewayConnection.getRpcInterface returns. create collects the interfaces and attaches a handler
 * that keeps the module id. On every call, the handler reads the SERIALIZER of the declaring
 * interface, gets a new RPC proxy for that interface with the connection's timeout, and invokes
 * the same method on it.
 */
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.rpc.ClientRpcSerializer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ModuleRPCFactory  {

    public static <T> T create(String moduleId, Class<T> primaryInterface, Class<?>... otherInterfaces) {
        // The primary interface goes first. A null varargs array gives length one, and two extra
        // interfaces give length three.
        Class<?>[] types = new Class<?>[(otherInterfaces == null ? 1 : otherInterfaces.length + 1)];
        types[0] = primaryInterface;
        for (int i = 0; (otherInterfaces != null) && (i < otherInterfaces.length); i++) {
            types[i + 1] = otherInterfaces[i];
        }

        Object o = Proxy.newProxyInstance(primaryInterface.getClassLoader(), types, new DynamicRPCHandler(moduleId));
        @SuppressWarnings("unchecked")
        T t = (T) o;
        return t;
    }

    protected static class DynamicRPCHandler implements InvocationHandler {

        String moduleid;

        public DynamicRPCHandler(String moduleId) {
            moduleid = moduleId;
        }

        /**
         * The Gateway serves a module's functions as the RPC functions of the module's RPC
         * interface (/data/rpc/&lt;module&gt;/&lt;package&gt;/&lt;function&gt;), encoded by the
         * interface's SERIALIZER; the older protocol's module invoke is answered with 309 only.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Class<?> rpcInterface = method.getDeclaringClass();
            // The declaring interface needs a public static SERIALIZER field holding a
            // ClientRpcSerializer, or getField throws NoSuchFieldException.
            ClientRpcSerializer serializer = (ClientRpcSerializer) rpcInterface.getField("SERIALIZER").get(null);
            try {
                return method.invoke(GatewayConnection.getRpcInterface(serializer, moduleid, rpcInterface), args);
            } catch (InvocationTargetException e) {
                // Rethrowing the cause passes on what the RPC call threw, not the reflection
                // wrapper.
                throw e.getCause();
            }
        }

    }

}
