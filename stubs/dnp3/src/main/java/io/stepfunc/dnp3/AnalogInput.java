// Stand-in for io.stepfunc.dnp3.AnalogInput of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import org.joou.UShort;

/** An analog input point as read from an outstation. */
public final class AnalogInput {
    public final UShort index;
    public final double value;
    public final Flags flags;
    public final Timestamp time;

    public AnalogInput(UShort index, double value, Flags flags, Timestamp time) {
        this.index = index;
        this.value = value;
        this.flags = flags;
        this.time = time;
    }

    @Override
    public String toString() {
        return "AnalogInput(index=" + index + ", value=" + value + ", flags=" + flags + ", time=" + time + ")";
    }
}
