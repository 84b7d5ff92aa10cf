package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.csv;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SimulationCsvUtilsTest {

    @Test
    void aTypeAfterACommaAndSpaceIsRead() {
        var program = SimulationCsvUtils.fromCsv("0,Folder/Tag,7, Int16").getLeft();

        assertEquals(OpcUaDataType.Int16, program.getAllInstructions().get(0).getDataType());
    }
}
