// Stand-in for io.stepfunc.dnp3.Flag of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import org.joou.UByte;

/** Bit masks of the point flags byte. */
public final class Flag {
    public static final UByte ONLINE = UByte.valueOf(0x01);

    private Flag() {
    }
}
