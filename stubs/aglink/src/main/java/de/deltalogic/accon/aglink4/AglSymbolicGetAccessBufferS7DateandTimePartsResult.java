// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** The parts of a DATE_AND_TIME value read from an access buffer. */
public class AglSymbolicGetAccessBufferS7DateandTimePartsResult {
    public int Year;
    public int Month;
    public int Day;
    public int Weekday;
    public int Hour;
    public int Minute;
    public int Second;
    public int Millisecond;
}
