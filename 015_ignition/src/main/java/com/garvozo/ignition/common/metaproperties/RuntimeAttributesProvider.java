package com.garvozo.ignition.common.metaproperties;

/**
 * Marks an object of the tag runtime that an execution error can name as its source (see
 * {@code TagExecutionError}). No attributes are read through it.
 */
public interface RuntimeAttributesProvider {
}
