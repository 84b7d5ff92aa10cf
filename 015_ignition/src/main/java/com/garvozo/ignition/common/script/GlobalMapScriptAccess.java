/*
 * Exposes a single static Jython dictionary under system.util, so every script call served by this
 * loaded class reads and writes the same entries.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.SystemLibrary;

import org.python.core.PyStringMap;

@SystemLibrary(mountPath = "system.util")
public class GlobalMapScriptAccess {

    static {
        // Registers this class's resource bundle under its simple name when the class loads, with
        // a path derived from the class name, such as
        // com/garvozo/ignition/common/script/GlobalMapScriptAccess.
        BundleUtil.get().addBundle(
            GlobalMapScriptAccess.class.getSimpleName(),
            GlobalMapScriptAccess.class.getClassLoader(),
            GlobalMapScriptAccess.class.getName().replace('.', '/')
        );
    }

    private GlobalMapScriptAccess() {}

    @JythonElement(docBundlePrefix = "GlobalMapScriptAccess")
    public static final PyStringMap globals = new PyStringMap();

    @JythonElement(docBundlePrefix = "GlobalMapScriptAccess")
    public static PyStringMap getGlobals() {
        return globals;
    }

}
