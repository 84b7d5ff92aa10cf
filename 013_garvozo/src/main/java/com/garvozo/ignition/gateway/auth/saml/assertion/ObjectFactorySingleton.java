/*
 * Holds one assertion ObjectFactory, created when the class initialises and shared by every
 * getInstance caller.
 */
package com.garvozo.ignition.gateway.auth.saml.assertion;

public final class ObjectFactorySingleton {
    private static final ObjectFactory INSTANCE = new ObjectFactory();

    private ObjectFactorySingleton() {
        throw new UnsupportedOperationException("cannot instantiate util class");
    }

    public static ObjectFactory getInstance() {
        return INSTANCE;
    }
}
