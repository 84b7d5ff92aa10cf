/*
 * Checks that a ModuleInfo built with only an id and a name, and no hooks, still writes XML that
 * contains its id element.
 */
package com.garvozo.ignition.common.modules;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModuleInfoTest {

    @Test
    void writesXmlForModuleBuiltWithoutHooks() {
        ModuleInfo info = ModuleInfo.newBuilder().setId("com.example.m").setName("M").build();
        assertTrue(info.toXML().contains("<id>com.example.m</id>"));
    }
}
