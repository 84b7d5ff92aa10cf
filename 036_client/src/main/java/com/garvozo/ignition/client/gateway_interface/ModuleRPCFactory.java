package com.garvozo.ignition.client.gateway_interface;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Creates dynamic proxies whose interface calls go to a module's RPC handler on the gateway.
 */
public class ModuleRPCFactory  {

    /**
     * primaryInterface comes first in the proxy's interface list, and its class loader defines the
     * proxy.
     */
    public static <T> T create(String moduleId, Class<T> primaryInterface, Class<?>... otherInterfaces) {
        // A null varargs array yields only the primary interface.
        Class<?>[] types = new Class<?>[(otherInterfaces == null ? 1 : otherInterfaces.length + 1)];
        types[0] = primaryInterface;
        for (int i = 0; (otherInterfaces != null) && (i < otherInterfaces.length); i++) {
            types[i + 1] = otherInterfaces[i];
        }

        // All proxied interfaces must be visible from primaryInterface's class loader, otherwise
        // Proxy throws IllegalArgumentException.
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

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Every argument must be Serializable, otherwise a ClassCastException is thrown at
            // call time.
            Serializable[] sargs = (args == null ? null : new Serializable[args.length]);
            for (int i = 0; (args != null && i < args.length); i++) {
                sargs[i] = (Serializable) args[i];
            }
            // Only the method name and parameter types identify the call. The connection is looked
            // up on every invocation, so it must be set by then.
            return GatewayConnectionManager.getInstance().getGatewayInterface().moduleInvokeSafe(moduleid,
                    method.getName(), method.getParameterTypes(), sargs);
        }

    }

}
