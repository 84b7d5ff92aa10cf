/*
 * Module load failure raised when modules depend on each other in a cycle.
 */
package com.garvozo.ignition.common.modules;

public class DependencyCycleException extends ModuleLoadException {

    public DependencyCycleException(String message) {
        super(message);
    }
}
