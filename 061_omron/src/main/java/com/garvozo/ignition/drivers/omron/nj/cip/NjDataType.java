/*
 * Maps a fixed set of numeric type codes to enum constants, and looks a constant up from its code.
 */
package com.garvozo.ignition.drivers.omron.nj.cip;

import java.util.Optional;

public enum NjDataType {

    UINT_BCD(0x04),
    UDINT_BCD(0x05),
    ULINT_BCD(0x06),
    ENUM(0x07),
    DATE_NSEC(0x08),
    TIME_NSEC(0x09),
    DATE_AND_TIME_NSEC(0x0A),
    TIME_OF_DAY_NSEC(0x0B),
    UNION(0x0c);

    private final int code;

    NjDataType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    /**
     * Scans values() in declaration order; any code not listed, such as 0x03 or 0x0D, gives an
     * empty Optional rather than an exception.
     */
    public static Optional<NjDataType> fromCode(int code) {
        for (NjDataType type : NjDataType.values()) {
            if (type.code == code) {
                return Optional.of(type);
            }
        }

        return Optional.empty();
    }

}
