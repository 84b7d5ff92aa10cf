/*
 * Holds one ObjectFactory, created when the class loads and returned on every call; the private
 * constructor blocks instantiation.
 */
package com.garvozo.ignition.gateway.auth.saml.metadata;

public final class ObjectFactorySingleton {

    private static final ObjectFactory INSTANCE;

    static {
        INSTANCE = new ObjectFactory();
    }

    private ObjectFactorySingleton() {

        throw new UnsupportedOperationException("cannot instantiate util class");

    }

    public static ObjectFactory getInstance() {

        return INSTANCE;

    }

}
