// Stand-in for io.stepfunc.dnp3.BinaryInput of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import org.joou.UShort;

/** A binary input point as read from an outstation. */
public final class BinaryInput {
    public final UShort index;
    public final boolean value;
    public final Flags flags;
    public final Timestamp time;

    public BinaryInput(UShort index, boolean value, Flags flags, Timestamp time) {
        this.index = index;
        this.value = value;
        this.flags = flags;
        this.time = time;
    }

    @Override
    public String toString() {
        return "BinaryInput(index=" + index + ", value=" + value + ", flags=" + flags + ", time=" + time + ")";
    }
}
