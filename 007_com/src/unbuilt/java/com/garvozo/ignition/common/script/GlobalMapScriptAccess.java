/*
 * Exposes one static Python string map to scripts through system.util's getGlobals. The static
 * initializer creates the map and registers this class's localized documentation bundle before any
 * call can reach it.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import org.python.core.PyStringMap;

@PythonBuiltinLib(mountPath = "system.util", scope = "A")
public class GlobalMapScriptAccess {

    /**
     * Returned by reference, so every caller of getGlobals reads and writes the same map.
     */
    public static final PyStringMap globals;


    static {
        globals = new PyStringMap();

        // Adds language-specific sub-bundle
        BundleUtil.get().addBundle(
                GlobalMapScriptAccess.class.getSimpleName(),
                GlobalMapScriptAccess.class.getClassLoader(),
                GlobalMapScriptAccess.class.getName().replace('.', '/')
        );
    }

    /**
     * A private constructor with no other constructor, so the class is used only through its
     * static members.
     */
    private GlobalMapScriptAccess() {}

    @ScriptFunction(docBundlePrefix = "GlobalMapScriptAccess")
    public static PyStringMap getGlobals() {
        return globals;
    }
}
