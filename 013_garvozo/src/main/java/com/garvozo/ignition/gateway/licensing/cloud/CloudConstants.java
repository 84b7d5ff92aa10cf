/*
 * Holds one shared file-name constant; the private constructor throws, so no instance can be made.
 */
package com.garvozo.ignition.gateway.licensing.cloud;

public final class CloudConstants {
    public static final String CLOUD_PLATFORM_FILE_NAME = ".cloud-platform";

    private CloudConstants() {
        throw new IllegalStateException("Utility class");
    }
}
