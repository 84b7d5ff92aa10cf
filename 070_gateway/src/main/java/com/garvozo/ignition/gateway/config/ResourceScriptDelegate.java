package com.garvozo.ignition.gateway.config;

import java.util.EnumSet;
import java.util.Set;

public interface ResourceScriptDelegate {

    /**
     * The capabilities that should be enabled for a resource script API
     */
    default Set<ScriptCapability> getCapabilities() {
        // Enables create, read, update and delete by default.
        return ScriptCapability.ALL;
    }

    enum ScriptCapability {
        Create,
        Read,
        Update,
        Delete;

        public static final Set<ScriptCapability> ALL = EnumSet.allOf(ScriptCapability.class);
    }
}
