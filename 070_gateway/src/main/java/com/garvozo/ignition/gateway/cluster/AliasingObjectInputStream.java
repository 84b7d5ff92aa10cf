package com.garvozo.ignition.gateway.cluster;

import com.garvozo.ignition.gateway.model.ModuleManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.util.Map;
import java.util.Objects;

/**
 * An ObjectInputStream implementation that supports optionally mapping fully qualified class names to classes
 * on the server.
 */
public class AliasingObjectInputStream extends ModuleObjectInputStream {

    /**
     * May be null. In that case no class names are aliased, and descriptors are only swapped when
     * the serialVersionUIDs differ.
     */
    private final Map<String, String> aliasClassPaths;

    public AliasingObjectInputStream(InputStream is, ModuleManager mgr) throws IOException {
        this(is, mgr, null);
    }

    public AliasingObjectInputStream(InputStream is, ModuleManager mgr, Map<String, String> aliasClassPaths) throws IOException {
        super(is, mgr);
        this.aliasClassPaths = aliasClassPaths;
    }

    /**
     * Substitutes the local class's descriptor when the name is aliased or when the stream and
     * local serialVersionUIDs differ. The stream is then read with the local class's layout rather
     * than being rejected by the UID check.
     */
    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        ObjectStreamClass resultDescriptor = super.readClassDescriptor();
        String className = resultDescriptor.getName();
        String aliasName = aliasClassPaths != null ? aliasClassPaths.get(className) : null;

        // Attempt to lookup class from this machine. Use alias name if inbound is aliased
        ObjectStreamClass localDescriptor = lookupClassDescriptor(Objects.requireNonNullElse(aliasName, className));
        if (localDescriptor != null) {
            long localSuid = localDescriptor.getSerialVersionUID();
            long streamSuid = resultDescriptor.getSerialVersionUID();

            // for the aliased classes, we can be less concerned about SUID mismatch, it shouldn't happen anyway
            if (aliasName != null || localSuid != streamSuid) {
                resultDescriptor = localDescriptor;
            }
        }

        return resultDescriptor;
    }

    /**
     * Tries the default Class.forName first, then the module manager. Returns null when neither
     * resolves the name, and the caller then keeps the descriptor read from the stream.
     */
    private ObjectStreamClass lookupClassDescriptor(String className) {
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            clazz = moduleManager.resolveClass(className);
        }

        return clazz != null ? ObjectStreamClass.lookup(clazz) : null;
    }

}
