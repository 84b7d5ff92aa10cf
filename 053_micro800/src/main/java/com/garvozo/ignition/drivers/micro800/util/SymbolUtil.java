package com.garvozo.ignition.drivers.micro800.util;

import com.digitalpetri.enip.logix.structs.SymbolInstance;

public class SymbolUtil {
    private SymbolUtil() {
    }

    /**
     * @return the data ID/code from the full data type byte.
     */
    public static int getDataType(SymbolInstance symbol) {
        // Keeps only the low 8 bits of the type word as the data type code.
        return (symbol.getType() & 0xFF); // TODO: mask out structure type bit?
    }

    public static int getDimensionCount(SymbolInstance symbol) {
        // Bits 13 and 14 of the type word hold the dimension count, giving 0 to 3; e.g. type
        // 0x4000 gives 2.
        return (symbol.getType() >> 13) & 0x03;
    }

    public static boolean isArray(SymbolInstance symbol) {
        return getDimensionCount(symbol) > 0;
    }

    /**
     * @return the sizes of all dimensions read from the symbol instance.
     */
    public static int[] getSymbolDimensions(SymbolInstance symbol) {
        int dimensionCount = getDimensionCount(symbol);
        var result = new int[dimensionCount];

        switch (dimensionCount) {
            case 0 -> {
            }
            case 1 -> result[0] = symbol.getD1Size();
            case 2 -> {
                result[0] = symbol.getD1Size();
                result[1] = symbol.getD2Size();
            }
            // Only 3 can reach here because the count is masked to two bits.
            default -> {
                result[0] = symbol.getD1Size();
                result[1] = symbol.getD2Size();
                result[2] = symbol.getD3Size();
            }
        }

        return result;
    }
}
