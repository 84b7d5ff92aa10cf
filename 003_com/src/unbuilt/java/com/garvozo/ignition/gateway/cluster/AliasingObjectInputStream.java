package com.garvozo.ignition.gateway.cluster;

import com.garvozo.ignition.gateway.model.ModuleManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.util.Map;

/**
 * AliasingObjectInputStream is an ObjectInputStream that can lookup classes that may have been moved around.
 * Incoming class descriptors are compared to local class descriptors by using serialVersionUID. If they do
 * not match, the local class descriptor is used instead.
 * <p>If aliasClassPaths are provided, if the incoming class descriptor's name is found in the aliasClassPaths
 * map, then the value of the map is used as the class path name instead. This class descriptor is always used.</p>
 */
public class AliasingObjectInputStream extends ModuleObjectInputStream {
    /**
     * Keys are class names as read from the stream, values the class names to load locally; null
     * means no aliasing at all.
     */
    private final Map<String, String> aliasClassPaths;

    public AliasingObjectInputStream(InputStream is, ModuleManager moduleManager) throws IOException {
        this(is, moduleManager, null);
    }

    public AliasingObjectInputStream(InputStream is, ModuleManager moduleManager, Map<String, String> aliasClassPaths) throws IOException {
        super(is, moduleManager);
        this.aliasClassPaths = aliasClassPaths;
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        ObjectStreamClass resultDescriptor = super.readClassDescriptor();
        String className = resultDescriptor.getName();
        // An alias entry wins over the name in the stream, and once it resolves, its local
        // descriptor is always used, even with matching serialVersionUIDs.
        boolean useAlias = aliasClassPaths != null && aliasClassPaths.containsKey(className);
        try {
            // the alias class path will be used, if the map contains this descriptor, otherwise
            // the class path described by the given descriptor will be used.
            ObjectStreamClass localDescriptor = ObjectStreamClass.lookup(Class.forName(useAlias ? aliasClassPaths.get(className) : className));
            if (localDescriptor != null) {
                // use the local version only if the alias path was used, i.e. the class has likely moved around,
                // or if the serial version uid of the class in the stream doesn't match what is locally
                // available. Otherwise, use the version in the stream.
                long localSuid = localDescriptor.getSerialVersionUID();
                long streamSuid = resultDescriptor.getSerialVersionUID();
                // Example: stream suid 1, local suid 2 gives the local descriptor; 1 and 1 without
                // an alias keeps the stream descriptor.
                if (useAlias || localSuid != streamSuid) {
                    resultDescriptor = localDescriptor;
                }
            }
        } catch (ClassNotFoundException cnfe) {
            // Swallow the error so that the code can continue with the version in the stream.
        }
        // If neither the alias nor the stream name loads locally, the stream descriptor is
        // returned and class resolution fails or succeeds later as usual.
        return resultDescriptor;
    }
}
