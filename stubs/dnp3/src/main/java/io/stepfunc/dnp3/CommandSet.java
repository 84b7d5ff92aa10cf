// Stand-in for io.stepfunc.dnp3.CommandSet of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import java.util.ArrayList;
import java.util.List;
import org.joou.UByte;
import org.joou.UShort;

/** The control commands of one select or operate request, in the order they are added. */
public final class CommandSet {
    private final List<String> commands = new ArrayList<>();

    /**
     * This stub only appends each command as text, which toString shows; the library's CommandSet
     * encodes it as an object header of the request sent to the outstation.
     */
    private CommandSet add(String header, Object index, Object value) {
        commands.add(header + " index=" + index + " value=" + value);
        return this;
    }

    public CommandSet addG12V1U8(UByte index, Group12Var1 header) {
        return add("g12v1", index, header);
    }

    public CommandSet addG12V1U16(UShort index, Group12Var1 header) {
        return add("g12v1", index, header);
    }

    public CommandSet addG41V1U8(UByte index, int value) {
        return add("g41v1", index, value);
    }

    public CommandSet addG41V1U16(UShort index, int value) {
        return add("g41v1", index, value);
    }

    public CommandSet addG41V2U8(UByte index, short value) {
        return add("g41v2", index, value);
    }

    public CommandSet addG41V2U16(UShort index, short value) {
        return add("g41v2", index, value);
    }

    public CommandSet addG41V3U8(UByte index, float value) {
        return add("g41v3", index, value);
    }

    public CommandSet addG41V3U16(UShort index, float value) {
        return add("g41v3", index, value);
    }

    public CommandSet addG41V4U8(UByte index, double value) {
        return add("g41v4", index, value);
    }

    public CommandSet addG41V4U16(UShort index, double value) {
        return add("g41v4", index, value);
    }

    @Override
    public String toString() {
        return "CommandSet" + commands;
    }
}
