package com.garvozo.ignition.alarming;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

/**
 * Interfaces of the gateway answered from a map of method name to answer, for jobs that run
 * without a live gateway. An answer that is a {@link Function} gets the call's arguments; methods
 * not in the map answer null, false or zero.
 */
public final class Fakes {

    /**
     * Only static use; there is nothing to instantiate.
     */
    private Fakes() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            if (answers.containsKey(name)) {
                Object answer = answers.get(name);
                // A function answer receives the raw argument array, which the proxy passes as
                // null for a method without parameters, so such a function must not index it.
                return answer instanceof Function<?, ?> f ? ((Function<Object[], Object>) f).apply(args) : answer;
            }
            switch (name) {
                // Unless the map overrides them, a fake equals only itself and hashes by identity.
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return type.getSimpleName() + " fake";
                default: break;
            }
            Class<?> r = method.getReturnType();
            if (r == boolean.class) {
                return false;
            }
            if (r.isPrimitive() && r != void.class) {
                // A primitive return must be boxed in its exact type: null throws on unboxing, and
                // an Integer for a long method throws a ClassCastException.
                return r == long.class ? 0L : r == double.class ? 0d : r == float.class ? 0f : r == char.class ? (char) 0 : r == byte.class ? (byte) 0 : r == short.class ? (short) 0 : 0;
            }
            return null;
        });
    }
}
