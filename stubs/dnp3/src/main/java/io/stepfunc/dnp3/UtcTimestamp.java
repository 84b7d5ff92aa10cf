// Stand-in for io.stepfunc.dnp3.UtcTimestamp of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import org.joou.ULong;

/** Milliseconds since the epoch that the master hands to the stack for time synchronization. */
public final class UtcTimestamp {
    public final ULong value;
    public final boolean isValid;

    private UtcTimestamp(ULong value, boolean isValid) {
        this.value = value;
        this.isValid = isValid;
    }

    public static UtcTimestamp valid(ULong value) {
        return new UtcTimestamp(value, true);
    }
}
