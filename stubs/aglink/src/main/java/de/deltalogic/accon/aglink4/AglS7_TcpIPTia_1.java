// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** Address of one TIA PLC and the options of its connection. */
public class AglS7_TcpIPTia_1 {
    public String Address;
    public int wPortNr = 102;
    public AglConnTypeEx bConnTypeEx = AglConnTypeEx.CT_HMI;
    public AglPlcClassEx bPLCClassEx = AglPlcClassEx.PLCEx_AUTO_TIA;
    public int lTimeOut;
    public int wPlcNr;
    public int Flags;
    public int GlobalFlags;

    @Override
    public String toString() {
        return Address + ":" + wPortNr;
    }
}
