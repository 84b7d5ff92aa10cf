/*
 * Checks that NodeId.STRING_FACTORY turns a two-level id back into an equal id from its own
 * toString text, and parses a bare name into the id forChain builds.
 */
package com.garvozo.ignition.common.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NodeIdTest {

    @Test
    void stringFactoryParsesItsOwnText() {
        NodeId id = NodeId.STRING_FACTORY.newChildId(NodeId.STRING_FACTORY.newId("Line 1/Tank"));
        assertEquals(id, NodeId.STRING_FACTORY.fromString(id.toString()));
        assertEquals(NodeId.forChain("Pump"), NodeId.STRING_FACTORY.fromString("Pump"));
    }
}
