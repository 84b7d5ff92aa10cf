/*
 * Holds one ObjectFactory, created at class load, and returns that same instance to every caller.
 */
package com.garvozo.ignition.gateway.auth.saml.protocol;

public final class ObjectFactorySingleton {
    private static final ObjectFactory INSTANCE = new ObjectFactory();

    private ObjectFactorySingleton() {
        throw new UnsupportedOperationException("cannot instantiate util class");
    }

    public static ObjectFactory getInstance() {
        return INSTANCE;
    }
}
