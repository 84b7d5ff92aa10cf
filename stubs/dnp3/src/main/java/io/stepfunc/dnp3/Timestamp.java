// Stand-in for io.stepfunc.dnp3.Timestamp of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import org.joou.ULong;

/** The time of a point in milliseconds since the epoch, with its quality. */
public final class Timestamp {
    public final ULong value;
    public final TimeQuality quality;

    public Timestamp(ULong value, TimeQuality quality) {
        this.value = value;
        this.quality = quality;
    }

    @Override
    public String toString() {
        return quality == TimeQuality.INVALID_TIME ? "invalid" : value + " (" + quality + ")";
    }
}
