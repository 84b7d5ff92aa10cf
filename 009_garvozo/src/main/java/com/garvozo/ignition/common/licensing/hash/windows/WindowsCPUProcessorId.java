/*
 * Reads the CPU processor id through the command wmic cpu get processorid /value, and getKey
 * reports it as cpu.processorid.
 */
package com.garvozo.ignition.common.licensing.hash.windows;

public class WindowsCPUProcessorId extends WindowsSystemHashParameter {
    private static final String alias = "cpu";
    private static final String option = "processorid";

    public WindowsCPUProcessorId() {
        super(alias, option);
    }

    public String getKey() {
        return String.format("%s.%s", alias, option);
    }
}
