/*
 * Single-method check for whether scripting is enabled, so it can be implemented as a lambda.
 */
package com.garvozo.ignition.common.script;

@FunctionalInterface
public interface IScriptsEnabled {
    boolean isScriptsEnabled();
}
