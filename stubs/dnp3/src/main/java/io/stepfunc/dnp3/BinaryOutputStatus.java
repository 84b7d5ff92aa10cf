// Stand-in for io.stepfunc.dnp3.BinaryOutputStatus of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import org.joou.UShort;

/** A binary output status point as read from an outstation. */
public final class BinaryOutputStatus {
    public final UShort index;
    public final boolean value;
    public final Flags flags;
    public final Timestamp time;

    public BinaryOutputStatus(UShort index, boolean value, Flags flags, Timestamp time) {
        this.index = index;
        this.value = value;
        this.flags = flags;
        this.time = time;
    }

    @Override
    public String toString() {
        return "BinaryOutputStatus(index=" + index + ", value=" + value + ", flags=" + flags + ", time=" + time + ")";
    }
}
