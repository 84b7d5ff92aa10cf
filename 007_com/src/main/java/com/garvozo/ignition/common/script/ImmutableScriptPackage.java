package com.garvozo.ignition.common.script;

import org.python.core.PyObject;

/**
 * A {@link ScriptPackage} whose existing entries can not be replaced; only new keys may be added.
 */
public class ImmutableScriptPackage extends ScriptPackage {

    public ImmutableScriptPackage(String name) {
        super(name);
    }

    @Override
    public void __setitem__(String key, PyObject value) {
        // Only set keys that are not present yet
        if (!__dict__.has_key(key)) {
            // Writes to an existing key are silently ignored, so the first value set stays.
            super.__setitem__(key, value);
        }
    }
}
