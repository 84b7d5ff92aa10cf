package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

class ListValueSourceTest {

    @Test
    void anEmptyListTicksWithoutFailing() {
        SimulatedValueSource source = new SimulatedValueSourceFactory().create("list()", OpcUaDataType.Int32).getSource();

        assertDoesNotThrow(() -> source.generateValue(2500L, 1000L));
    }
}
