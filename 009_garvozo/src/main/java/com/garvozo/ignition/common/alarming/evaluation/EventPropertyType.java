/*
 * Kinds of event property: static or dynamic config, associated data, or runtime.
 */
package com.garvozo.ignition.common.alarming.evaluation;

public enum EventPropertyType {
    Static_Config, Dynamic_Config, Static_AssociatedData, Dynamic_AssociatedData, Runtime;
}
