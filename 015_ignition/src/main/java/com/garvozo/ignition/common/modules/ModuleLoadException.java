package com.garvozo.ignition.common.modules;

/**
 * Thrown when a module can not be loaded, e.g. because of a missing or cyclic dependency or an unreadable module
 * file.
 */
public class ModuleLoadException extends Exception {

    private static final long serialVersionUID = 1L;

    public ModuleLoadException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public ModuleLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
