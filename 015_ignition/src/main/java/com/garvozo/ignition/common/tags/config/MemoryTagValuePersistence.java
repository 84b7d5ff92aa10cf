/*
 * Lists the persistence choices for memory tag values.
 */
package com.garvozo.ignition.common.tags.config;

public enum MemoryTagValuePersistence {
    None,
    Database,
    Configuration,
    Inherited
}
