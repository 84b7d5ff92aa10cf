// Stand-in for io.stepfunc.dnp3.Group12Var1 of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import org.joou.UByte;
import org.joou.UInteger;

/** A control relay output block (g12v1); on and off times are in milliseconds. */
public final class Group12Var1 {
    public final ControlCode code;
    public final UByte count;
    public final UInteger onTime;
    public final UInteger offTime;

    public Group12Var1(ControlCode code, UByte count, UInteger onTime, UInteger offTime) {
        this.code = code;
        this.count = count;
        this.onTime = onTime;
        this.offTime = offTime;
    }

    @Override
    public String toString() {
        return "Group12Var1(code=" + code + ", count=" + count + ", onTime=" + onTime + ", offTime=" + offTime + ")";
    }
}
