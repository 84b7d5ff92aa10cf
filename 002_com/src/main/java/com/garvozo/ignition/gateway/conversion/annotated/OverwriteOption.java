package com.garvozo.ignition.gateway.conversion.annotated;

/**
 * Indicates the conflict resolution for an imported item.
 */
public enum OverwriteOption {
    /**
     * Overwrite replaces the existing item. Keep_Existing leaves it untouched on conflict.
     */
    Overwrite, Keep_Existing
}
