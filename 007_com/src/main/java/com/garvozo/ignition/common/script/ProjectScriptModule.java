/*
 * Script module built from project source text. The constructor stores the code using the Python
 * 2.5 scope style, and initialize must be called afterwards to fill the module dictionary through
 * initDict.
 */
package com.garvozo.ignition.common.script;

import org.python.core.Py;

public class ProjectScriptModule extends ScriptModule {

    ProjectScriptModule(ScriptManager manager, String name, String path, String code) {
        super(manager, name, path, ScriptScopeStyle.Python25);

        // Source code of this module
        __code__ = Py.newStringOrUnicode(code);
    }

    void initialize() {
        initDict();
    }
}
