/*
 * Tries the default class lookup first and asks the ModuleManager only when that throws
 * ClassNotFoundException. Closing the stream drops the manager reference, so any later fallback
 * lookup throws IllegalStateException.
 */
package com.garvozo.ignition.gateway.cluster;

import com.garvozo.ignition.gateway.model.ModuleManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that is capable of deserializing objects whose classes can't be resolved
 * by the default mechanism. It does this by performing classloading through a ModuleManager.
 */
public class ModuleObjectInputStream extends ObjectInputStream {

    /**
     * Non-null from construction until close sets it to null.
     */
    private ModuleManager moduleManager;

    public ModuleObjectInputStream(InputStream in, ModuleManager moduleManager) throws IOException {
        // The superclass constructor reads the stream header first, so a null manager is rejected
        // only after that read.
        super(in);
        if (moduleManager == null) {
            throw new IllegalStateException("Cannot create ModuleObjectInputStream with a null module manager.");
        }
        this.moduleManager = moduleManager;
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        Class clazz = null;
        try {
            clazz = super.resolveClass(desc);
        } catch (ClassNotFoundException e) {
            if (moduleManager == null) {
                throw new IllegalStateException("Cannot resolve module class after ModuleObjectInputStream is closed.");
            }

            clazz = moduleManager.resolveClass(desc.getName());
            // A null from the manager rethrows the original ClassNotFoundException, keeping the
            // failing class name for the caller.
            if (clazz == null) {
                throw e;
            }
        }
        return clazz;
    }

    public void close() throws IOException {
        super.close();
        moduleManager = null;
    }


}
