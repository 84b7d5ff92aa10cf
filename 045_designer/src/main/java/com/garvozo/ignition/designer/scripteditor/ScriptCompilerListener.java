/*
 * Listener callback invoked with a script string once it has compiled.
 */
package com.garvozo.ignition.designer.scripteditor;

import java.util.EventListener;

public interface ScriptCompilerListener extends EventListener {
    void scriptCompiled(String script);
}
