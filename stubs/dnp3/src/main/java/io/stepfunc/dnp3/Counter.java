// Stand-in for io.stepfunc.dnp3.Counter of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import org.joou.UShort;

/** A counter point as read from an outstation. */
public final class Counter {
    public final UShort index;
    public final org.joou.UInteger value;
    public final Flags flags;
    public final Timestamp time;

    public Counter(UShort index, org.joou.UInteger value, Flags flags, Timestamp time) {
        this.index = index;
        this.value = value;
        this.flags = flags;
        this.time = time;
    }

    @Override
    public String toString() {
        return "Counter(index=" + index + ", value=" + value + ", flags=" + flags + ", time=" + time + ")";
    }
}
