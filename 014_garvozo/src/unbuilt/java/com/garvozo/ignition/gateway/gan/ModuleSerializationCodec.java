package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.gateway.cluster.ModuleObjectInputStream;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.metro.impl.codecs.JavaSerializationCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Java serialization codec that reads objects with a {@link ModuleObjectInputStream}
 * that has access to the {@link ModuleManager}.
 * <p>
 * Unless the "ignition.gan.legacyserialization" system property is "true", a stream that
 * tolerates differing serialVersionUIDs is used.
 */
public class ModuleSerializationCodec extends JavaSerializationCodec {

    ModuleManager moduleManager;
    boolean legacyMois = false;

    public ModuleSerializationCodec(ModuleManager mgr) {
        moduleManager = mgr;
        // Only a case-insensitive "true" selects the legacy stream; unset or any other value does
        // not.
        legacyMois = "true".equalsIgnoreCase(System.getProperty("ignition.gan.legacyserialization", "false"));
    }

    @Override
    protected ObjectInputStream createObjectInputStream(InputStream is) throws IOException {
        if (legacyMois) {
            return new ModuleObjectInputStream(is, moduleManager);
        } else{
            return new SerialIdAgnosticModuleObjectInputStream(is, moduleManager);
        }
    }


    /**
     * Uses the local class descriptor when the serialVersionUID in the stream
     * differs from that of the locally loaded class.
     */
    public static class SerialIdAgnosticModuleObjectInputStream extends ModuleObjectInputStream {

        public SerialIdAgnosticModuleObjectInputStream(InputStream in, ModuleManager moduleManager) throws IOException {
            super(in, moduleManager);
        }

        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
            ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
            Class localClass;
            try {
                // Class.forName with one argument uses this class's own loader, not the module
                // loader, so a class visible only to a module lands in the catch and keeps the
                // stream's descriptor.
                localClass = Class.forName(resultClassDescriptor.getName());
            } catch (ClassNotFoundException e) {
                // class not available locally, keep the stream's descriptor
                return resultClassDescriptor;
            }

            // lookup gives null for a class that is not Serializable; the stream's descriptor is
            // then kept.
            ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
            if (localClassDescriptor != null) {
                long localSuid = localClassDescriptor.getSerialVersionUID();
                long streamSuid = resultClassDescriptor.getSerialVersionUID();
                if (streamSuid != localSuid) {
                    // Swapping in the local descriptor skips the serialVersionUID check, but
                    // fields are then read by the local layout, so this only works while the
                    // serialized fields match.
                    resultClassDescriptor = localClassDescriptor;
                }
            }
            return resultClassDescriptor;
        }
    }
}
