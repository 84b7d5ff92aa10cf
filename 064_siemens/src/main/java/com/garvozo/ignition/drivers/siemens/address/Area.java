/*
 * Maps the area mnemonic and index captured from an address to an Area, whose one method reports
 * which SiemensArea it belongs to. The parser rejects the address when this yields null.
 */
package com.garvozo.ignition.drivers.siemens.address;

import org.jspecify.annotations.Nullable;

public interface Area {
    SiemensArea getSiemensArea();

    /**
     * Returns null for an unknown mnemonic or for a DB index that fails to parse, including a null
     * index. Non-DB areas are lambdas that ignore index.
     */
    static @Nullable Area from(String area, String index) {
        if (area == null) {
            return null;
        }
        return switch (area.toUpperCase()) {
            case "DB" -> {
                try {
                    final int parsed = Integer.parseInt(index);
                    yield new DataBlocksArea(parsed);
                } catch (Exception ignored) {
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

    enum SiemensArea {
        DATA_BLOCKS,
        INPUTS,
        OUTPUTS,
        FLAGS,
        TIMERS,
        COUNTERS
    }
}
