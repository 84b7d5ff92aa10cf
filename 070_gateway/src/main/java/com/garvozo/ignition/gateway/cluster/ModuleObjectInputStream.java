package com.garvozo.ignition.gateway.cluster;

import com.garvozo.ignition.gateway.model.ModuleManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * ObjectInputStream, which allows symbols found in modules to be deserialized.
 */
public class ModuleObjectInputStream extends ObjectInputStream {

    protected ModuleManager moduleManager;

    public ModuleObjectInputStream(InputStream is, ModuleManager moduleManager) throws IOException {
        super(is);
        this.moduleManager = moduleManager;
    }

    /**
     * Module class loaders are consulted only after the default lookup fails, so classes visible
     * to the default loader take precedence. If the modules cannot resolve the class either, the
     * original ClassNotFoundException is rethrown.
     */
    @Override
    protected Class<?> resolveClass(ObjectStreamClass v) throws IOException, ClassNotFoundException {
        Class<?> clazz;
        try {
            // Attempt to resolve a class normally
            clazz = super.resolveClass(v);

        } catch (ClassNotFoundException e) {
            // If failed, try to resolve it against module classloaders

            // If we've been closed, this will be null, and we have to throw an IllegalState exception instead
            // of a NPE to avoid confusing errors in logs
            if (moduleManager == null) {
                throw new IllegalStateException("Cannot resolve module class - stream is closed, or module manager was not provided.");
            }

            clazz = moduleManager.resolveClass(v.getName());
            if (clazz == null) {
                // Resolve against modules failed, re-throw original exception
                throw e;
            }
        }

        return clazz;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Cleared after close so that any later resolution attempt hits the IllegalStateException
        // branch and does not reach the manager.
        this.moduleManager = null;
    }
}
