// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** Address of one PLC reached over S7 TCP/IP. */
public class AglS7_TcpIp_1 {

    public final AglPlcClass plcClass;
    public final String address;
    public final int timeOut;
    public final int portNr;

    public AglS7_TcpIp_1(AglPlcClass plcClass, String address, int timeOut, int portNr) {
        this.plcClass = plcClass;
        this.address = address;
        this.timeOut = timeOut;
        this.portNr = portNr;
    }

    @Override
    public String toString() {
        return address + ":" + portNr;
    }
}
