package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SimulatedValueSourceCreatorTest {

    @Test
    void unsignedValuesKeepTheirOwnWidth() {
        SimulatedValueSourceFactory factory = new SimulatedValueSourceFactory();

        assertEquals(UShort.valueOf(7), factory.create("7", OpcUaDataType.UInt16).getSource().getValue().getValue().getValue());
        assertEquals(UInteger.valueOf(7), factory.create("7", OpcUaDataType.UInt32).getSource().getValue().getValue().getValue());
    }
}
