// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

import java.util.Map;
import java.util.TreeMap;

/** Settings of one library device: the PLCs it reaches, by PLC number. */
public abstract class AglDeviceParas {

    private final Map<Integer, Object> plcAddresses = new TreeMap<>();

    void putPlcAddress(int plcNr, Object address) {
        plcAddresses.put(plcNr, address);
    }

    Object plcAddress(int plcNr) {
        return plcAddresses.get(plcNr);
    }
}
