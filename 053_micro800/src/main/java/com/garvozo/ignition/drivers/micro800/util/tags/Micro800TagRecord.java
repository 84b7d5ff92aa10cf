/*
 * Holds one tag definition plus two rules applied to it: the short R/W/RW code becomes an OPC UA
 * access-level set, and isValid decides whether a parsed tag is kept or skipped as a possible
 * collision with device browse addresses.
 */
package com.garvozo.ignition.drivers.micro800.util.tags;

import com.garvozo.ignition.drivers.micro800.tags.Micro800DataType;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Dimension;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;

public record Micro800TagRecord(String address,
                                String dataType,
                                Micro800Dimension dimension,
                                int stringSize,
                                String readWrite) {

    /**
     * Matching is case-insensitive: r and w give read-only and write-only, and rw or any other
     * value gives read-write.
     */
    public Set<AccessLevel> getAccessLevel() {
        return switch (readWrite.toLowerCase()) {
            case "r" -> AccessLevel.READ_ONLY;
            case "w" -> AccessLevel.WRITE_ONLY;
            default -> AccessLevel.READ_WRITE;
        };
    }

    /**
     * Keeps a tag only if its address has a dot, or it is a BOOL array, or its array is not
     * zero-based; Motor.Speed passes on the dot alone. Any exception, such as a data type that
     * names no Micro800DataType constant, gives false.
     */
    public boolean isValid() {
        try {
            var micro800DataType = Micro800DataType.valueOf(dataType.toUpperCase());
            var isMemberOfStructure = StringUtils.countMatches(address, ".") >= 1;
            var isBoolArray = micro800DataType == Micro800DataType.BOOL
                    && dimension().isArray();
            var isNonZeroBasedArray = !dimension.isZeroBasedArray();
            return isMemberOfStructure || isBoolArray || isNonZeroBasedArray;
        } catch (Exception ignored) {
            return false;
        }
    }

}
