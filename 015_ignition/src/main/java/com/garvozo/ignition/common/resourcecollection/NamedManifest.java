/*
 * Immutable record pairing a resource collection manifest with its name.
 */
package com.garvozo.ignition.common.resourcecollection;

public record NamedManifest(String name, ResourceCollectionManifest manifest) {}
