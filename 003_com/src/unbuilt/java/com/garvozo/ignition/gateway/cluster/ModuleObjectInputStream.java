/*
 * Deserializes Java objects, first resolving each class the standard way and, when that fails,
 * asking the ModuleManager given at construction. Closing the stream drops the manager, so a later
 * resolution failure throws IllegalStateException instead of searching modules.
 */
package com.garvozo.ignition.gateway.cluster;

import com.garvozo.ignition.gateway.model.ModuleManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class ModuleObjectInputStream extends ObjectInputStream {

    // This class should *NOT* have a serial version UID
    private ModuleManager moduleManager;


    public ModuleObjectInputStream(InputStream input, ModuleManager moduleManager) throws IOException {
        super(input);
        this.moduleManager = moduleManager;
    }

    @Override
    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        Class clazz = null;
        try {
            clazz = super.resolveClass(desc);
        }
        catch (ClassNotFoundException cnfe) {
            // Could be a module specific class somewhere so locate it
            if (moduleManager == null)
                throw new IllegalStateException("Cannot resolve module class - stream is closed, or module manager was not provided.");

            // A null result means no module supplied the class, so the original
            // ClassNotFoundException is rethrown.
            clazz = moduleManager.resolveClass(desc.getName());

            if (clazz == null)
                throw cnfe;
        }
        return clazz;
    }

    @Override
    public void close() throws IOException {
        super.close();
        moduleManager = null;
    }
}
