package com.garvozo.ignition.launcher.common.config.base;

/**
 * Marks a class with migration methods (such as to a new JSON format)
 * that can all be invoked through {@link #upgradeAll()}.
 */
public interface UpgradeSupport {

    /**
     * Upgrade JSON from unsupported, to V1
     */
    default void upgradeToV1() { /* NO-OP */ }

    /**
     * Invoke all migration methods
     */
    default void upgradeAll() {
        // New migration steps belong here in ascending order so each runs on the output of the
        // previous one.
        upgradeToV1();
    }

}
