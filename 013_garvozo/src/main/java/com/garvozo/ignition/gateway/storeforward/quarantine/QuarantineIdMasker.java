package com.garvozo.ignition.gateway.storeforward.quarantine;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Packs a quarantine ID into the low 8 bits of a data ID, with the original data ID shifted into the upper bits,
 * so that a single integer identifies both the data and the quarantine group it belongs to.
 */
public final class QuarantineIdMasker {

    private QuarantineIdMasker() {
    }

    /**
     * Extract the quarantine ID from a data ID.
     *
     * @param value The data ID.
     * @return The quarantine ID.
     */
    public static Integer extractQuarantineId(Integer value) {
        // Only the low 8 bits are kept, so the result is always 0 to 255; for 0x1234_05 this
        // yields 5.
        return (value & 0xFF);
    }

    /**
     * Inject the quarantine id into a data ID.
     *
     * @param id       The quarantine id.
     * @param dataId   The data ID.
     * @return The data ID with the quarantine ID injected.
     */
    public static Integer injectQuarantineId(Integer dataId, byte id) {
        // The quarantine ID goes in the low byte; id & 0xFF stops a negative byte sign-extending
        // over the shifted data ID. Example: dataId 3, id 5 gives 3 * 256 + 5 = 773. The top 8
        // bits of dataId are shifted out, so data IDs must fit in 24 bits to round-trip.
        return (dataId << 8) | (id & 0xFF);
    }

    /**
     * Strip the quarantine ID from a data ID.
     *
     * @param value The data ID.
     * @return The unencoded value.
     */
    public static Integer stripQuarantineId(Integer value) {
        // Unsigned shift, so a packed value with its top bit set still strips to a non-negative
        // data ID; 773 strips to 3.
        return value >>> 8;
    }

    /**
     * Index the quarantined data IDs to their respective quarantine groups.
     *
     * @param ids The list of data IDs to index.
     * @return The map of the quarantine ID to the list of data IDs belonging to that quarantine group.
     */
    public static Map<Integer, List<Integer>> index(final List<Integer> ids) {
        // Groups by quarantine ID with each value already stripped, so a list [773, 1029] becomes
        // {5=[3, 4]}. An empty list gives an empty map; duplicate IDs stay duplicated in their
        // group.
        return ids.stream()
            .collect(Collectors.groupingBy(
                QuarantineIdMasker::extractQuarantineId,
                Collectors.mapping(QuarantineIdMasker::stripQuarantineId, Collectors.toList())));
    }
}
