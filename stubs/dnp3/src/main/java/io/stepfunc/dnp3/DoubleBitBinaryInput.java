// Stand-in for io.stepfunc.dnp3.DoubleBitBinaryInput of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import org.joou.UShort;

/** A double-bit binary input point as read from an outstation. */
public final class DoubleBitBinaryInput {
    public final UShort index;
    public final DoubleBit value;
    public final Flags flags;
    public final Timestamp time;

    public DoubleBitBinaryInput(UShort index, DoubleBit value, Flags flags, Timestamp time) {
        this.index = index;
        this.value = value;
        this.flags = flags;
        this.time = time;
    }

    @Override
    public String toString() {
        return "DoubleBitBinaryInput(index=" + index + ", value=" + value + ", flags=" + flags + ", time=" + time + ")";
    }
}
