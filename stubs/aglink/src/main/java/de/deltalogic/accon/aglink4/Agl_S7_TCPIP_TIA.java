// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** Device settings for connections to TIA PLCs (S7-1200/1500), symbolic access included. */
public class Agl_S7_TCPIP_TIA extends AglDeviceParas {

    public void addPlcAddress(AglS7_TcpIPTia_1 address) {
        putPlcAddress(address.wPlcNr, address);
    }
}
