// Stand-in for io.stepfunc.dnp3.OctetString of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import java.util.List;
import org.joou.UByte;
import org.joou.UShort;

/** An octet string point (group 110/111): its index and bytes. */
public final class OctetString {
    public final UShort index;
    public final List<UByte> value;

    public OctetString(UShort index, List<UByte> value) {
        this.index = index;
        this.value = List.copyOf(value);
    }

    @Override
    public String toString() {
        return "OctetString(index=" + index + ", value=" + value + ")";
    }
}
