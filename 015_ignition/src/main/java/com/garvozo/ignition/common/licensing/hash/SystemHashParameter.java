package com.garvozo.ignition.common.licensing.hash;

/**
 * One named property of the host system (operating system, hardware id, ...) that goes into its
 * {@link SystemHash}.
 */
public interface SystemHashParameter {

    /**
     * Unique within a SystemHash. A repeated key replaces the earlier value.
     */
    String getKey();

    String getValue();
}
