/*
 * Turns an area name and index into an Area whose getSiemensArea reports the memory kind; every
 * non-DB area is a lambda, while DB wraps the parsed index in a DataBlocksArea.
 */
package com.garvozo.ignition.drivers.siemens.address;

import org.jetbrains.annotations.Nullable;

public interface Area {

    @Nullable
    static Area from(String area, String index) {
        if (area == null) {
            return null;
        }

        // Matching ignores case and accepts either letter of each pair, so "e" and "I" both give
        // INPUTS; an unknown name, or "DB" with an index that isn't an integer (including null),
        // yields null.
        return switch (area.toUpperCase()) {
            case "DB" -> {
                try {
                    int parsed = Integer.parseInt(index);
                    yield new DataBlocksArea(parsed);
                } catch (Exception e) {
                    yield null;
                }
            }
            case "I", "E" -> () -> SiemensArea.INPUTS;
            case "Q", "A" -> () -> SiemensArea.OUTPUTS;
            case "M" -> () -> SiemensArea.FLAGS;
            case "T" -> () -> SiemensArea.TIMERS;
            case "C", "Z" -> () -> SiemensArea.COUNTERS;
            default -> null;
        };
    }

    SiemensArea getSiemensArea();

    enum SiemensArea {

        DATA_BLOCKS,

        INPUTS,

        OUTPUTS,

        FLAGS,

        TIMERS,

        COUNTERS
    }
}
