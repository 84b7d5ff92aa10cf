package com.garvozo.ignition.drivers.siemens.requests;

import de.deltalogic.accon.aglink4.AglSymbolicRW;
import de.deltalogic.accon.aglink4.AglSystemType;
import de.deltalogic.accon.aglink4.AglValueType;

/**
 * Resolved descriptor for a symbolic read item: handles, type info, buffer size,
 * and the AglSymbolicRW JNA wrapper instance.
 */
public record SymbolDescriptor(
        long accessHandle,
        long nodeHandle,
        AglSystemType accessSystemType,
        AglValueType accessValueType,
        AglSystemType nodeSystemType,
        int bufferSize,
        AglSymbolicRW rw
) {
}
