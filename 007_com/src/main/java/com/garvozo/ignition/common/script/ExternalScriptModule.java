/*
 * Constant names for the pylib script folder, its compressed archive file and a modules-changed
 * message string.
 */
package com.garvozo.ignition.common.script;

public class ExternalScriptModule {
    public static final String PYLIB = "pylib";
    /**
     * Evaluates to pylib_compressed.zip.
     */
    public static final String ZIP_FILENAME = PYLIB + "_compressed.zip";
    public static final String CHANGE_MESSAGE = "ScriptModulesChanged";
}
