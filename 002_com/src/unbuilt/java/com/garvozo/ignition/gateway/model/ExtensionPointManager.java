/*
 * Looks up extension point types by type id, or lists them all.
 */
package com.garvozo.ignition.gateway.model;

import java.util.List;

public interface ExtensionPointManager {
    ExtensionPointType getExtensionPoint(String typeId);
    List<? extends ExtensionPointType> getExtensionPoints();
}
