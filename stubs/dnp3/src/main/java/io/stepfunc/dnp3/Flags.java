// Stand-in for io.stepfunc.dnp3.Flags of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import org.joou.UByte;

/** The flags byte of a point; test a bit with the constants of {@link Flag}. */
public final class Flags {
    public final UByte value;

    public Flags(UByte value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Flags f && f.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return String.format("0x%02X", value.intValue());
    }
}
