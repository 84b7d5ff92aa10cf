/*
 * Turns an address string into a ScalarAddress or ArrayAddress. It tries the modern pattern, then
 * the legacy one, and converts the captured parts in order: area, data type, offset, then array
 * dimensions. The area must be resolved before the data type because counter and timer areas fix
 * the type themselves. Every failing step logs at debug and returns an empty Optional instead of
 * throwing.
 */
package com.garvozo.ignition.drivers.siemens.address;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class SiemensAddressParser {

    static final LoggerEx LOGGER = LoggerEx.newBuilder().build(String.format("drivers.SiemensSymbolic.%s", SiemensAddressParser.class.getSimpleName()));

    private SiemensAddressParser() {
    }

    public static Optional<SiemensAddress> parse(@Nullable String address) {
        if (address == null || address.isBlank()) {
            return Optional.empty();
        }

        final Optional<RawAddressParts> optionalAddressParts = getRawAddressParts(address);

        if (optionalAddressParts.isEmpty()) {
            return Optional.empty();
        }
        var addressParts = optionalAddressParts.get();

        Area area = Area.from(addressParts.area(), addressParts.index());
        if (area == null) {
            LOGGER.debugf("Can't parse area from substring `%s` or index `%s` of string `%s`", addressParts.area(), addressParts.index(), address);
            return Optional.empty();
        }

        // Counter and timer areas ignore the type code, so "T5" yields a DoubleWord.
        Optional<SiemensDataType> optionalDataType = SiemensDataType.from(addressParts.dataType(), addressParts.length(), addressParts.bit(), area);
        if (optionalDataType.isEmpty()) {
            LOGGER.debugf("Can't parse dataType from substring `%s` with length `%s` of string `%s`", addressParts.dataType(), addressParts.length(), address);
            return Optional.empty();
        }

        SiemensDataType dataType = optionalDataType.get();
        int offset;

        try {
            offset = Integer.parseInt(addressParts.offset());
        } catch (Exception ignored) {
            LOGGER.debugf("Can't parse offset from substring `%s` of string `%s`", addressParts.offset(), address);
            return Optional.empty();
        }

        // No array group, which includes every legacy match, means a scalar address.
        if (addressParts.array() == null || addressParts.array().isEmpty()) {
            return Optional.of(
                    new ScalarAddress(
                            area,
                            dataType,
                            offset
                    )
            );
        }

        // Bit, DateTime and String types can't form arrays, so an address like "DB1.DBX0.1[4]" is
        // rejected here.
        if (dataType instanceof SiemensDataType.Bit || dataType instanceof SiemensDataType.DateTime || dataType instanceof SiemensDataType.String) {
            LOGGER.debugf("Can't have an array of datatype `%s`. Address: `%s`", addressParts.dataType(), address);
            return Optional.empty();
        }

        // ofNullable covers ArrayAddress.from returning null, for example when a dimension
        // overflows int.
        return Optional.ofNullable(
                ArrayAddress.from(
                        area,
                        dataType,
                        offset,
                        addressParts.array()
                )
        );
    }

    private static Optional<RawAddressParts> getRawAddressParts(String address) {
        // The legacy parser runs only when the modern one finds no match.
        Optional<RawAddressParts> optionalAddress = ModernSyntaxParser
                .parse(address)
                .or(
                        () -> LegacySyntaxParser.parse(address)
                );

        if (optionalAddress.isEmpty()) {
            LOGGER.debugf("The provided string is not the correct address format: `%s`", address);
        }

        return optionalAddress;
    }
}
