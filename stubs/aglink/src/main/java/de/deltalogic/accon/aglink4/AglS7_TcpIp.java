// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** Device settings for S7 TCP/IP (RFC 1006) connections. */
public class AglS7_TcpIp extends AglDeviceParas {

    public void addPlcAddress(int plcNr, AglS7_TcpIp_1 address) {
        putPlcAddress(plcNr, address);
    }
}
