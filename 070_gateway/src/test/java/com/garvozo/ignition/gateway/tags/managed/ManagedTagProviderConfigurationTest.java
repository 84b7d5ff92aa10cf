/*
 * Checks that setting a flag on a builder from toBuilder leaves the configuration it came from
 * unchanged.
 */
package com.garvozo.ignition.gateway.tags.managed;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ManagedTagProviderConfigurationTest {

    @Test
    void settingAFlagOnToBuilderLeavesTheOriginalUnchanged() {
        ManagedTagProviderConfiguration original = ManagedTagProviderConfiguration.builder("p").build();

        // The builder is dropped, so only its effect on original is tested.
        original.toBuilder().setAttribute(4, true);

        assertFalse(original.getAttributes().hasFlag(4));
    }
}
