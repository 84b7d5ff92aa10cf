package com.garvozo.ignition.common.modules;

/**
 * Exception thrown when a dependency is found to have a lower version than the one required by the requiring module.
 */
public class DependencyVersionMismatchException extends ModuleLoadException {
    /**
     * Carries a message naming the requiring module, the dependency id, the required version and
     * the version found.
     */
    public DependencyVersionMismatchException(String message) {
        super(message);
    }
}
