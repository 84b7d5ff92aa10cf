/*
 * Looks up an extension point type by its type id, returning null when none matches, and lists the
 * known types.
 */
package com.garvozo.ignition.gateway.model;

import java.util.List;

import javax.annotation.Nullable;

public interface ExtensionPointManager {
    @Nullable
    ExtensionPointType getExtensionPoint(String typeId);

    List<? extends ExtensionPointType> getExtensionPoints();
}
