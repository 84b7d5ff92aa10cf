/*
 * Parses an address string into a ScalarAddress or an ArrayAddress, returning an empty Optional on
 * failure and, past the blank check, logging the reason at debug level. The string is first split
 * into raw parts, trying the modern syntax and then the legacy one. Those parts then yield, in
 * order, an Area, a data type that may depend on that area, an integer offset and an optional
 * array list.
 */
package com.garvozo.ignition.drivers.siemens.address;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class SiemensAddressParser {

    static final LoggerEx LOGGER = LoggerEx.newBuilder()
            .build(String.format("drivers.SiemensSymbolic.%s", SiemensAddressParser.class.getSimpleName()));

    /**
     * Null or blank input returns empty without logging anything.
     */
    public static Optional<SiemensAddress> parse(@Nullable String address) {
        if (address == null || address.isBlank()) {
            return Optional.empty();
        }

        Optional<RawAddressParts> optionalAddressParts = getRawAddressParts(address);
        if (optionalAddressParts.isEmpty()) {
            return Optional.empty();
        }

        var addressParts = optionalAddressParts.get();

        var area = Area.from(addressParts.area(), addressParts.index());
        if (area == null) {
            LOGGER.debugf(
                    "Can't parse area from substring `%s` or index `%s` of string `%s`",
                    addressParts.area(),
                    addressParts.index(),
                    address);
            return Optional.empty();
        }

        // The area is passed along with the length and bit, so the chosen data type can depend on
        // it.
        var optionalDataType =
                SiemensDataType.from(addressParts.dataType(), addressParts.length(), addressParts.bit(), area);
        if (optionalDataType.isEmpty()) {
            LOGGER.debugf(
                    "Can't parse dataType from substring `%s` with length `%s` of string `%s`",
                    addressParts.dataType(),
                    addressParts.length(),
                    address);
            return Optional.empty();
        }
        SiemensDataType dataType = optionalDataType.get();

        int offset;
        try {
            offset = Integer.parseInt(addressParts.offset());
        } catch (Exception e) {
            LOGGER.debugf("Can't parse offset from substring `%s` of string `%s`", addressParts.offset(), address);
            return Optional.empty();
        }
        // A null or empty array part means a scalar; otherwise Bit, DateTime and String types are
        // refused as array elements.
        if (addressParts.array() != null && !addressParts.array().isEmpty()) {
            if (dataType instanceof SiemensDataType.Bit
                    || dataType instanceof SiemensDataType.DateTime
                    || dataType instanceof SiemensDataType.String) {
                LOGGER.debugf(
                        "Can't have an array of datatype `%s`. Address: `%s`", addressParts.dataType(), address);
                return Optional.empty();
            }

            // ofNullable turns a malformed dimension list, for which ArrayAddress.from returns
            // null, into an empty result without a log line.
            return Optional.ofNullable(ArrayAddress.from(area, dataType, offset, addressParts.array()));
        } else {
            return Optional.of(new ScalarAddress(area, dataType, offset));
        }
    }

    private static Optional<RawAddressParts> getRawAddressParts(String address) {
        // The legacy parser runs only when the modern syntax parser returns empty.
        var optionalAddress = ModernSyntaxParser.parse(address).or(() -> LegacySyntaxParser.parse(address));
        if (optionalAddress.isEmpty()) {
            LOGGER.debugf("The provided string is not the correct address format: `%s`", address);
        }

        return optionalAddress;
    }

    private SiemensAddressParser() {}
}
