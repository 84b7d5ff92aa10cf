/*
 * Names the bit values that are combined in a Flags value for history queries. Each value is a
 * distinct power of two, so the flags can be ORed together. readSeedValues decides from a query's
 * flags and return size whether seed values should be read. toDescriptiveString turns a Flags
 * value into comma-separated labels.
 */
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.util.Flags;

/**
 * Bit flags for tag history queries.
 */
public class TagHistoryQueryFlags {
    public static final int NO_SEED_VALUES = 1;
    public static final int NO_CACHE = 2;
    public static final int NO_SCANCLASS_VALIDATION = 4;
    public static final int NO_INTERPOLATION = 8;
    public static final int BOUNDING_VALUES_YES = 16;
    public static final int BOUNDING_VALUES_NO = 32;
    public static final int IGNORE_BAD_QUALITY = 64;
    public static final int NO_PREPROCESSED_DATA = 128;
    public static final int NATIVE_AGGREGATES_ONLY = 256;

    /**
     * @param queryParams The params for a given query
     * @return `true` if seed values should be read in
     */
    public static boolean readSeedValues(TagHistoryQueryParams queryParams) {
        Flags flags = queryParams.getQueryFlags();
        // BOUNDING_VALUES_YES alone makes this true. Otherwise the return size must be zero or
        // more and NO_SEED_VALUES must be clear, so a return size of -1 without YES gives false.
        boolean readSeed = flags.hasFlag(BOUNDING_VALUES_YES) ||
                           queryParams.getReturnSize() >= 0 && !queryParams.getQueryFlags().hasFlag(NO_SEED_VALUES);
        // This check comes last, so BOUNDING_VALUES_NO wins even when BOUNDING_VALUES_YES is also
        // set.
        if (flags.hasFlag(BOUNDING_VALUES_NO)) {
            readSeed = false;
        }

        return readSeed;
    }

    public static String toDescriptiveString(Flags value) {
        // Null and a zero raw value both print as NONE.
        if (value == null || value.rawValue() == 0) {
            return "NONE";
        } else {
            StringBuilder buf = new StringBuilder();
            if (value.hasFlag(NO_SEED_VALUES)) {
                buf.append("NO_SEED_VALUES,");
            }
            if (value.hasFlag(NO_CACHE)) {
                buf.append("NO_CACHE,");
            }
            if (value.hasFlag(NO_SCANCLASS_VALIDATION)) {
                // Labels do not always match the constant names: this one prints NO_SCE, and the
                // two bounding flags print INCLUDE_BOUNDING and DONT_INCLUDE_BOUNDING.
                buf.append("NO_SCE,");
            }
            if (value.hasFlag(NO_INTERPOLATION)) {
                buf.append("NO_INTERPOLATION,");
            }
            if (value.hasFlag(BOUNDING_VALUES_YES)) {
                buf.append("INCLUDE_BOUNDING,");
            }
            if (value.hasFlag(BOUNDING_VALUES_NO)) {
                buf.append("DONT_INCLUDE_BOUNDING,");
            }
            if (value.hasFlag(IGNORE_BAD_QUALITY)) {
                buf.append("IGNORE_BAD_QUALITY,");
            }

            // Removes the trailing comma, so flags 1|2 print as "NO_SEED_VALUES,NO_CACHE".
            if (!buf.isEmpty()) {
                buf.setLength(buf.length() - 1);
            }

            return buf.toString();
        }
    }

}
